package app.device.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears USB devices being detached and has every device group clean up, which drops the devices
 * that are gone and rescans.
 */
public class UsbDetachReceiver extends BroadcastReceiver {
    public final DeviceManager manager;

    public UsbDetachReceiver(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        manager.cleanupAll();
    }
}
