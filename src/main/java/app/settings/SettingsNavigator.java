package app.settings;

/**
 * Calls from the general settings: open the duration screen, or apply a changed setting.
 */
public interface SettingsNavigator {
    void showDuration();

    void refreshGpsSearch();

    void onTimerIntervalChanged();
}
