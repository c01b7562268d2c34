package app.logging.ui;

/**
 * Declares no methods; LoggingSettingsFragment implements it and its presenter casts it back to LoggingSettingsFragment.
 */
public interface LoggingSettingsView {
}
