/*
 * Calls the duration screen makes on its presenter: store a typed or preset duration, pick a unit,
 * or clear the value.
 */
package app.settings;

import app.base.LifecycleCallback;
import app.device.PreferencesHelper.DurationUnit;

public interface DurationPresenter extends LifecycleCallback {
    void onDurationEntered(String duration);

    void selectDurationUnit(DurationUnit durationUnit);

    void clearDuration();

    void setCommonDuration(int duration, DurationUnit durationUnit);
}
