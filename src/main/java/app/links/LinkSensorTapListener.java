/*
 * Click handler that reads the channel UUID from the tapped view's tag and has the fragment's
 * presenter link or unlink that sensor.
 */
package app.links;

import android.view.View;

import java.util.UUID;

public class LinkSensorTapListener implements View.OnClickListener {
    public final LinkSettingsFragment screen;

    public LinkSensorTapListener(LinkSettingsFragment links) {
        this.screen = links;
    }

    @Override
    public void onClick(View view) {
        UUID sensorId = (UUID)view.getTag();
        screen.presenter.toggleSensor(sensorId);
    }
}
