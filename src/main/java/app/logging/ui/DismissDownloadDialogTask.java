/*
 * Closes the download dialog created by ShowDownloadDialogTask. Before the first show the field is
 * null and the task does nothing.
 */
package app.logging.ui;

public class DismissDownloadDialogTask implements Runnable {
    public final ExperimentListFragment fragment;

    public DismissDownloadDialogTask(ExperimentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.loadingDialog != null) {
            fragment.loadingDialog.dismiss();
        }
    }
}
