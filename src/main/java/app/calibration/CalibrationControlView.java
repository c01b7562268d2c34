package app.calibration;

/**
 * Declares no methods; CalibrationControlFragment implements it and its presenter casts it back to CalibrationControlFragment.
 */
public interface CalibrationControlView {
}
