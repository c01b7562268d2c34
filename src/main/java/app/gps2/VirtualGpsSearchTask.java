/*
 * Creates, reuses or retires the group's virtual GPS device depending on the source name and the
 * GPS setting.
 */
package app.gps2;

import app.bus.DeviceType;
import app.core.DeviceListener;
import app.device.PreferencesHelper;

public class VirtualGpsSearchTask implements Runnable {
    public final VirtualGpsSearch owner;

    public VirtualGpsSearchTask(VirtualGpsSearch owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        VirtualGpsDevice device = (VirtualGpsDevice) owner.findDeviceByCodeAndType(DeviceType.VIRTUAL, "GPS");
        // For the matching source, or with GPS on in the general settings, the device is created
        // and initialized once and reused afterwards. Otherwise it stops.
        if (owner.sourceName.equals("AirMeteo") || PreferencesHelper.getInstance().isGpsEnabled()) {
            if (device == null) {
                DeviceListener listener = owner.listener;

                device = new VirtualGpsDevice("GPS", "VirtualGps", null);
                // The group's listener is attached before initialize, so the device already has it
                // during setup and activation.
                device.listener = listener;

                device.initialize();
                owner.devices.add(device);
                device.activate();
            } else {
                device.activate();
            }
        } else {
            if (device != null) {
                device.updateChannels();
                // && binds tighter than ||, so the device is removed when its lifecycleState is 3
                // in any mode, or when it is 2 and the group's mode is 2.
                if (owner.mode == 2 && device.lifecycleState == 2 || device.lifecycleState == 3) {
                    owner.devices.remove(device);
                }
            }
        }
    }
}
