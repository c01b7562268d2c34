/*
 * Passes each change of the active switch to the presenter's setEnabled, which in
 * DesktopSensorPresenterImpl toggles the channel's visibility and notifies the sensor list.
 */
package app.desktop.sensor;

import android.widget.CompoundButton;

public final class ActiveSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final DesktopSensorFragment fragment;

    public ActiveSwitchListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        fragment.presenter.setEnabled(isChecked);
    }
}
