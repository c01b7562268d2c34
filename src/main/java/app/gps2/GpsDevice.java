/*
 * Channel for the virtual GPS; its constructor passes the two paths to Channel in swapped order.
 */
package app.gps2;

import app.core.Channel;
import app.core.Device;

public class GpsDevice extends Channel {

    public GpsDevice(int flags, Device device, String dataPath, String calibPath, String name, double reserved) {
        super(flags, device, calibPath, dataPath, name, reserved);
    }
}
