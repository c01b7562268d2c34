/*
 * Drives a device list fragment. It reorders and filters the fragment's DeviceListAdapter and
 * turns BleManager device events into DeviceInfo rows. The view passed in must be a
 * DeviceListFragment, because every method casts it and the constructor registers the presenter as
 * that fragment's listener. Rows are added only for BleDevice2 devices not yet listed, updated in
 * place when a listed device is found again, and removed when it is lost or after onConnect.
 * onConnect and onDisconnect also change device and GATT state through the GattManager behind
 * BleManager's callback.
 */
package app.ble.control;

import android.bluetooth.BluetoothGatt;

import java.util.Iterator;
import java.util.UUID;

import app.ble.device.BleCallback;
import app.ble.device.BleDevice2;
import app.ble.device.BleManager;
import app.ble.device.BleDevice;
import app.ble.device.GattManager;
import app.context.ContextHolder;
import app.core.Device;
import app.device.LibHelper;
import app.log.Logger;
import app.loop.ConnectionType;

public class DeviceListPresenter implements DeviceListener {
    public ScanListener view;
    /**
     * Receives openLogger calls from onForget; if it is left null, forgetting a device has no
     * effect.
     */
    public DeviceSelectionListener listener;

    public DeviceListPresenter(ScanListener view) {
        this.view = view;
        ((DeviceListFragment) view).listener = this;
    }

    @Override
    public void setSortMode(SortMode sortMode) {
        // Changing the mode re-sorts the current rows and redraws all of them, so the adapter must
        // already exist.
        DeviceListAdapter adapter = ((DeviceListFragment) view).adapter;
        adapter.sortMode = sortMode;
        adapter.sortDevices();
        adapter.notifyItemRangeChanged(0, adapter.devices.size());
    }

    @Override
    public void setFilterValues(String nameFilter, String addressFilter) {
        DeviceListFragment fragment = (DeviceListFragment) view;
        DeviceListAdapter adapter = fragment.adapter;
        if (adapter != null) {
            adapter.setFilter(nameFilter, addressFilter);
        } else {
            // the adapter is not created yet, keep the values until it is
            fragment.nameFilter = nameFilter;
            fragment.addressFilter = addressFilter;
        }
    }

    @Override
    public void clearUnselected() {
        DeviceListAdapter adapter = ((DeviceListFragment) view).adapter;
        // Removing through the iterator keeps only connected rows without a concurrent
        // modification error; the whole list is then redrawn.
        Iterator<DeviceInfo> iterator = adapter.devices.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().connected) {
                iterator.remove();
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onReady() {
        // Every list starts in serial order.
        setSortMode(SortMode.SERIAL);
    }

    @Override
    public void onRefresh() {
        BleManager bleManager = LibHelper.getBleManager();
        bleManager.startScan();
        bleManager.updateBleReady();
    }

    @Override
    public void onDeviceChanged(Device device) {
        if (device instanceof BleDevice2) {
            // Only BleDevice2 devices that are not yet listed become new rows; a listed device is
            // left to onDeviceFound.
            if (!((DeviceListFragment) view).isDeviceListed(device.uuid)) {
                UUID uuid = device.uuid;
                String deviceName = device.getFormattedCode();
                String macAddress = device.getCaption();
                // The signal level comes from deviceType and must parse as an integer, or a
                // NumberFormatException escapes. txPower comes from statusText and falls back to
                // -1 when it does not parse, for example "n/a" or null.
                int rssi = Integer.parseInt(((BleDevice2) device).deviceType);
                int txPower = -1;
                try {
                    txPower = Integer.parseInt(((BleDevice2) device).statusText);
                } catch (NumberFormatException ignored) {
                }
                // A row counts as connected only when the device state is 2.
                boolean connected = ((BleDevice2) device).state == 2;
                DeviceInfo info = new DeviceInfo(uuid, deviceName, macAddress, rssi, txPower, connected);
                DeviceListAdapter adapter = ((DeviceListFragment) view).adapter;
                adapter.devices.add(info);
                // The new row is appended, then sorted and filtered before the adapter is
                // notified. The whole range is refreshed because sorting may move the row.
                adapter.sortDevices();
                adapter.applyFilters();
                adapter.notifyItemInserted(adapter.devices.size() - 1);
                adapter.notifyItemRangeChanged(0, adapter.devices.size());
            }
        }
    }

    @Override
    public void onConnect(UUID uuid) {
        BleManager bleManager = LibHelper.getBleManager();
        BleDevice2 bleDevice = (BleDevice2) bleManager.findDeviceByUuid(uuid);
        if (bleDevice != null) {
            // In the first branch the device is removed when mode is 2 and lifecycleState is 2, or
            // whenever lifecycleState is 3, since && binds tighter than ||. Otherwise (state 2 or
            // an active device) the state is set to 4, and the GATT link stored under the device's
            // tag is disconnected and dropped. In either case the row is removed afterwards, even
            // when the device is not found.
            if (bleDevice.state != 2 && !bleDevice.isActive()) {
                bleDevice.updateChannels();
                if (bleManager.mode == 2 && bleDevice.lifecycleState == 2 || bleDevice.lifecycleState == 3) {
                    bleManager.removeDevice(bleDevice);
                }
            } else {
                bleDevice.setState(4);
                BleCallback callback = bleManager.bleCallback;
                String tag = (String) bleDevice.tag;
                BleDevice connection = ((GattManager) callback).devices.get(tag);
                if (connection != null) {
                    BluetoothGatt gatt = connection.gatt;
                    if (gatt != null) {
                        gatt.disconnect();
                        connection.gatt = null;
                    }
                }
            }
        }
        ((DeviceListFragment) view).removeDevice(uuid);
    }

    @Override
    public void onForget(UUID uuid) {
        Device device = LibHelper.getManager().findDevice(uuid);
        // Only BleDevice2 devices are handed to the listener, with Bluetooth as the connection
        // type.
        if (!(device instanceof BleDevice2)) {
            return;
        }
        if (listener != null) {
            listener.openLogger((BleDevice2) device, ConnectionType.BLUETOOTH);
        }
    }

    @Override
    public void onDisconnect(UUID uuid) {
        BleManager bleManager = LibHelper.getBleManager();
        // Nothing happens unless the GattManager state is 1.
        if (((GattManager) bleManager.bleCallback).state == 1) {
            Device device = bleManager.findDeviceByUuid(uuid);
            if (device instanceof BleDevice2) {
                BleDevice2 bleDevice = (BleDevice2) device;
                bleDevice.setState(3);
                BleCallback callback = bleManager.bleCallback;
                String tag = (String) bleDevice.tag;
                GattManager gattManager = (GattManager) callback;
                // When the GattManager state is 7 its scan is stopped. The state then becomes 4
                // and readiness is published again.
                if (gattManager.state == 7) {
                    gattManager.stopScan();
                }
                gattManager.state = 4;
                ((BleManager) gattManager.host).updateBleReady();
                BleDevice connection = gattManager.devices.get(tag);
                if (connection != null) {
                    // Reconnects with autoConnect set to false. A null gatt means the attempt
                    // failed; the device found under the tag name then has its channels updated
                    // and is removed.
                    BluetoothGatt gatt = connection.device.connectGatt(ContextHolder.getInstance().application, false, gattManager.gattCallback);
                    connection.gatt = gatt;
                    if (gatt == null) {
                        BleManager manager = (BleManager) gattManager.host;
                        BleDevice2 failedDevice = manager.findDeviceByName(tag);
                        if (failedDevice != null) {
                            failedDevice.updateChannels();
                            manager.removeDevice(failedDevice);
                        }
                    } else {
                        // clears the cached services through the hidden BluetoothGatt.refresh()
                        try {
                            gatt.getClass().getMethod("refresh").invoke(gatt);
                        } catch (Exception e) {
                            // A missing or failing refresh is only logged, and the new connection
                            // is kept.
                            Logger.logDebugThrowable(e);
                        }
                    }
                } else {
                    // With no connection stored for the tag, the state goes back to 1.
                    gattManager.state = 1;
                    ((BleManager) gattManager.host).updateBleReady();
                }
                // Runs for every BleDevice2 that passed the state check, whatever the reconnect
                // outcome.
                bleManager.notifyDeviceStarted(device);
                bleManager.updateBleReady();
            }
        }
    }

    @Override
    public void onDeviceFound(Device device) {
        // For a listed row, only the connected flag and txPower are updated. The device is cast to
        // BleDevice2 without a check.
        if (((DeviceListFragment) view).isDeviceListed(device.uuid)) {
            UUID uuid = device.uuid;
            boolean connected = ((BleDevice2) device).state == 2;
            int txPower = -1;
            try {
                txPower = Integer.parseInt(((BleDevice2) device).statusText);
            } catch (NumberFormatException ignored) {
            }
            DeviceListAdapter adapter = ((DeviceListFragment) view).adapter;
            DeviceInfo info = null;
            for (DeviceInfo item : adapter.devices) {
                if (item.uuid.equals(uuid)) {
                    info = item;
                    break;
                }
            }
            // A uuid that is reported as listed but is absent from devices leaves everything
            // unchanged.
            if (info == null) {
                return;
            }
            info.connected = connected;
            info.txPower = txPower;
            adapter.sortDevices();
            adapter.applyFilters();
            adapter.notifyItemRangeChanged(0, adapter.devices.size());
        }
    }

    @Override
    public void onDeviceLost(Device device) {
        if (((DeviceListFragment) view).isDeviceListed(device.uuid)) {
            ((DeviceListFragment) view).removeDevice(device.uuid);
        }
    }
}
