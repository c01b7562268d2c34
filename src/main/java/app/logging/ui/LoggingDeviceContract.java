package app.logging.ui;

/**
 * Declares no methods; LoggingDeviceFragment implements it and its presenter casts it back to LoggingDeviceFragment.
 */
public interface LoggingDeviceContract {
}
