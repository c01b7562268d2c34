package app.sensor.list;

import app.core.Channel;
import app.device2.CalibratedDevice;
import app.links.Link;
import app.touch.SwipeDirection;

import java.util.UUID;

/**
 * These are the screen operations the presenter drives. setLoading takes a cancelled flag
 * alongside the loading flag.
 */
public interface SensorListView {
    void onStartScan();

    void showChannelSettings(Channel channel);

    void hideSettings();

    void showSensorDetails(SwipeDirection direction, UUID uuid);

    void showSensorSettings(UUID uuid);

    void setLoading(boolean isLoading, boolean isCancelled);

    void setHasSensors(boolean hasSensors);

    void showSensorData(Link link);

    void showGeneratorSettings(UUID uuid);

    void showOscSettings(CalibratedDevice device);
}
