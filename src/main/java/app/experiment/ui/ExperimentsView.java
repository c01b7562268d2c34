/*
 * View contract for the experiment list, combining lifecycle callbacks with experiment manager
 * notifications.
 */
package app.experiment.ui;

import java.util.UUID;

import app.base.LifecycleCallback;

public interface ExperimentsView extends LifecycleCallback, ExperimentManager.ExperimentListener {

    void unregister();
    void onExperimentSelected(UUID experimentUuid);
}
