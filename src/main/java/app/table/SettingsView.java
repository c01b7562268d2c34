/*
 * Calls SettingsFragment makes on its presenter, plus the lifecycle and experiment-change
 * callbacks it inherits.
 */
package app.table;

import app.base.LifecycleCallback;
import app.experiment.ui.ExperimentManager;

import java.util.UUID;

public interface SettingsView extends LifecycleCallback, ExperimentManager.ExperimentListener {
    void exportData();
    void detach();
    void toggleExperiment(UUID uuid);
}
