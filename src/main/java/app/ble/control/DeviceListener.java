package app.ble.control;

import java.util.UUID;

import app.base.LifecycleCallback;
import app.core.Device;

/**
 * Callbacks through which the device list reports to its presenter.
 */
public interface DeviceListener extends LifecycleCallback, DeviceListView
{
    /**
     * DeviceListFragment calls this each time onResume runs, after registering with EventRelay.
     */
    void onRefresh();

    /**
     * Found, lost and changed events are delivered on the UI thread.
     */
    void onDeviceFound(Device device);

    void onDeviceLost(Device device);

    void onDeviceChanged(Device device);

    void onConnect(UUID deviceId);

    void onDisconnect(UUID deviceId);

    void onForget(UUID deviceId);
}
