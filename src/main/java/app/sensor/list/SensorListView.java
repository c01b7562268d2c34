package app.sensor.list;

import app.core.Channel;
import app.device2.CalibratedDevice;
import app.links.Link;
import app.touch.SwipeDirection;

import java.util.UUID;

/**
 * These are the screen operations the presenter drives. setHasSensors may also take a flag telling
 * that nothing is selected in the list.
 */
public interface SensorListView {
    void onStartScan();

    void showChannelSettings(Channel channel);

    void hideSettings();

    void showSensorDetails(SwipeDirection direction, UUID uuid);

    void showSensorList(UUID uuid);

    void setHasSensors(boolean hasSensors, boolean nothingSelected);

    void setHasSensors(boolean hasSensors);

    void showLinkSettings(Link link);

    void showGeneratorSettings(UUID uuid);

    void showOscSettings(CalibratedDevice device);
}
