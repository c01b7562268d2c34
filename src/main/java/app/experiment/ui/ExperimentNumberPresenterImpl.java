/*
 * Keeps the experiment list in step with the shared ExperimentManager. It registers as a listener
 * when built, redraws all rows on add, reset and ready, and on a data change only updates each
 * row's selection. A tap flips the experiment's active flag and then asks the manager to notify
 * its listeners.
 */
package app.experiment.ui;

import android.view.View;

import java.util.List;
import java.util.UUID;

public class ExperimentNumberPresenterImpl implements ExperimentsView {

    public final ExperimentTag view;

    public ExperimentNumberPresenterImpl(ExperimentTag view) {
        this.view = view;
        ((ExperimentNumberFragment) view).presenter = this;

        ExperimentManager.getInstance().addListener(this);
    }

    @Override
    public void onExperimentAdded (Experiment experiment) {
        ((ExperimentNumberFragment) view).showItems(ExperimentManager.getInstance().experiments);
    }

    @Override
    public void onReset () {
        ((ExperimentNumberFragment) view).showItems(ExperimentManager.getInstance().experiments);
    }

    @Override
    public void onReady () {
        ((ExperimentNumberFragment) view).showItems(ExperimentManager.getInstance().experiments);
    }

    @Override
    public void onDataChanged () {
        List<Experiment> experiments = ExperimentManager.getInstance().experiments;
        ExperimentNumberFragment fragment = (ExperimentNumberFragment) view;
        // sync the selection state of each row with its experiment
        for (Experiment experiment : experiments) {
            for (View itemView : fragment.itemViews) {
                if (itemView.getTag() instanceof UUID && itemView.getTag().equals(experiment.uuid)) {
                    itemView.setSelected(experiment.active);
                }
            }
        }
    }

    @Override
    public void onExperimentSelected (UUID selected) {
        Experiment experiment = ExperimentManager.getInstance().findExperiment(selected);
        // An unknown UUID changes nothing and sends no notification.
        if (experiment == null) return;

        experiment.active = !experiment.active;
        // Deactivating also clears locked; activating leaves it as it was.
        if (!experiment.active) experiment.locked = false;

        ExperimentManager.getInstance().notifyDataChanged();
    }

    @Override
    public void unregister () {
        ExperimentManager.getInstance().removeListener(this);
    }
}
