/*
 * Handles a tap on a mode row, identified by its position.
 */
package app.experiment.ui;

import app.base.LifecycleCallback;

public interface ExperimentModePresenter extends LifecycleCallback {
    void onModeSelected (int index);
}
