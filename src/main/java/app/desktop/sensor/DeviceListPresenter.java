/*
 * Contract between the device list fragment and its presenter: device events come through
 * DeviceListener, lifecycle through LifecycleCallback, and user actions through these methods.
 */
package app.desktop.sensor;

import java.util.UUID;

import app.base.LifecycleCallback;
import app.sync.DeviceListener;

public interface DeviceListPresenter extends DeviceListener, LifecycleCallback
{
    void toggleSensorVisibility(UUID deviceId);

    void onDeviceDisconnected(UUID deviceId);

    void showSensorSettings(UUID deviceId);

    void onDeviceConfigure(UUID deviceId);

    void onPause();

    void onRefreshClick();

    void onPasswordEntered(String password);
}
