/*
 * Forwards a tap on the calibration row to toggleVisibility, which shows the password dialog that
 * guards calibration.
 */
package app.desktop.sensor;

import android.view.View;

public final class CalibrationClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public CalibrationClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.toggleVisibility();
    }
}
