package app.logging.ui;

/**
 * Declares no methods; SamplingFragment implements it and its presenter casts it back to SamplingFragment.
 */
public interface SamplingView {
}
