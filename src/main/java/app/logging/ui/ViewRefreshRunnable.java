/*
 * Runs on the UI thread to call refreshData on the fragment's view, which must be set.
 */
package app.logging.ui;

public class ViewRefreshRunnable implements Runnable {

    public final LoggingDeviceFragment fragment;

    public ViewRefreshRunnable(LoggingDeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.view.refreshData();
    }

}
