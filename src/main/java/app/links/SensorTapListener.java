package app.links;

import android.view.View;

import java.util.UUID;

public class SensorTapListener implements View.OnClickListener {
    public final LinkSettingsFragment screen;

    public SensorTapListener(LinkSettingsFragment links) {
        this.screen = links;
    }

    @Override
    public void onClick(View view) {
        // The tag must hold the channel UUID; toggleSensor links an unlinked sensor and unlinks a
        // linked one.
        UUID sensorId = (UUID)view.getTag();
        screen.presenter.toggleSensor(sensorId);
    }

}
