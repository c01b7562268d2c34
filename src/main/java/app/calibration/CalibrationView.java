package app.calibration;

/**
 * Declares no methods; CalibrationFragment implements it and its presenter casts it back to CalibrationFragment.
 */
public interface CalibrationView {
}
