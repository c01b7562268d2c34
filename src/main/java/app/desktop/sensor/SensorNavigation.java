/*
 * Navigation contract for opening a BLE device's logger or a sensor's calibration screen.
 */
package app.desktop.sensor;

import app.ble.device.BleDevice2;
import app.core.Channel;
import app.loop.ConnectionType;

public interface SensorNavigation {

    void openLogger(BleDevice2 device, ConnectionType from);

    void openSensorCalibration(Channel sensor);
}
