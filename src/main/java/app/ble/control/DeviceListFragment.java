/*
 * Hosts the device RecyclerView and relays connectivity events from EventRelay to the
 * DeviceListener presenter. While resumed, the fragment is registered in EventRelay.listeners.
 * Each onConnect, onDisconnect or onStateChange callback is wrapped in a task and posted to the UI
 * thread, where it calls the presenter's onDeviceFound, onDeviceLost or onDeviceChanged. The
 * presenter must be assigned to listener before the view is created and before onResume, because
 * both call into it.
 */
package app.ble.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Iterator;
import java.util.UUID;

import app.base.BaseFragment;
import app.core.Device;
import app.device.EventRelay;
import device.usb.EventType;
import ru.rl.rl4.R;

/**
 * Fragment showing the list of bluetooth devices.
 */
public class DeviceListFragment extends BaseFragment implements ScanListener
{
    public static final int REQUEST_NONE = 0;

    public RecyclerView recyclerView;
    public DeviceListAdapter adapter;

    /**
     * Passed to the adapter only in onViewCreated, and only when both are non-null; changing them
     * later does not affect an existing adapter.
     */
    public String nameFilter;
    public String addressFilter;

    /**
     * Our presenter.
     */
    public DeviceListener listener;

    public DeviceListFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_ble_device_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Context context = getContext();
        // Without a context nothing is set up: adapter stays null and onReady is not called.
        if(context == null)
        {
            return;
        }

        recyclerView = view.findViewById(R.id.recycler_bluetooth_device_list);
        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if(itemAnimator instanceof SimpleItemAnimator)
        {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            // Turning off change animations stops rows from cross-fading when setFilter rebinds
            // the whole range.
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DeviceListAdapter();
        if(nameFilter != null && addressFilter != null)
        {
            adapter.setFilter(nameFilter, addressFilter);
        }
        adapter.listener = listener;

        recyclerView.setAdapter(adapter);

        // onReady runs once the adapter is attached, so the presenter can fill it straight away.
        listener.onReady();
    }

    public boolean isDeviceListed(UUID deviceId)
    {
        boolean result = false;
        for(DeviceInfo device : adapter.devices)
        {
            if(device.uuid.equals(deviceId))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Removes every entry with this uuid through the iterator, which avoids
     * ConcurrentModificationException, then redraws the whole list.
     */
    public void removeDevice(UUID deviceId)
    {
        Iterator<DeviceInfo> iterator = adapter.devices.iterator();
        while(iterator.hasNext())
        {
            DeviceInfo device = iterator.next();
            if(device.uuid.equals(deviceId))
            {
                iterator.remove();
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onData(EventType event)
    {

    }

    @Override
    public void onConnect(Device device)
    {
        // When getActivity() returns null, the event is dropped.
        Activity activity = getActivity();
        if(activity == null)
        {
            return;
        }

        // A connect event is reported to the presenter as onDeviceFound.
        activity.runOnUiThread(new DeviceFoundTask(this, device));
    }

    @Override
    public void onDisconnect(Device device)
    {
        Activity activity = getActivity();
        if(activity == null)
        {
            return;
        }

        // A disconnect event becomes onDeviceLost on the UI thread.
        activity.runOnUiThread(new DeviceLostTask(this, device));
    }

    @Override
    public void onStateChange(Device device)
    {
        Activity activity = getActivity();
        if(activity == null)
        {
            return;
        }

        activity.runOnUiThread(new DeviceChangedTask(this, device));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        EventRelay relay = EventRelay.getInstance();
        synchronized(relay.lock)
        {
            relay.listeners.add(this);
        }
        listener.onRefresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregisters under the same lock used to register in onResume.
        EventRelay relay = EventRelay.getInstance();
        synchronized(relay.lock)
        {
            relay.listeners.remove(this);
        }
    }
}
