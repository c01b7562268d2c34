/*
 * Discovers permitted USB measurement devices and keeps the group's measurement devices in step
 * with them. refresh and onCleanup both start a background search thread, with at most one alive
 * at a time. Under the group lock, that thread lists the matching attached devices and drops any
 * that no pending message names, when pending messages exist. It then deactivates and removes
 * absent devices in removable lifecycle states, and connects or creates a MeasDevice for each
 * found device and activates it. findDevices reuses the device object already tagged on an
 * existing sensor, so an open connection is not opened again.
 */
package app.meas;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Pair;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.core.Device;
import app.core.DeviceGroup;
import app.log.Logger;
import device.usb.ParamEntry;
import device.usb.UsbBulkDevice;
import common.util.Clock;
import common.factory.DividerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbSensorManager extends DeviceGroup {
    public UsbManager usbManager;
    public Thread searchThread;

    public UsbSensorManager(boolean enabled, UsbManager usbManager) {
        super(enabled);
        this.usbManager = usbManager;
        // Vendor and product id pairs registered with the group; findDevices itself filters on
        // devicePairs.
        rangeList.add(new Pair<Integer, Integer>(1155, 22336));
        rangeList.add(new Pair<Integer, Integer>(0x10C4, 60000));
    }

    @Override
    public void refresh() {
        // Devices are notified first; the search then returns at once if the previous search
        // thread is still alive.
        notifyAllDevicesStarted();
        startSearchThread();
    }

    @Override
    public void onCleanup() {
        startSearchThread();
    }

    public final void startSearchThread() {
        // A call while the previous thread is alive does nothing and is not queued, so only one
        // search runs at a time.
        if (searchThread != null && searchThread.isAlive()) {
            return;
        }
        searchThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The group lock is held for the whole pass, so other holders of that lock
                    // cannot change the device lists meanwhile.
                    lock.lock();
                    List<UsbBulkDevice> availableDevices = findDevices();
                    // keep only the devices that have a matching pending entry
                    if (pendingMessages.size() > 0) {
                        // A device is kept only if some pending entry's name equals its product
                        // name; i-- keeps the index on the element that shifted into the removed
                        // slot. With no pending messages every device is kept.
                        for (int i = 0; i < availableDevices.size(); i++) {
                            UsbBulkDevice ubd = (UsbBulkDevice) availableDevices.get(i);
                            ParamEntry msg = null;
                            for (int j = 0; j < pendingMessages.size(); j++) {
                                if (pendingMessages.get(j).name.equals(ubd.productName)) {
                                    msg = (ParamEntry) pendingMessages.get(j);
                                }
                            }
                            if (msg == null) {
                                availableDevices.remove(i);
                                i--;
                            }
                        }
                    }
                    // Each MEAS device with no attached match refreshes its channels and is
                    // removed and deactivated when lifecycleState is 3, or 2 while mode is 2; i--
                    // offsets the removal.
                    for (int i = 0; i < devices.size(); i++) {
                        Device s = devices.get(i);
                        if (!s.type.equals(DeviceType.MEAS)) {
                            continue;
                        }
                        UsbBulkDevice ds = DividerFactory.findDevice(availableDevices, s.code);
                        if (ds == null) {
                            s.updateChannels();
                            if ((mode == 2 && s.lifecycleState == 2) || s.lifecycleState == 3) {
                                removeDevice(s);
                                i--;
                                s.deactivate();
                            }
                        }
                    }
                    for (UsbBulkDevice s : availableDevices) {
                        Device sensor = null;
                        boolean needActivation = false;
                        String code = null;

                        // When enabled, attached devices are matched by product name against
                        // physical names; otherwise by serial number against codes.
                        if (enabled) {
                            code = s.productName;
                            sensor = findDeviceByPhysName(DeviceType.MEAS, code);
                            if (sensor != null && sensor.code.equals("null")) {
                                sensor.code = sensor.code;
                            }
                        } else {
                            code = s.serialNumber;
                            sensor = findDeviceByCodeAndType(DeviceType.MEAS, code);
                        }
                        if (sensor != null) {
                            // An active sensor is left alone; an inactive one takes the USB device
                            // as its tag and is activated only if connect succeeds, otherwise its
                            // channels are updated.
                            if (!sensor.active) {
                                sensor.refreshChannels();
                                sensor.tag = s;
                                if (((MeasDevice) sensor).connect()) {
                                    needActivation = true;
                                } else {
                                    sensor.updateChannels();
                                }
                            }
                        } else {
                            // An unknown device becomes a new sensor keyed by serial number in
                            // lifecycle state 2; a null result (empty serial or failed config
                            // load) skips it.
                            sensor = createSensor(s.serialNumber, s.productName, s, 2);
                            if (sensor == null) {
                                continue;
                            }
                            needActivation = true;
                        }

                        if (needActivation) {
                            // Refresh starts at the current elapsed seconds in Continuation mode,
                            // and only while the group is measuring (dirty).
                            if (dirty) {
                                sensor.startRefresh(getElapsedSeconds(), MeasureMode.Continuation);
                            }
                            sensor.activate();
                            sensor.checkRefresh();
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends this pass after logging; finally releases the lock in
                    // every case.
                    Logger.logDebugThrowable(e);
                } finally {
                    lock.unlock();
                }
            }
        });
        searchThread.setPriority(Thread.MAX_PRIORITY);
        // The thread name ends with the thread's id.
        searchThread.setName(Clock.newBuilder("SearchMeasThreadId").append(searchThread.getId()).toString());
        searchThread.start();
    }

    // vendor and product ids of the supported devices
    public final int[][] devicePairs = new int[][]{{1155, 22336}, {4292, 60000}};

    /**
     * Returns null when sensorID is null or empty. The sensor is added to devices before its
     * config is loaded; if loading fails, channels are updated and the sensor is removed again in
     * state 2 or 3, so with state 2 a failed load yields null.
     */
    public final MeasDevice createSensor(String sensorID, String sensorName, Object tag, int state) {
        MeasDevice sensor = null;
        if (sensorID != null && !sensorID.isEmpty()) {
            sensor = new MeasDevice(sensorID, sensorName, null);
            sensor.listener = this.listener;
        }
        if (sensor != null) {
            sensor.tag = tag;
        } else {
            return null;
        }
        sensor.lifecycleState = state;
        devices.add(sensor);
        if (!sensor.loadConfig()) {
            sensor.updateChannels();
            if (sensor.lifecycleState == 3 || sensor.lifecycleState == 2) {
                removeDevice(sensor);
                return null;
            }

        }
        return sensor;
    }

    /**
     * Lists attached devices whose vendor and product ids match a devicePairs row and that already
     * have permission; devices without permission are skipped, and none is requested here.
     */
    public final List<UsbBulkDevice> findDevices() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        List<UsbBulkDevice> availableDevices = new ArrayList<UsbBulkDevice>();
        for (UsbDevice device : deviceList.values()) {
            for (int i = 0; i < devicePairs.length; i++) {
                if (devicePairs[i][0] == device.getVendorId() && devicePairs[i][1] == device.getProductId()) {
                    if (!usbManager.hasPermission(device)) {
                        continue;
                    }
                    UsbBulkDevice usbd = null;
                    for (Device sensor : devices) {
                        // Reuses the UsbBulkDevice already tagged on a MEAS sensor for the same
                        // device, so only devices not yet known are opened, at 115200.
                        if (sensor.type == DeviceType.MEAS && sensor.getTag() != null && ((UsbBulkDevice) sensor.getTag()).device.equals(device)) {
                            usbd = (UsbBulkDevice) sensor.getTag();
                            break;
                        }
                    }
                    if (usbd == null) {
                        usbd = new UsbBulkDevice(device, usbManager);
                        usbd.open(115200);
                    }
                    availableDevices.add(usbd);
                }
            }
        }
        return availableDevices;
    }
}
