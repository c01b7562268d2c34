/*
 * Groups BLE devices behind a GattManager and decides whether BLE is free for use. addRlDevice
 * turns advertised names beginning "RL_" into BleDevice2 entries that use this manager as listener
 * and transport, and their callbacks are passed on to the group's listener. canUseBle and
 * updateBleReady derive a ready flag from the GattManager state, the suspended flag and device
 * activity, and send BLE_READY_CHANGE when it flips. startScan prunes idle devices and stale scan
 * results, then runs a 5 s search.
 */
package app.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Handler;

import java.util.Iterator;
import java.util.Map;

import app.bus.DeviceType;
import app.core.ChangeEvent;
import app.core.Device;
import app.core.DeviceGroup;
import app.core.DeviceListener;
import device.usb.EventType;
import app.log.Logger;

public class BleManager extends DeviceGroup implements BleStateListener, DeviceListener, BleDeviceListener {
    /**
     * Last readiness reported by updateBleReady; because it starts true, the first
     * BLE_READY_CHANGE comes only once canUseBle turns false.
     */
    public boolean bleReady = true;
    /**
     * Set by startScan; while it is true, canUseBle returns false.
     */
    public boolean suspended = false;
    /**
     * Holds the GattManager. Its state 2 is treated as unsupported, 1 as ready to scan and 7 as
     * scanning.
     */
    public BleCallback bleCallback;
    /**
     * Handler and runnable of the latest scheduled scan stop, kept so that a new startScan can
     * cancel the earlier timer.
     */
    private Handler scanStopHandler;
    private Runnable scanStop;

    public BleManager(boolean forwarding) {
        super(forwarding);
        checkSupport();
    }

    public void checkSupport() {
        bleCallback = new GattManager(this);
        if (((GattManager) bleCallback).state == 2)
            Logger.logDebug("Device is not supported");
    }

    /**
     * Handles names of the form RL_<name>_<tag>. Other prefixes, an underscore at index 0, or no
     * underscore are ignored. Example: "RL_Temp_A1" gives deviceName "RL_Temp" and tag "A1", and
     * "RL_A1" gives deviceName "RL". The uuid is stored in device.tag.
     */
    public void addRlDevice(String name, String uuid, String topic) {
        int base = name.indexOf("_");

        String prefix = "";
        if (base > 0)
            prefix = name.substring(0, base);
        if (prefix.equals("RL")) {
            // the part after the last underscore identifies the device
            base = name.lastIndexOf("_");
            String deviceName = name.substring(0, base);
            String newTag = name.substring(base + 1, name.length());
            // Each tag registers once, so a later name ending in the same tag is skipped before
            // any device is built.
            if (findDeviceByCodeAndType(DeviceType.BLE, newTag) != null)
                return;
            BleDevice2 device = null;

            // An empty tag, as from "RL_Temp_", leaves device null, so nothing is added.
            if (!newTag.isEmpty()) {
                device = new BleDevice2(newTag, deviceName, null);
                device.listener = this;
            }

            if (device != null) {
                device.interval = 0.1;
                device.deviceType = topic;
                device.tag = uuid;
            }

            if (device != null) {
                device.transport = this;
                devices.add(device);

                if (forwarding) {
                    listener.onDeviceStarted(device, null);
                }

                if (!dirty)
                    updateBleReady();
            }
        }
    }

    /**
     * Linear search for the first BleDevice2 whose tag is a non-empty string equal to newName.
     * startScan uses it to tell which scan results still have a device.
     */
    public final BleDevice2 findDeviceByName(String newName) {
        for (Device device : devices)
            if (device instanceof BleDevice2
                    && !((String) device.getTag()).isEmpty()
                    && device.getTag().equals(newName))
                return (BleDevice2) device;
        return null;
    }

    /**
     * Ready only when a GattManager exists outside state 2, no search has set suspended, and no
     * BLE device is active. A single active device is enough to block.
     */
    public boolean canUseBle() {
        if (bleCallback == null || ((GattManager) bleCallback).state == 2)
            return false;
        if (suspended)
            return false;
        for (Device d : devices)
            if (d.type == DeviceType.BLE)
                if (((BleDevice2) d).isActive())
                    return false;
        return true;
    }

    /**
     * Sends BLE_READY_CHANGE only when the computed readiness differs from the stored flag, so
     * repeated calls with no change stay silent.
     */
    public final void updateBleReady() {
        Logger.logVerbose("update ble ready %b", canUseBle());
        if (canUseBle() != bleReady) {
            bleReady = canUseBle();
            EventType type = EventType.BLE_READY_CHANGE;
            if (listener != null) listener.onData(type);
        }
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public void notifyAllDevicesStarted() {
        for (Device device : devices)
            if (device.active && device.type == DeviceType.BLE)
                if (((BleDevice2) device).state != 1) {
                    if (forwarding) listener.onDeviceStarted(device, null);
                }
        super.notifyAllDevicesStarted();
    }

    /**
     * Announces each BleDevice2 that is active or not in state 1, and always sends
     * BLE_READY_CHANGE. notifyAllDevicesStarted then announces active BLE devices not in state 1
     * again, so a listener can see such a device twice in one refresh.
     */
    public void refresh() {
        for (Device device : devices)
            if (device instanceof BleDevice2)
                if (device.active || ((BleDevice2) device).state != 1) {
                    if (forwarding) listener.onDeviceStarted(device, null);
                }
        EventType type = EventType.BLE_READY_CHANGE;
        if (listener != null) listener.onData(type);
        notifyAllDevicesStarted();
    }

    @Override
    public void onData(EventType event) {
        notifyData(event);
    }

    @Override
    public void onDeviceAdded(Device device, ChangeEvent event) {
        // always forward
        listener.onDeviceAdded(device, null);
        updateBleReady();
    }

    @Override
    public void onDeviceStarted(Device device, ChangeEvent event) {
        notifyDeviceStarted(device);
    }

    @Override
    public void onDeviceStopped(Device device, ChangeEvent event) {
        notifyDeviceStopped(device);
    }

    /**
     * Starts a 5 s LE search (BluetoothScanPresenter.startSearch, DeviceListPresenter.onRefresh);
     * runs on the main thread.
     */
    public void startScan() {
        DeviceType type = DeviceType.BLE;
        // A search asked for while another runs (the list's own, on opening) takes its place.
        if (((GattManager) bleCallback).state == 7)
            ((GattManager) bleCallback).stopScan();
        // Read after the optional stopScan, so the check sees whatever state that call left.
        int state = ((GattManager) bleCallback).state;
        int i = 0;

        // a new search is started only when the scanner is in state 1
        if (state != 1) {
            Logger.logError("BleManagerState is not READY");
        }
        else {
            // With suspended set, canUseBle is false, so this update reports BLE as not ready for
            // the search.
            suspended = true;
            updateBleReady();

            // Removes BLE devices in state 1. The index advances only when nothing was removed,
            // because a removal shifts the next device into slot i.
            while (i < devices.size()) {
                Device device = devices.get(i);

                if ((device.type == type) && (((BleDevice2)device).state == 1)) {
                    devices.remove(device);
                    continue;
                }

                i++;
            }

            for (Device device : devices) {
                if ((device.type == type) && device.active && forwarding)
                    listener.onDeviceStarted(device, null);
            }

            GattManager scanner = (GattManager) bleCallback;

            // drop found entries that have no device, so the scan finds the dropped ones again
            Iterator<Map.Entry<String, BleDevice>> iterator =
                    scanner.devices.entrySet().iterator();

            while (iterator.hasNext()) {
                if (findDeviceByName(iterator.next().getKey()) == null)
                    iterator.remove();
            }

            // new Handler() binds to the current looper, so startScan must run on the
            // main thread. It is scheduled before the LE startScan, so the 5000
            // ms stop still fires when no LE scanner is available.
            if (scanStopHandler != null)
                scanStopHandler.removeCallbacks(scanStop);
            scanStopHandler = new Handler();
            scanStop = () -> scanner.stopScan();
            scanStopHandler.postDelayed(scanStop, 5000L);

            // This is null while Bluetooth is off, for example right after the
            // enable() call in startSearch. In that case the scan is skipped.
            BluetoothLeScanner bluetoothLeScanner = scanner.adapter.getBluetoothLeScanner();

            // Below API 23 the callback is the older LeScanCallback, which the adapter starts.
            if (!(scanner.scanCallback instanceof ScanCallback))
                scanner.adapter.startLeScan((BluetoothAdapter.LeScanCallback) scanner.scanCallback);
            else if (bluetoothLeScanner != null)
                bluetoothLeScanner.startScan((ScanCallback)scanner.scanCallback);

            // State 7 marks the search as running, so the next startScan stops it first.
            scanner.state = 7;
            ((BleManager)scanner.host).updateBleReady();
        }
    }
}
