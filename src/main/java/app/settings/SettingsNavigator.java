package app.settings;

/**
 * One method for each settings section that can be shown.
 */
public interface SettingsNavigator {
    void showDuration();

    void showTheme();

    void onTimerIntervalChanged();
}
