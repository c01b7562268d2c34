/*
 * Backs a RecyclerView of DeviceInfo rows: the owner fills devices, applyFilters or setFilter
 * marks each entry visible or hidden, and sortDevices reorders the list by sortMode. Only
 * setFilter notifies the view, rebinding every row; applyFilters and sortDevices leave
 * notification to the caller. Hidden entries stay in the list and are bound at zero size, so a
 * row's position always equals its index in devices. Each row gets a DeviceItemClickListener, and
 * connected rows also get a ForgetDeviceClickListener, both reporting to listener.
 */
package app.ble.control;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import app.device.ContextHelper;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

/**
 * Recycler view adapter managing the list of paired/scanned devices.
 */
public class DeviceListAdapter extends RecyclerView.Adapter
{
    /**
     * Shared with DeviceListFragment and DeviceItemClickListener, which index it directly by
     * adapter position.
     */
    public List<DeviceInfo> devices = new ArrayList<>();

    /**
     * Must be set before sortDevices runs, because a switch on a null enum throws
     * NullPointerException.
     */
    public SortMode sortMode;

    /**
     * Null or empty turns off filtering on that field.
     */
    public String nameFilter;
    public String addressFilter;

    public DeviceListener listener;

    public DeviceListAdapter()
    {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layout_ble_device_list_item, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        // The parent is the RecyclerView itself, so the click listener can check whether the list
        // is enabled.
        DeviceItemClickListener listener = new DeviceItemClickListener(this, parent, holder);
        view.setOnClickListener(listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        DeviceInfo device = devices.get(position);
        if(device.visible)
        {
            int dpNormal = (int) (ContextHelper.getInstance().application.getResources().getDimension(R.dimen.default_touch_container));
            viewHolder.layoutContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpNormal));
            viewHolder.titleView.setText(device.name + " " + device.address);

            // The first and last visible indices are recomputed on every bind by scanning devices.
            // Example: visible flags false, true, true, false give first 1 and last 2, so row 1
            // gets the first style and row 2 gets the last style with its separator hidden.
            int indexFirstVisibleItem = -1;
            for(int i = 0, count = devices.size(); i < count; i++)
            {
                if(devices.get(i).visible)
                {
                    indexFirstVisibleItem = i;
                    break;
                }
            }

            int indexLastVisibleItem = -1;
            for(int i = devices.size() - 1; i >= 0; i--)
            {
                if(devices.get(i).visible)
                {
                    indexLastVisibleItem = i;
                    break;
                }
            }
            viewHolder.layoutContainer.setFirst(position == indexFirstVisibleItem);
            viewHolder.layoutContainer.setLast(position == indexLastVisibleItem);
            viewHolder.layoutContainer.setSelected(device.connected);
            viewHolder.separator.setVisibility(position == indexLastVisibleItem ? View.GONE : View.VISIBLE);
            // Signal colour by rssi: -60 is green, -80 is orange, and -90 or lower is red.
            if(device.rssi > -70)
            {
                viewHolder.signalView.setImageResource(R.drawable.ic_signal_green);
            }
            else if(device.rssi > -90)
            {
                viewHolder.signalView.setImageResource(R.drawable.ic_signal_orange);
            }
            else
            {
                viewHolder.signalView.setImageResource(R.drawable.ic_signal_red);
            }
            viewHolder.signalView.setVisibility(View.VISIBLE);

            if(device.connected)
            {
                viewHolder.batteryView.setVisibility(View.VISIBLE);
                // txPower above 70 shows green, above 30 up to 70 shows orange, and anything else
                // shows red; for example, 50 shows orange.
                if(device.txPower > 70)
                {
                    viewHolder.batteryView.setImageResource(R.drawable.ic_battery_green);
                }
                else if(device.txPower > 30)
                {
                    viewHolder.batteryView.setImageResource(R.drawable.ic_battery_orange);
                }
                else
                {
                    viewHolder.batteryView.setImageResource(R.drawable.ic_battery_red);
                }
            }
            else
            {
                viewHolder.batteryView.setVisibility(View.INVISIBLE);
            }

            UUID deviceId = device.uuid;
            if(device.connected)
            {
                viewHolder.loggingView.setVisibility(View.VISIBLE);
                // A new listener is attached on every bind, so it carries the uuid of the device
                // that is now at this row.
                viewHolder.loggingView.setOnClickListener(new ForgetDeviceClickListener(this, deviceId));
            }
            else
            {
                viewHolder.loggingView.setVisibility(View.GONE);
            }
        }
        else
        {
            // Hidden rows keep their slot but shrink to 0 by 0. Holders are reused, so the visible
            // branch must set the height again on every bind.
            viewHolder.layoutContainer.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        }
    }

    @Override
    public int getItemCount()
    {
        return devices.size();
    }

    /**
     * Matching is a case-insensitive substring test, and when both filters are set an entry must
     * match both. Example: name filter "ab" keeps "Lab 1" and hides "Node". Only the visible flags
     * change.
     */
    public final void applyFilters()
    {
        for(DeviceInfo device : devices)
        {
            boolean test = true;
            if(nameFilter != null && !nameFilter.isEmpty())
            {
                test = device.name.toLowerCase().contains(nameFilter.toLowerCase());
            }
            if(addressFilter != null && !addressFilter.isEmpty())
            {
                test = test && device.address.toLowerCase().contains(addressFilter.toLowerCase());
            }

            device.visible = test;
        }
    }

    public void setFilter(String nameFilter, final String addressFilter)
    {
        this.nameFilter = nameFilter;
        this.addressFilter = addressFilter;

        applyFilters();

        int itemsCount = devices.size();

        // Filtering never changes the item count, so a change over the full range is enough to
        // rebind row sizes and first/last styles.
        notifyItemRangeChanged(0, itemsCount, null);
    }

    public final void sortDevices()
    {
        // Sorts in place. SERIAL orders by name, NAME by address, SIGNAL by descending rssi (for
        // -50 and -80 the comparator returns -30, so -50 comes first), and STATUS puts connected
        // entries first. Any other mode returns 0, which keeps the current order because
        // Collections.sort is stable.
        Collections.sort(devices, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                DeviceInfo device1 = (DeviceInfo) o1;
                DeviceInfo device2 = (DeviceInfo) o2;

                switch(sortMode)
                {
                    case SERIAL:
                        return device1.name.compareTo(device2.name);

                    case NAME:
                        return device1.address.compareTo(device2.address);

                    case SIGNAL:
                        return device2.rssi - device1.rssi;

                    case STATUS:
                        return Boolean.compare(device2.connected, device1.connected);

                    default:
                        return 0;
                }
            }
        });
    }

    /**
     * Looks up the row's child views once per holder, so binding does not repeat findViewById.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder
    {
        public StyleableLayout layoutContainer;
        public View separator;
        public TextView titleView;
        public ImageView signalView;
        public ImageView batteryView;
        public ImageView loggingView;

        public DeviceViewHolder(View itemView)
        {
            super(itemView);

            layoutContainer = itemView.findViewById(R.id.layout_container);
            separator = itemView.findViewById(R.id.view_separator);
            titleView = itemView.findViewById(R.id.text_title);
            signalView = itemView.findViewById(R.id.image_signal_level);
            batteryView = itemView.findViewById(R.id.image_battery);
            loggingView = itemView.findViewById(R.id.image_logging);
        }
    }
}
