/*
 * Feeds the desktop sensor list fragment from DeviceManager entries and turns the user's actions
 * on it into navigation. onReady pushes each current entry that maps to a listable channel into
 * the fragment, then subscribes for entry events; onPause unsubscribes, so entry events arrive
 * only between the two. Removals edit the adapter's item list directly and drop a group header
 * when its last sensor leaves. A password dialog guards calibration: onDeviceDisconnected stores
 * the chosen UUID in selectedUuid and shows the dialog, onPasswordEntered reads that UUID back,
 * and onRefreshClick clears it. The constructor casts host to DeviceListFragment and installs
 * itself as that fragment's presenter, so host must be that fragment.
 */
package app.desktop.sensor;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;
import java.util.UUID;

import app.ble.device.BleDevice2;
import app.bus.DeviceType;
import app.core.Channel;
import app.core.SensorConfig;
import app.device.LibHelper;
import app.device.LinkManager;
import app.loop.ConnectionType;
import app.sensor.list.SensorListListener;
import app.sensor.list.SensorListView;
import app.sync.DeviceEntry;
import app.sync.DeviceManager;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.RlEditText;

public class SensorPresenter implements DeviceListPresenter
{
    /**
     * Every method that touches the list or the dialog casts this to DeviceListFragment.
     */
    public DesktopHost host;

    /**
     * settings, navigator and listUpdater are never assigned in this class; they must be set
     * before showSensorSettings, onDeviceConfigure, onPasswordEntered or toggleSensorVisibility
     * uses them.
     */
    public SensorListView settings;
    public SensorNavigation navigator;

    public SensorListListener listUpdater;

    /**
     * UUID of the sensor waiting for the calibration password; onRefreshClick sets it back to
     * null.
     */
    public UUID selectedUuid;

    public SensorPresenter(DesktopHost host)
    {
        this.host = host;

        DeviceListFragment fragment = (DeviceListFragment)host;
        fragment.presenter = this;
    }

    @Override
    public void onReady()
    {
        List<DeviceEntry> entries = DeviceManager.getInstance().getEntriesCopy();
        app.device.manager.DeviceManager manager = LibHelper.getManager();

        for(DeviceEntry entry : entries)
        {
            // Entries with no known channel or with a hidden config never reach the fragment.
            Channel channel = manager.findSensorByUuid(entry.deviceId);
            if (channel == null)
            {
                continue;
            }

            SensorConfig config = channel.config;
            if (config.isHidden)
            {
                continue;
            }

            // slave devices aren't shown in the list
            if (config.isSlave &&
                // except Generators and oscilloscopes
                (!config.isSlave || (!channel.deviceCode.equals("Generator") && channel.device.type != DeviceType.OSC)))
            {
                continue;
            }

            ((DeviceListFragment)host).onDeviceEvent(entry);
        }

        // Subscribing only after the first pass means existing entries reach the fragment through
        // the loop above and later ones through onEntryAdded.
        DeviceManager.getInstance().addListener(this);
    }

    @Override
    public void onEntryAdded(DeviceEntry entry)
    {
        // Applies the same hidden and slave filters as onReady, for one new entry.
        Channel channel = LibHelper.getManager().findSensorByUuid(entry.deviceId);
        if (channel == null)
        {
            return;
        }

        SensorConfig config = channel.config;
        if (config.isHidden)
        {
            return;
        }

        // slave devices aren't shown in the list
        if (config.isSlave &&
            // except Generators and oscilloscopes
            (config.isSlave && !channel.deviceCode.equals("Generator") && channel.device.type != DeviceType.OSC))
        {
            return;
        }

        ((DeviceListFragment)host).onDeviceEvent(entry);
    }

    @Override
    public void onEntryUpdated(DeviceEntry entry)
    {
    }

    @Override
    public void onEntryRemoved(DeviceEntry entry)
    {
        UUID deviceId = entry.deviceId;
        SensorListAdapter adapter = ((DeviceListFragment)host).adapter;
        // Nothing happens for a device the adapter never listed.
        if (!adapter.hasItem(deviceId))
        {
            return;
        }

        int size = adapter.items.size();
        int index = 0;
        for (int i = 0; i < size; i++)
        {
            if (adapter.items.get(i).isSensor && adapter.items.get(i).uuid.equals(deviceId))
            {
                index = i;
                break;
            }
        }

        // Example: [header, A, header, B] with B removed. Next is past the end and previous is a
        // header, so B goes, then the header at 2, leaving [header, A].
        int next = index + 1;
        // The sensor counts as alone in its group when the row after it is missing or a header and
        // the row before it is a header or index is at most 1.
        if (next >= adapter.items.size() || !adapter.items.get(next).isSensor)
        {
            int previous = index - 1;
            if (previous <= 0 || !adapter.items.get(previous).isSensor)
            {
                // The sensor is removed first; removing the higher index leaves previous still
                // pointing at the header.
                adapter.items.remove(index);
                adapter.notifyItemRemoved(index);

                // the item was alone in its group, so its header goes too
                if (previous >= 0 && adapter.items.size() > previous && !adapter.items.get(previous).isSensor)
                {
                    adapter.items.remove(previous);
                    adapter.notifyItemRemoved(previous);
                }
                return;
            }
        }

        // The sensor has a neighbour in its group; for example, removing A from [header, A, B]
        // finds sensor B next, so only A goes, leaving [header, B].
        adapter.items.remove(index);
        adapter.notifyItemRemoved(index);
    }

    @Override
    public void onEntryHidden(DeviceEntry entry)
    {

    }

    @Override
    public void toggleSensorVisibility(UUID deviceId)
    {
        Channel channel = LibHelper.getManager().findSensorByUuid(deviceId);
        if (channel == null)
        {
            return;
        }

        // Flips the stored flag; when the channel ends up hidden, LinkManager drops the hidden
        // points.
        boolean visible = !channel.config.isVisible;
        channel.setVisible(visible);

        if (!channel.config.isVisible)
        {
            LinkManager.getInstance().removeHiddenPoints();
        }

        // Only the first adapter row whose UUID matches is redrawn, and only after that is
        // listUpdater told of the change.
        SensorListAdapter adapter = ((DeviceListFragment)host).adapter;

        int size = adapter.items.size();
        for (int i = 0; i < size; i++)
        {
            if (adapter.items.get(i).uuid.equals(channel.uuid))
            {
                adapter.notifyItemChanged(i);
                break;
            }
        }

        listUpdater.onSensorChanged(deviceId);
    }

    @Override
    public void showSensorSettings(UUID deviceId)
    {
        settings.showSensorList(deviceId);
    }

    @Override
    public void onDeviceConfigure(UUID deviceId)
    {
        // An unknown UUID stops here; a found device opens the logger in desktop mode.
        BleDevice2 bleDevice = (BleDevice2)LibHelper.getBleManager().findDeviceByUuid(deviceId);
        if (bleDevice == null)
        {
            return;
        }

        navigator.openLogger(bleDevice, ConnectionType.DESKTOP);
    }

    @Override
    public void onPause()
    {
        // Entry events stop until the fragment resumes and adds the listener again.
        DeviceManager.getInstance().removeListener(this);
    }

    @Override
    public void onDeviceDisconnected(UUID deviceId)
    {
        // Stored before the dialog opens because onPasswordEntered uses it to look up the sensor
        // to calibrate.
        selectedUuid = deviceId;

        DeviceListFragment fragment = (DeviceListFragment)host;

        // If the dialog is already on screen it is left alone, so repeated calls do not stack
        // dialogs and only selectedUuid changes.
        boolean dialogShowing = fragment.passwordDialog != null && fragment.passwordDialog.isShowing();

        if (!dialogShowing)
        {
            // The dialog is built once and kept on the fragment; later calls reuse it, and the
            // field is emptied only at creation.
            if (fragment.passwordDialog == null)
            {
                LayoutInflater inflater = fragment.getLayoutInflater();
                View inflate = inflater.inflate(R.layout.layout_password_dialog, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                // Not cancelable, so a back press or an outside tap does not close it; only the
                // button listeners do.
                builder.setCancelable(false);
                builder.setView(inflate);
                fragment.passwordDialog = builder.create();

                RlEditText editPassword = inflate.findViewById(R.id.edit_password);
                editPassword.requestFocus();
                editPassword.setText("");

                inflate.findViewById(R.id.button_apply).setOnClickListener(new PasswordSubmitListener(fragment, editPassword));

                inflate.findViewById(R.id.button_cancel).setOnClickListener(new ActionClickListener(fragment));
            }

            fragment.passwordDialog.show();
        }
    }

    @Override
    public void onPasswordEntered(String password)
    {
        DeviceListFragment fragment = (DeviceListFragment)host;

        // equals is called on the fixed string, so a null password simply fails the check.
        final String acceptablePassword = "5102";

        if (acceptablePassword.equals(password))
        {
            // The dialog closes before the lookup, so an unknown selectedUuid closes it without
            // opening calibration.
            fragment.dismissPasswordDialog();

            Channel sensor = LibHelper.getManager().findSensorByUuid(selectedUuid);
            if (sensor == null)
            {
                return;
            }

            navigator.openSensorCalibration(sensor);
        }
        else
        {
            // Wrong input keeps the dialog open and shows the localized error on the password
            // field.
            RlEditText editPassword = fragment.passwordDialog.findViewById(R.id.edit_password);
            editPassword.setError(fragment.getString(R.string.MODAL_CALIBRATION_PASSWORD_ERROR));
        }
    }

    @Override
    public void onRefreshClick()
    {
        ((DeviceListFragment)host).dismissPasswordDialog();
        // Dismisses the dialog and forgets the pending sensor.
        selectedUuid = null;
    }
}
