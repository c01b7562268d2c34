/*
 * Calls TableFragment makes on its presenter, combined with the lifecycle, device and experiment
 * listener callbacks the presenter receives from the managers.
 */
package app.table;

import app.base.LifecycleCallback;
import app.experiment.ui.Experiment;
import app.experiment.ui.ExperimentManager;
import app.sync.DeviceListener;

public interface TableView extends LifecycleCallback, DeviceListener,
        ExperimentManager.ExperimentListener {
    void selectExperiment(Experiment experiment);
    
    void attachAdapter(TableAdapter adapter);
    
    void detach();
}
