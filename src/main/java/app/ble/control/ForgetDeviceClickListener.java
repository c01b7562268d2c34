/*
 * DeviceListAdapter attaches this to the icon of connected rows; a click reports the row's stored
 * uuid to the adapter's listener as onForget.
 */
package app.ble.control;

import android.view.View;

import java.util.UUID;

public class ForgetDeviceClickListener implements View.OnClickListener
{
    public final DeviceListAdapter adapter;
    public final UUID deviceId;

    public ForgetDeviceClickListener(DeviceListAdapter adapter, UUID deviceId)
    {
        this.adapter = adapter;
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(View v)
    {
        adapter.listener.onForget(deviceId);
    }
}
