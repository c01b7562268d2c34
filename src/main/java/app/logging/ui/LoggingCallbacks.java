package app.logging.ui;

/**
 * Screen callbacks. OwnerCallbackRunnable calls showLoggerExperiments on the main thread.
 */
public interface LoggingCallbacks {

    void showLoggerExperiments();
    void showLoggerSettings();
    void onDataUpdated();
    void onLoggingStarted();

}
