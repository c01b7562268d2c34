/*
 * Holds one scanned Bluetooth device's identity, signal readings and connection flag, plus a
 * visible flag that starts true.
 */
package app.ble.control;

import java.util.UUID;

public class DeviceInfo {

    public boolean visible = true;

    public UUID   uuid;
    public String name;
    public String address;
    public int    rssi;
    public int    txPower;
    public boolean connected;

    public DeviceInfo(UUID uuid, String name, String address, int rssi, int txPower,
               boolean connected) {

        this.uuid = uuid;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.txPower = txPower;
        this.connected = connected;
    }
}
