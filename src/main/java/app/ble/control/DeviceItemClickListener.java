/*
 * Click handler created for each row by DeviceListAdapter.onCreateViewHolder; on a click it finds
 * the row's current position and calls the adapter's DeviceListener with that device's uuid.
 */
package app.ble.control;

import android.view.View;
import android.view.ViewGroup;

/**
 * Implementation of the {@link View.OnClickListener} for device list entries.
 */
public class DeviceItemClickListener implements View.OnClickListener
{
    public final DeviceListAdapter adapter;
    public final ViewGroup container;
    public final DeviceListAdapter.DeviceViewHolder holder;

    public DeviceItemClickListener(DeviceListAdapter adapter, ViewGroup container, DeviceListAdapter.DeviceViewHolder holder)
    {
        this.adapter = adapter;
        this.container = container;
        this.holder = holder;
    }


    @Override
    public void onClick(View v)
    {
        // Clicks are ignored while the RecyclerView passed in as container is disabled.
        if(!container.isEnabled())
        {
            return;
        }

        // Get adapter position of an item under a click
        int adapterPosition = holder.getAdapterPosition();
        // -1 is RecyclerView.NO_POSITION, returned when the holder is not bound to a position;
        // indexing devices with it would throw.
        if(adapterPosition == -1)
        {
            return;
        }

        DeviceInfo device = adapter.devices.get(adapterPosition);
        if(device.connected)
        {
            adapter.listener.onConnect(device.uuid);
        }
        else
        {
            adapter.listener.onDisconnect(device.uuid);
        }
    }
}
