/*
 * Turns a click on a sensor's status icon into toggleLogging for the entry captured when
 * buildSensorList made the row; settings.presenter must be set by then.
 */
package app.logging.ui;

import android.view.View;

import app.session.ChannelEntry;

public class StatusClickListener implements View.OnClickListener {
    public final LoggingSettingsFragment settings;
    public final ChannelEntry sensor;

    public StatusClickListener(LoggingSettingsFragment settings, ChannelEntry sensor) {
        this.settings = settings;
        this.sensor = sensor;
    }

    @Override
    public void onClick(View v) {
        settings.presenter.toggleLogging(sensor);
    }
}
