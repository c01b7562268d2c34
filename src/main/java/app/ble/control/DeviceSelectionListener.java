package app.ble.control;

import app.ble.device.BleDevice2;
import app.loop.ConnectionType;

/**
 * Reports a chosen device together with the connection type to use.
 */
public interface DeviceSelectionListener
{
    /**
     * Called when a device has been selected.
     * @param device Device that has been selected.
     * @param type Type of connection.
     */
    void onDeviceSelected(BleDevice2 device, ConnectionType type);
}
