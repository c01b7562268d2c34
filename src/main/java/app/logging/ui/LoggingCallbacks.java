package app.logging.ui;

/**
 * Screen callbacks. OwnerCallbackRunnable calls onDeviceConnected on the main thread.
 */
public interface LoggingCallbacks {

    void onDeviceConnected();
    void onDeviceDisconnected();
    void onDataUpdated();
    void onLoggingStarted();

}
