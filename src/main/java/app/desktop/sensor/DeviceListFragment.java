/*
 * Shows devices and their sensors as one flat RecyclerView list, where each device row is followed
 * by its sensor rows. The presenter must be assigned before the view is created, because
 * onViewCreated makes it the click listener of a new SensorListAdapter and then calls its onReady.
 * Device events arrive through onDeviceEvent, which edits the adapter's item list in place and
 * reports each insertion. onResume registers the presenter with the DeviceManager singleton, and
 * onPause forwards to the presenter.
 */
package app.desktop.sensor;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import app.base.BaseFragment;
import app.core.Channel;
import app.core.Device;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.loop.BinderReceiver;
import app.loop.Host;
import app.loop.VisibilityListener;
import app.sync.DeviceEntry;
import app.sync.DeviceManager;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

/**
 * Presents list of sensors on desktop layout
 */
public class DeviceListFragment extends BaseFragment implements DesktopHost
{
    public static final int DEFAULT_INDEX = 0;

    public DeviceListPresenter presenter;
    public Host activity;
    public VisibilityListener connectionPanel;
    public RecyclerView deviceRecycler;
    public SensorListAdapter adapter;
    public AlertDialog passwordDialog;

    /**
     * Adds a device or sensor entry to the list
     * @param event - a device DTO
     */
    public void onDeviceEvent(DeviceEntry event)
    {
        final SensorListAdapter adapter = this.adapter;
        int index = 0;

        if (adapter.hasItem(event.deviceId))
        {
            // Already in list
            return;
        }
        else if (adapter.hasItem(event.groupId))
        {
            // The group already has a row, so the sensor goes right after that group's existing
            // sensor rows. Example: with items [D1, s1, s2, D2] and a new sensor of D1,
            // parentIndex is 0 and the scan stops at D2, so index is 3 and the list becomes [D1,
            // s1, s2, new, D2].
            final UUID parentId = event.groupId;
            int parentIndex = -1;

            // find index of parent
            final int size = adapter.items.size();

            for (int i = 0; i < size; ++i)
            {
                final SensorListAdapter.ListItem parentItem = adapter.items.get(i);
                if (parentItem.uuid.equals(parentId))
                {
                    parentIndex = i;
                    break;
                }
            }

            index = -1;
            final int secondSize = adapter.items.size();

            // Scans from just after the parent for the first non-sensor row, which is the next
            // group header. If no item matched the parent, parentIndex is still -1 and the scan
            // starts at 0.
            for (int i = parentIndex + 1; i < secondSize; ++i)
            {
                final SensorListAdapter.ListItem item = adapter.items.get(i);
                if (!item.isSensor)
                {
                    index = i;
                    break;
                }
            }

            // we didn't find any, append to end of list
            if (index == -1)
            {
                index = adapter.items.size();
            }

            Channel sensor = LibHelper.getManager().findSensorByUuid(event.deviceId);
            if (sensor == null)
            {
                // sensor unknown, nothing to add
                return;
            }

            adapter.items.add(index, new SensorListAdapter.ListItem(event.deviceId, sensor.getCaption(), true));
        }
        else
        {
            final int size = adapter.items.size();

            // Roles other than 4 and 3 first get a header row for their group. It is appended at
            // the end and reported at once, so the sensor row lands after it. If the group's
            // device is unknown, no header is added.
            if (event.role != 4 && event.role != 3)
            {
                Device device = LibHelper.getManager().findDevice(event.groupId);
                if (device != null)
                {
                    adapter.items.add(size, new SensorListAdapter.ListItem(device.uuid, device.getCaption(), false));
                    adapter.notifyItemInserted(size);
                }
            }

            String caption = "";
            switch (event.role)
            {
                // For roles 3 and 4, index stays 0, so these rows are inserted at the top of the
                // list rather than under a header.
                case 3:
                {
                    caption = ContextHelper.getInstance().getString(R.string.GENERATOR_CAPTION);
                    break;
                }
                case 4:
                {
                    final Channel sensor = LibHelper.getManager().findSensorByUuid(event.deviceId);
                    caption = sensor != null ? sensor.getCaption() : "";
                    break;
                }
                default:
                {
                    // Read after any header insertion above, so the sensor row follows its header;
                    // an unknown sensor leaves the caption empty.
                    index = adapter.items.size();
                    final Channel sensor = LibHelper.getManager().findSensorByUuid(event.deviceId);
                    if (sensor != null)
                    {
                        caption = sensor.getCaption();
                    }
                }
            }

            adapter.items.add(index, new SensorListAdapter.ListItem(event.deviceId, caption, true));
        }

        // Reports only the sensor row; the header row in the last branch was already reported on
        // its own.
        adapter.notifyItemInserted(index);
    }

    /**
     * Requires activity to be a MainActivity; sets the device list title and hides the back
     * button, and does nothing while activity is null.
     */
    public final void updateToolbar()
    {
        if (activity != null)
        {
            ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_DEVICE_LIST);
            ((MainActivity) activity).setBackButtonVisible(false);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The presenter is added to the DeviceManager singleton on every resume, so it receives
        // device callbacks from then on.
        DeviceManager.getInstance().addListener(presenter);
        updateToolbar();
        connectionPanel.onVisibility(true);
    }

    public void dismissPasswordDialog()
    {
        // Does nothing unless a dialog is showing; the field is nulled afterwards, so a second
        // call is a no-op.
        if (passwordDialog != null && passwordDialog.isShowing())
        {
            // clear focus and hand the window token to the activity before dismissing
            if (getActivity() instanceof BinderReceiver)
            {
                // Focus is cleared and the token is read before dismiss, while the dialog's window
                // still holds the view. Once the dialog is dismissed, the view is detached and
                // getWindowToken returns null.
                passwordDialog.findViewById(R.id.edit_password).clearFocus();
                ((BinderReceiver) getActivity()).attachBinder(passwordDialog.findViewById(R.id.edit_password).getWindowToken());
            }

            passwordDialog.dismiss();
            passwordDialog = null;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    )
    {
        return inflater.inflate(R.layout.fragment_desktop_device_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        final Context context = getContext();
        // Without a context, no list or adapter is built and the presenter is not told the view is
        // ready.
        if (context == null)
        {
            return;
        }

        deviceRecycler = view.findViewById(R.id.recycler_device_list);
        deviceRecycler.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        deviceRecycler.setLayoutManager(layoutManager);

        // The adapter is created and attached before presenter.onReady, so it already exists when
        // the presenter is told the view is ready.
        adapter = new SensorListAdapter();
        adapter.listener = presenter;
        deviceRecycler.setAdapter(adapter);

        presenter.onReady();
    }

}
