package app.logging.ui;

import app.base.LifecycleCallback;

/** Presenter callbacks of the experiment list screen. */
public interface ExperimentListView extends LifecycleCallback {
    /** Dispatched when the user clicks the download button of an experiment that is not ready yet. */
    void onRequestDownload(int index);
    /** Dispatched when the user clicks the open button of a ready experiment. */
    void onDownloadExperiment(int index);
    /** Dispatched when the user clicks on the download all button. */
    void onDownloadAll();
    /** Asks the presenter to refresh the experiment list. */
    void refreshList();
    /** Returns the title shown in the top bar. */
    String getTitle();
}
