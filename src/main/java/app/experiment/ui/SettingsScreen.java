package app.experiment.ui;

/**
 * Declares no members; LinkSettingsPresenterImpl casts implementers to LinkSettingsFragment.
 */
public interface SettingsScreen {
}
