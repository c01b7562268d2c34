package app.desktop.sensor;

import android.view.View;

/**
 * The field holds a fragment; clicks open the mode screen through that fragment's own presenter
 * field.
 */
public final class SensorClickListener implements View.OnClickListener {

    public final DesktopSensorFragment presenter;

    public SensorClickListener(DesktopSensorFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View v) {
        presenter.presenter.openModes();
    }

}
