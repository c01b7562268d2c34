/*
 * Keeps the general settings screen in sync with shared preferences for timer format, timer
 * interval, GPS and experiment duration. onReady pushes the saved format, interval and GPS state
 * onto the view, and each selection callback writes the new value back. An interval or GPS choice
 * is written, and the navigator told, only when it differs from the saved value, while a format
 * choice is always written. loadSettings shows the content panel and fills in the duration text.
 */
package app.settings;

import android.content.SharedPreferences;

import app.device.ContextHelper;
import app.device.PreferencesHelper;
import app.loop.VisibilityListener;
import app.theme.TextFormatter;

import ru.rl.rl4.R;

public class TimerSettingsPresenter implements GeneralPresenter {

    //  Navigation object.
    public SettingsNavigator navigator;


    //  Shows or hides the content panel.
    public VisibilityListener contentPanel;


    //  View, which displays menu.
    public Link view;


    /**
     * Registers itself on the view, so the view must be a GeneralSettingsFragment or the cast throws
     * ClassCastException.
     */
    public TimerSettingsPresenter(Link view) {
        this.view = view;

        ((GeneralSettingsFragment) this.view).presenter = this;
    }


    @Override
    public void onReady() {

        PreferencesHelper.TimerFormat timerFormat = PreferencesHelper.getInstance().getTimerFormat();
        ((GeneralSettingsFragment) view).updateFormatSelection(timerFormat);

        int timerInterval = PreferencesHelper.getInstance().getTimerInterval();
        ((GeneralSettingsFragment) view).updateIntervalSelection(timerInterval);

        boolean gps = PreferencesHelper.getInstance().isGpsEnabled();
        ((GeneralSettingsFragment) view).gpsSwitch.setChecked(gps);
    }


    @Override
    public void onIntervalSelected(int seconds) {
        // Reselecting the current interval does nothing, so the navigator hears only about real
        // changes.
        if (PreferencesHelper.getInstance().getTimerInterval() != seconds) {
            //  Save to preferences.
            SharedPreferences.Editor editor = PreferencesHelper.getInstance().prefs.edit();
            editor.putInt("ru.rl.rl4.PREFERENCES.TIMER_INTERVAL", seconds).apply();
            ((GeneralSettingsFragment) view).updateIntervalSelection(seconds);

            // navigator has no null check and must be set before a different interval is chosen.
            navigator.onTimerIntervalChanged();
        }
    }


    @Override
    public void onTimerFormatSelected(PreferencesHelper.TimerFormat format) {
        //  Save to preferences.
        SharedPreferences.Editor editor = PreferencesHelper.getInstance().prefs.edit();
        editor.putInt("ru.rl.rl4.PREFERENCES.TIMER_FORMAT", format.code).apply();

        ((GeneralSettingsFragment) view).updateFormatSelection(format);
    }


    @Override
    public void loadSettings() {
        // contentPanel must be set before loadSettings is called.
        contentPanel.onVisibility(true);

        PreferencesHelper ph = PreferencesHelper.getInstance();
        String durationText;
        final int duration = ph.getExperimentDuration();

        // Zero means no duration is set and is shown as a placeholder text instead of a number.
        if (duration == 0) {
            durationText = ContextHelper.getInstance().getString(R.string.RIGHT_SETTINGS_DURATION_NOT_SET);
        } else {
            // For example duration 5 with unit ordinal 1 yields "5 " followed by the formatted
            // minute unit.
            durationText = "" + ph.getExperimentDuration() + " ";
            //  Unit order: seconds, minutes, hours.
            switch (ph.getDurationUnit().ordinal()) {
                // An ordinal outside 0 to 2 matches no case and leaves only the number and a
                // trailing space.
                case 0:
                    durationText += TextFormatter.formatUnit(ContextHelper.getInstance().getString(R.string.UNIT_SECOND));
                    break;
                case 1:
                    durationText += TextFormatter.formatUnit(ContextHelper.getInstance().getString(R.string.UNIT_MINUTE));
                    break;
                case 2:
                    durationText += TextFormatter.formatUnit(ContextHelper.getInstance().getString(R.string.UNIT_HOUR));
                    break;
            }
        }
        ((GeneralSettingsFragment) view).durationValue.setText(durationText);
    }


    @Override
    public void onGpsToggled(boolean checked) {
        // Like the interval, a GPS value equal to the saved one causes no write and no refresh.
        if (PreferencesHelper.getInstance().isGpsEnabled() != checked) {
            //  Save to preferences.
            SharedPreferences.Editor editor = PreferencesHelper.getInstance().prefs.edit();
            editor.putBoolean("ru.rl.rl4.PREFERENCES.GPS", checked).apply();

            navigator.refreshGpsSearch();
        }
    }

    @Override
    public void openDurationSettings() {
        navigator.showDuration();
    }
}
