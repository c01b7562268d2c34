/*
 * Runnable that asks the list fragment's listener to refresh the list; listener must already be
 * set.
 */
package app.logging.ui;

public class RefreshExperimentsTask implements Runnable {
    public final ExperimentListFragment fragment;

    public RefreshExperimentsTask(ExperimentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.listener.refreshList();
    }
}
