/*
 * Closes the calibration password dialog through the presenter's clearPassword when cancel is
 * tapped, without checking any input.
 */
package app.desktop.sensor;

import android.view.View;

public class PasswordCancelListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public PasswordCancelListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.presenter.clearPassword();
    }
}
