package app.ble.control;

import app.ble.device.BleDevice2;
import app.loop.ConnectionType;

/**
 * Reports a chosen device together with the connection type to use.
 */
public interface DeviceSelectionListener
{
    /**
     * Opens the logger overview of the selected device.
     * @param device Device that has been selected.
     * @param type Type of connection.
     */
    void openLogger(BleDevice2 device, ConnectionType type);
}
