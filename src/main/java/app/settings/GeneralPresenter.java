/*
 * Calls the general settings screen makes on its presenter to reload values or apply a user
 * choice.
 */
package app.settings;

import app.base.LifecycleCallback;
import app.device.PreferencesHelper.TimerFormat;

public interface GeneralPresenter extends LifecycleCallback {
    void loadSettings();

    void openDurationSettings();

    void onTimerFormatSelected(TimerFormat format);

    void onIntervalSelected(int interval);

    void onGpsToggled(boolean isOn);
}
