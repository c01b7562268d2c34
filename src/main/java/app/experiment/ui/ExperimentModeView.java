package app.experiment.ui;

/**
 * Declares no members; ExperimentModePresenterImpl casts implementers to ExperimentModeFragment.
 */
public interface ExperimentModeView {
}
