/*
 * Closes the loading dialog that LoadingDialogTask stores in the fragment, and does nothing if
 * none was ever created.
 */
package app.logging.ui;

public class DismissDialogTask implements Runnable {
    public final LoggingDeviceFragment fragment;

    public DismissDialogTask(LoggingDeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.dialog != null) {
            fragment.dialog.dismiss();
        }
    }
}
