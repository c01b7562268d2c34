/*
 * Runs on the main thread to tell the owner's view to show the logger experiments, skipping the
 * call when the owner has no view.
 */
package app.logging.ui;

public final class OwnerCallbackRunnable implements Runnable {
    public final DeviceSamplingPresenter owner;

    public OwnerCallbackRunnable(DeviceSamplingPresenter ownerArg) {
        this.owner = ownerArg;
    }

    @Override
    public final void run() {
        // Notify the view on the main thread
        LoggingCallbacks view = this.owner.view;
        if (view != null) {
            view.showLoggerExperiments();
        }
    }
}
