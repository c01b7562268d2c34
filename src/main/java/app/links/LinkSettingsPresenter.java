/*
 * Operations the link settings screen calls on its presenter: caption and axis changes, sensor
 * toggling, bulk select and clear, pause, and the caption for the title.
 */
package app.links;

import app.base.LifecycleCallback;
import app.sync.DeviceListener;

import java.util.UUID;

public interface LinkSettingsPresenter extends LifecycleCallback, DeviceListener {
    void onCaptionChanged(String newText);

    void onSensorAxisChanged(UUID sensorId, SensorState desired);

    void onPause();

    void onClearSensorsClicked();
    void onSelectAllClicked();

    void toggleSensor(UUID sensorId);

    String getCaption();
}
