/*
 * Keeps the settings screen in step with ExperimentManager. It redraws the experiment list when
 * experiments are added or reset, and restyles it when they change. It also flips an experiment's
 * active flag when that experiment's item is clicked. Each list update ends in updateExportButton,
 * so the button's enabled state follows the current experiments and export controller.
 * Registration with the manager happens at construction, and detach removes it.
 */
package app.table;

import android.view.View;

import java.util.List;
import java.util.UUID;

import app.device.PreferencesHelper;
import app.experiment.ui.Experiment;
import app.experiment.ui.ExperimentManager;

public class SettingsPresenter implements SettingsView {

    public SettingsHost view;

    public ExportController controller;

    public SettingsPresenter(SettingsHost view) {
        // The constructor also stores itself as the fragment's presenter, which the fragment needs
        // before its view exists and it calls onReady.
        this.view = view;
        ((SettingsFragment)view).presenter = this;
        ExperimentManager.getInstance().addListener(this);
    }

    @Override
    public void onReady() {
        if (PreferencesHelper.getInstance().getGraphMode() == PreferencesHelper.ExperimentMode.NEW) {
            ((SettingsFragment) view).populateExperiments(ExperimentManager.getInstance().experiments);
            ((SettingsFragment) view).experimentsWrapper.setVisibility(View.VISIBLE);
        }
        else {
            ((SettingsFragment) view).experimentsWrapper.setVisibility(View.GONE);
        }
        updateExportButton();
    }

    @Override
    public void onExperimentAdded(Experiment experiment) {
        ((SettingsFragment)view).populateExperiments(ExperimentManager.getInstance().experiments);
        updateExportButton();
    }

    @Override
    public void onReset() {
        ((SettingsFragment)view).populateExperiments(ExperimentManager.getInstance().experiments);
        updateExportButton();
    }

    @Override
    public void toggleExperiment(UUID uuid) {
        Experiment experiment = ExperimentManager.getInstance().findExperiment(uuid);
        if (experiment == null) {
            return;
        }
        // Deactivating also clears locked. The table screen selects an experiment that is both
        // active and locked, so it will not keep one that was switched off here.
        experiment.active = !experiment.active;
        if (!experiment.active) {
            experiment.locked = false;
        }
        ExperimentManager.getInstance().notifyDataChanged();
    }

    @Override
    public void exportData() {
        if (controller != null) {
            controller.onExport();
        }
    }

    @Override
    public void detach() {
        ExperimentManager.getInstance().removeListener(this);
    }

    @Override
    public void onDataChanged() {
        List<Experiment> experiments = ExperimentManager.getInstance().experiments;
        SettingsFragment fragment = (SettingsFragment) view;
        // the item views carry the experiment UUID as their tag
        for (Experiment experiment : experiments) {
            // Matching by tag restyles the existing items in place instead of inflating the list
            // again.
            for (View itemView : fragment.experimentViews) {
                if (itemView.getTag() instanceof UUID && itemView.getTag().equals(experiment.uuid)) {
                    itemView.setSelected(experiment.active);
                }
            }
        }
        updateExportButton();
    }

    private void updateExportButton() {
        // Export is enabled only with a controller that allows it and at least one active
        // experiment. With canExport true but three inactive experiments, for example, the button
        // stays disabled.
        boolean exportEnabled = controller != null && controller.canExport();
        if (exportEnabled) {
            List<Experiment> experiments = ExperimentManager.getInstance().experiments;
            boolean hasActive = false;
            for (Experiment experiment : experiments) {
                if (experiment.active) {
                    hasActive = true;
                    break;
                }
            }
            exportEnabled = hasActive;
        }
        if (controller != null) {
            ((SettingsFragment)view).exportButton.setEnabled(exportEnabled);
        }
        else {
            ((SettingsFragment)view).exportButton.setEnabled(false);
        }
    }
    
}
