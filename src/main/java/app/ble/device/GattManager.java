/*
 * Handles Bluetooth LE scanning and GATT traffic for a BleManager host. The scan callbacks give
 * each newly seen named device a random UUID key in devices and report it to the host.
 * gattCallback turns connection, service discovery, notification and read events into updates on
 * the BleDevice2 that the host finds under that same key. GATT reads and writes go one at a time
 * through the pending queue: queueWrite and queueDescriptor append items and call runNext only
 * while state is 1, and each successful read, write or descriptor-write callback calls runNext to
 * issue the next item. The state field is shared with the host, which mostly learns of changes
 * through updateBleReady.
 */
package app.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import app.context.ContextHolder;
import app.core.Device;
import app.bus.DeviceType;
import app.log.Logger;
import app.util.NumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every use of host in this class casts it to BleManager, so the listener passed to the
 * constructor must be a BleManager or the first cast throws.
 */
@SuppressWarnings("ALL")
public class GattManager implements BleCallback {
    /**
     * Set by the constructor from the system BluetoothManager; it stays null when the service or
     * the adapter is missing, and in that case state is left at 2.
     */
    public BluetoothAdapter adapter;
    /**
     * Receives state changes through updateBleReady, plus device lookups and device events; always
     * used through a BleManager cast.
     */
    public BleStateListener host;
    /**
     * Queue of GATT operations that have not been issued yet. runNext removes from index 0, and
     * queueWrite with first set inserts at index 0. Each entry carries the device key in name, so
     * a disconnect can purge only that device's entries.
     */
    public final ArrayList<NameHolder> pending = new ArrayList<>();
    /**
     * Maps the random UUID key assigned at scan time to the BleDevice holding the BluetoothDevice
     * and its GATT handle. The same key is the name the host resolves with findDeviceByName.
     * Entries are removed on disconnect.
     */
    public final Map<String, BleDevice> devices = new HashMap<>();
    /**
     * Holds either a ScanCallback (API 23 and up) or a BluetoothAdapter.LeScanCallback. The two
     * types are unrelated, so the field is an Object and stopScan picks the matching stop call
     * with instanceof.
     */
    public Object scanCallback = null;
    // 1 = idle, 2 = bluetooth unavailable, 4 = GATT operation running, 7 = scanning
    public int state = 2;

    // GATT event callback
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Only a successful descriptor write advances the queue. On failure state stays 4, so
        // later queue calls just append, and nothing more is issued until some other success
        // callback calls runNext.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.logError("status = %d", status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                runNext();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.logError("status = %d", status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.logError("connected");
                findDeviceKey(GattManager.this, gatt.getDevice());
                // Service discovery starts as soon as the link is up. Its result arrives in
                // onServicesDiscovered, which resolves the characteristics and queues the first
                // reads and descriptor writes.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.logError("disconnected");
                // Releases the GATT client for this link. The devices entry is still present at
                // this point, so the key lookup on the next line still succeeds.
                gatt.close();
                // findDeviceKey returns an empty string rather than null for a device that is not
                // in devices, so an unknown device takes the branch that clears the whole queue.
                String key = findDeviceKey(GattManager.this, gatt.getDevice());
                // drop the pending operations of this device, or all of them when the device is unknown
                if (key != null && !key.isEmpty()) {
                    // i only advances when nothing was removed, because remove shifts the
                    // following entry into slot i. Example: keys [A, B, A] with key A remove index
                    // 0, keep B at index 0, then remove the A now at index 1, leaving [B].
                    int i = 0;
                    while (i < pending.size()) {
                        if (pending.get(i).name.equals(key)) {
                            pending.remove(i);
                            continue;
                        }
                        i++;
                    }
                } else {
                    pending.clear();
                }
                BleManager manager = (BleManager) host;
                BleDevice2 device;
                // The host looks the device up by the same key that devices uses; when the host
                // does not know the key, it is only asked to refresh its ready state.
                if ((device = manager.findDeviceByName(key)) != null) {
                    // The device is set to state 1 and its channels are refreshed before the
                    // removal check, so even a device that is then removed has passed through
                    // state 1.
                    device.setState(1);
                    device.updateChannels();
                    // The device leaves the host list when it is in lifecycleState 3, or when it
                    // is in lifecycleState 2 while the host mode is 2; it then ends in state 6.
                    if ((manager.mode == 2
                            && device.lifecycleState == 2)
                            || (device.lifecycleState == 3)) {
                        manager.removeDevice(device);
                        device.setState(6);
                    }
                    // The stop event reaches the listener only while the host is forwarding and
                    // not marked dirty.
                    if (!manager.dirty && manager.forwarding) {
                        manager.listener.onDeviceStopped(device, null);
                    }
                } else {
                    manager.updateBleReady();
                }
                // Removed only after the key has served the queue purge and the host lookup. Any
                // later callback for this BluetoothDevice resolves to the empty key.
                devices.remove(key);
                // A running-operation state drops back to idle only when no host device is still
                // busy, meaning no BLE device in state 4 and no device in state 3. For example, a
                // single remaining device in state 3 keeps state at 4.
                if (state == 4) {
                    boolean can_complete = true;
                    for (Device xdevice : manager.devices) {
                        if ((xdevice.type == DeviceType.BLE && ((BleDevice2) xdevice).state == 4)
                                || ((BleDevice2) xdevice).state == 3) {
                            can_complete = false;
                            break;
                        }
                    }
                    if (can_complete) {
                        state = 1;
                        manager.updateBleReady();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.logError("status = %d", status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // State is set to idle before anything is queued. The first queueWrite below
                // therefore starts runNext at once, and that call sets state to 4, so every later
                // queue call in this method only appends.
                state = 1;
                ((BleManager) host).updateBleReady();
                String key = findDeviceKey(GattManager.this, gatt.getDevice());
                BleDevice device = devices.get(key);
                if (device != null) {
                    BluetoothGatt xgatt = device.gatt;
                    if (xgatt != null) {
                        BluetoothGattService service;
                        // Each service is optional. When a service is missing its characteristic
                        // fields are left as they were, and null fields are skipped when
                        // charsByUuid is filled.
                        if ((service = xgatt.getService(UUID.fromString("BA9B0001-F83F-4083-9B8D-F5A41A959C4F"))) != null) {
                            device.char0002 = service.getCharacteristic(UUID.fromString("BA9B0002-F83F-4083-9B8D-F5A41A959C4F"));
                        }
                        if ((service = xgatt.getService(UUID.fromString("BA9B0003-F83F-4083-9B8D-F5A41A959C4F"))) != null) {
                            device.char0004 = service.getCharacteristic(UUID.fromString("BA9B0004-F83F-4083-9B8D-F5A41A959C4F"));
                        }
                        if ((service = xgatt.getService(UUID.fromString("BA9B0010-F83F-4083-9B8D-F5A41A959C4F"))) != null) {
                            device.char0011 = service.getCharacteristic(UUID.fromString("BA9B0011-F83F-4083-9B8D-F5A41A959C4F"));
                            device.char0012 = service.getCharacteristic(UUID.fromString("BA9B0012-F83F-4083-9B8D-F5A41A959C4F"));
                            device.char0013 = service.getCharacteristic(UUID.fromString("BA9B0013-F83F-4083-9B8D-F5A41A959C4F"));
                            device.char0014 = service.getCharacteristic(UUID.fromString("BA9B0014-F83F-4083-9B8D-F5A41A959C4F"));
                            device.char0015 = service.getCharacteristic(UUID.fromString("BA9B0015-F83F-4083-9B8D-F5A41A959C4F"));
                        }
                        // Records whether the 0030 service is present, because notifications on
                        // 0032 and 0031 are only set up in that case.
                        boolean dataIO = false;
                        if ((service = xgatt.getService(UUID.fromString("BA9B0030-F83F-4083-9B8D-F5A41A959C4F"))) != null) {
                            device.char0034 = service.getCharacteristic(UUID.fromString("BA9B0034-F83F-4083-9B8D-F5A41A959C4F"));
                            device.char0032 = service.getCharacteristic(UUID.fromString("BA9B0032-F83F-4083-9B8D-F5A41A959C4F"));
                            device.char0031 = service.getCharacteristic(UUID.fromString("BA9B0031-F83F-4083-9B8D-F5A41A959C4F"));
                            device.char0035 = service.getCharacteristic(UUID.fromString("BA9B0035-F83F-4083-9B8D-F5A41A959C4F"));
                            device.char0033 = service.getCharacteristic(UUID.fromString("BA9B0033-F83F-4083-9B8D-F5A41A959C4F"));
                            dataIO = true;
                        }
                        // Standard Device Information service. Its 2A27 and 2A28 values are read
                        // through the queue below, and onCharacteristicRead stores them as
                        // hwVersion and firmwareVersion.
                        if ((service = xgatt.getService(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"))) != null) {
                            device.char2A27 = service.getCharacteristic(UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB"));
                            device.char2A28 = service.getCharacteristic(UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB"));
                        }
                        // The collected characteristics are indexed in charsByUuid. Null slots are
                        // skipped, and a characteristic listed twice just overwrites its own
                        // entry.
                        BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[]{
                                device.char0002,
                                device.char0004,
                                device.char0011,
                                device.char0012,
                                device.char0014,
                                device.char0013,
                                device.char0014,
                                device.char0015,
                                device.char2A27,
                                device.char2A28,
                                device.char0031,
                                null,
                                device.char0032,
                                device.char0033,
                                device.char0034,
                                device.char0035
                        };
                        for (int i = 0; i < chars.length; i++) {
                            if (chars[i] != null) {
                                // Keys are upper-case UUID strings, the form that
                                // enableNotification callers pass and that runNext produces before
                                // findCharacteristic.
                                device.charsByUuid.put(chars[i].getUuid().toString().toUpperCase(), chars[i]);
                            }
                        }
                        // A null data argument makes runNext issue a read. Queue order fixes
                        // response order: the two info reads, the descriptor writes, then the 0014
                        // and 0015 reads.
                        queueWrite(key, "00002A27-0000-1000-8000-00805F9B34FB", null, false);
                        queueWrite(key, "00002A28-0000-1000-8000-00805F9B34FB", null, false);
                        // Writing ENABLE_NOTIFICATION_VALUE to the standard 2902 client
                        // characteristic configuration descriptor asks the peripheral to notify.
                        // The value is stored on the descriptor now, but the write only happens
                        // when runNext reaches this item.
                        BluetoothGattDescriptor descr = device.char0011.
                                getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        queueDescriptor(key, descr);
                        descr = device.char0012.
                                getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        queueDescriptor(key, descr);
                        // setCharacteristicNotification is a local registration that routes 0012
                        // notifications to onCharacteristicChanged. It takes effect immediately
                        // instead of going through the queue.
                        enableNotification(key, "BA9B0012-F83F-4083-9B8D-F5A41A959C4F");
                        if (dataIO) {
                            descr = device.char0032.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            queueDescriptor(key, descr);
                            descr = device.char0031.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            queueDescriptor(key, descr);
                            enableNotification(key, "BA9B0032-F83F-4083-9B8D-F5A41A959C4F");
                        }
                        // These reads come back in onCharacteristicRead, where 0014 is passed to
                        // addChannels and 0015 to applyConfig.
                        queueWrite(key, "BA9B0014-F83F-4083-9B8D-F5A41A959C4F", null, false);
                        queueWrite(key, "BA9B0015-F83F-4083-9B8D-F5A41A959C4F", null, false);
                    }
                }
                // The host-side command queue for this device is cleared whenever discovery
                // succeeds, whether or not a GATT entry was found above.
                BleDevice2 measured = ((BleManager) host).findDeviceByName(key);
                if (measured != null) {
                    measured.commandQueue.clear();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is dispatched by its upper-cased UUID. All handling sits inside
            // one try block, so an exception from a short packet is logged instead of leaving the
            // callback.
            String name = findDeviceKey(GattManager.this, gatt.getDevice());
            String uuid = characteristic.getUuid().toString().toUpperCase();
            byte[] value = characteristic.getValue();
            BleDevice2 device = ((BleManager) host).findDeviceByName(name);
            BleChannel channel;
            if (device != null) {
                try {
                    // 0002 carries a status byte that is shown as its unsigned decimal value; for
                    // example byte -1 becomes "255". The listener is notified only when that text
                    // changes.
                    if (uuid.equals("BA9B0002-F83F-4083-9B8D-F5A41A959C4F")) {
                        String s = String.valueOf(value[0] & 0xff);
                        if (!device.statusText.equals(s)) {
                            device.setStatusText(s);
                            device.listener.onDeviceAdded(device, null);
                        }
                    }
                    // For 0012 the first byte selects the response branch, and several branches
                    // then switch on the second byte.
                    if (uuid.equals("BA9B0012-F83F-4083-9B8D-F5A41A959C4F")) {
                        if (value == null || value.length == 0) {
                            return;
                        }
                        // A second byte of -35 advances dataOffset by 18. Once the offset reaches
                        // the buffer length, a six-byte frame is written, state becomes 2 and the
                        // offset is clamped to the length. For example, a 40-byte buffer steps 18,
                        // 36, 54 and is then clamped to 40.
                        if (value[0] == -114) {
                            if (value[1] == -35) {
                                if ((device.dataOffset += 18) >= device.dataBuffer.length) {
                                    device.writeCharacteristic("BA9B0012-F83F-4083-9B8D-F5A41A959C4F",
                                            new byte[]{
                                                    15,
                                                    -35,
                                                    'G', 'O', 'R', 'P'
                                            });
                                    device.state = 2;
                                    device.dataOffset = device.dataBuffer.length;
                                }
                            } else if (value[1] != -1) {
                                // A second byte of -4 restarts at offset 0 and sets startTime to
                                // Long.MAX_VALUE, the marker that makes the next 0011 packet
                                // restart its timing.
                                if (value[1] == -4) {
                                    device.startTime = Long.MAX_VALUE;
                                    device.dataOffset = 0;
                                } else {
                                    Logger.logDebug("unrecognized error");
                                }
                            }
                            // sendNextChunk is called for any non-negative offset, which includes
                            // the clamped end offset after the final frame.
                            if (device.dataOffset >= 0) {
                                device.sendNextChunk();
                            }
                        } else if (value[0] == -111) {
                            if (value[1] == -35) {
                                if ((device.dataOffset += 18) >= device.dataBuffer.length) {
                                    device.state = 2;
                                    return;
                                }
                            } else if (value[1] == -1) {
                                Logger.logError("No power");
                            } else if (value[1] == -4) {
                                device.startTime = Long.MAX_VALUE;
                                device.dataOffset = 0;
                            } else {
                                Logger.logDebug("unrecognized error");
                            }
                            if (device.dataOffset >= 0) {
                                device.sendNextChunk();
                            }
                        } else if (value[0] == -113) {
                            Logger.logDebug("Can not start firmware update");
                        } else if (value[0] == -127) {
                            // The follow-up runs only when checkResponse accepts the packet; with
                            // pendingRefresh set, a read of 0011 is then requested.
                            if (device.checkResponse(value, 2, value.length)) {
                                if (device.pendingRefresh) {
                                    device.readCharacteristic("BA9B0011-F83F-4083-9B8D-F5A41A959C4F");
                                }
                            }
                        } else if (value[0] == -125) {
                            if (device.checkResponse(value, 2, value.length)) {
                                if (value[1] == -1) {
                                    device.listener.onDeviceAdded(device, null);
                                }
                            }
                        } else if (value[0] == -118) {
                            if (device.checkResponse(value, 1, 2)) {
                                // The second byte packs the channel index in its high nibble and
                                // the calibration slot in its low nibble; for example 0x23 selects
                                // channel 2, slot 3. Four 4-byte floats from offset 2 fill
                                // data[0..3].
                                int handle = (value[1] & 0xf0) >> 4;
                                int ix = value[1] & 0xf;
                                double[] data = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
                                channel = (BleChannel) device.findChannelByIndex(handle);
                                if (channel != null) {
                                    byte[] v = new byte[4];
                                    for (int i = 0; i < 4; i++) {
                                        System.arraycopy(value, 2 + 4 * i, v, 0, 4);
                                        data[i] = NumberUtil.bytesToFloat(v);
                                    }
                                    channel.setCalibData(ix, data);
                                }
                            }
                        } else if (value[0] == -117) {
                            if (device.checkResponse(value, 1, 2)) {
                                int handle = (value[1] & 0xf0) >> 4;
                                int ix = value[1] & 0xf;
                                double[] data = {Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                                        Double.NaN, Double.NaN, Double.NaN, Double.NaN};
                                channel = (BleChannel) device.findChannelByIndex(handle);
                                if (channel != null) {
                                    byte[] v = new byte[4];
                                    // The same payload offsets fill data[4..7] and leave the first
                                    // four values NaN, so this response supplies the upper half of
                                    // the eight calibration values.
                                    for (int i = 4; i < 8; i++) {
                                        System.arraycopy(value, 2 + 4 * (i - 4), v, 0, 4);
                                        data[i] = NumberUtil.bytesToFloat(v);
                                    }
                                    channel.setCalibData(ix, data);
                                }
                            }
                        } else if (value[0] == -116
                                || value[0] == -115) {
                            // checkResponse is called for its effect only; state returns to 2 once
                            // the device's command queue is empty.
                            device.checkResponse(value, 1, value.length);
                            if (device.commandQueue.size() == 0) {
                                device.state = 2;
                            }
                        } else if (value[0] == -110) {
                            device.checkResponse(value, 1, value.length);
                        } else if (value[0] == 19) {
                            // Bytes from index 2 map in order to channel indexes 0, 1 and so on,
                            // and 0xFF means no message for that channel. For example {19, x,
                            // 0xFF, 5} updates only channel 1.
                            for (int i = 2; i < value.length; i++) {
                                if (value[i] != (byte) 0xff) {
                                    channel = (BleChannel) device.findChannelByIndex(i - 2);
                                    if (channel != null) {
                                        channel.statusMessage = channel.getMessageText(value[i]);
                                    }
                                }
                            }
                        }
                        // While the device is in state 3, a reset is sent as soon as its command
                        // queue drains. This is checked after every 0012 packet that does not
                        // return early.
                        if (device.state == 3) {
                            if (device.commandQueue.size() == 0) {
                                device.sendReset();
                            }
                        }
                    }
                    if (uuid.equals("BA9B0032-F83F-4083-9B8D-F5A41A959C4F")) {
                        // On 0032 the first byte picks the dataSet handleResponse code and payload
                        // start. An unrecognized first byte removes the head command with
                        // dequeueCommand.
                        if (value[0] == -115) {
                            if (device.checkResponse(value, 1, 2)) {
                                device.dataSet.handleResponse(4, value, 1, null);
                            }
                        } else if (value[0] == -126) {
                            if (device.checkResponse(value, 1, 2)) {
                                device.dataSet.handleResponse(3, value, 1, device.getFirmwareMajor());
                            }
                        } else if (value[0] == -128) {
                            if (device.checkResponse(value, 1, 2)) {
                                device.dataSet.handleResponse(2, value, 2, null);
                            }
                        } else if (value[0] == -127
                                || value[0] == -114
                                || value[0] == -118) {
                            device.checkResponse(value, 1, value.length);
                        } else if (value[0] == -117) {
                            if (device.checkResponse(value, 1, value.length)) {
                                device.dataSet.handleResponse(5, value, 2, null);
                            }
                        } else if (value[0] == -120
                                || value[0] == -121) {
                            device.checkResponse(value, 1, 1);
                        } else if (value[0] == -113) {
                            if (device.checkResponse(value, 1, 1)) {
                                device.dataSet.handleResponse(6, value, 2, null);
                            }
                        } else {
                            Logger.logDebug("Unrecognized error");
                            device.dequeueCommand();
                        }
                        if (device.state == 3) {
                            if (device.commandQueue.size() == 0) {
                                device.sendReset();
                            }
                        }
                    }
                    // measurement packet: counter byte followed by the packed samples of the selected channels
                    if (uuid.equals("BA9B0011-F83F-4083-9B8D-F5A41A959C4F")) {
                        // Measurement packets are ignored unless pendingRefresh is set.
                        if (!device.pendingRefresh) {
                            return;
                        }
                        // A startTime of Long.MAX_VALUE means timing was reset, so this packet
                        // starts the clock and the packet count from zero.
                        if (device.startTime == Long.MAX_VALUE) {
                            device.startTime = new Date().getTime();
                            device.packetCount = 0;
                        } else {
                            device.packetCount++;
                        }
                        device.lastUpdateTime = new Date().getTime();
                        // 12 bit samples are packed two into three bytes
                        boolean aligned = true;
                        // Byte 0 is the packet counter, so the sample data starts at offset 1.
                        int offset = 1;
                        for (int i = 0; i < device.selectedChannels.size(); i++) {
                            channel = (BleChannel) device.selectedChannels.get(i);
                            byte[] data = new byte[2];
                            int bits = channel.resolutionBits;
                            // Two 12-bit samples share three bytes. For bytes AB CD EF, the
                            // aligned step gives data {AB, 0D} and moves offset to CD. The
                            // unaligned step gives data {FC, 0E} from the high nibble of CD and
                            // both nibbles of EF, then moves past EF. A resolution other than 12,
                            // 16 or 24 leaves two zero bytes and does not move the offset.
                            if (bits == 12) {
                                if (aligned) {
                                    data[0] = value[offset];
                                    offset++;
                                    data[1] = (byte) (value[offset] & 0x0f);
                                } else {
                                    int low = (value[offset] & 0xf0) >> 4;
                                    int next = offset + 1;
                                    data[0] = (byte) (low | (value[next] & 0x0f) << 4);
                                    data[1] = (byte) ((value[next] & 0xf0) >> 4);
                                    offset += 2;
                                }
                                aligned = !aligned;
                            } else if (bits == 16) {
                                System.arraycopy(value, offset, data, 0, 2);
                                offset += 2;
                            } else if (bits == 24) {
                                data = new byte[3];
                                System.arraycopy(value, offset, data, 0, 3);
                                offset += 3;
                            }
                            int lastIndex = channel.lastSample;
                            int packet_count;
                            int counter = value[0] & 0xff;
                            if (lastIndex == -1) {
                                channel.lastSample = counter;
                                packet_count = 1;
                            } else if (lastIndex == counter) {
                                if (i == 0) {
                                    return;
                                }
                                packet_count = 1;
                            } else if (lastIndex + 1 != counter
                                    && (counter != 0 || lastIndex != 255)) {
                                // packets were lost: count the missed samples of this channel
                                int missed = (counter > lastIndex ? counter - lastIndex
                                        : counter + (256 - lastIndex)) - 1;
                                int divider_ratio;
                                // Only the first entry of a run of identical adjacent channels
                                // computes the ratio, which equals the run length. For example,
                                // [A, A, B] with 2 missed gives A a ratio of 2 and a packet_count
                                // of 5, and gives B a packet_count of 3.
                                if (i <= 0 || device.selectedChannels.get(i - 1) !=
                                        device.selectedChannels.get(i)) {
                                    int j = i + 1;
                                    while (j < device.selectedChannels.size()
                                            && device.selectedChannels.get(j) == device.selectedChannels.get(i)) {
                                        j++;
                                    }
                                    divider_ratio = j - i;
                                } else {
                                    divider_ratio = 0;
                                }
                                packet_count = missed * divider_ratio + 1;
                                // The missed samples are added to pendingCount, and receive is
                                // told how many samples precede this one.
                                channel.pendingCount = channel.pendingCount + packet_count - 1;
                            } else {
                                packet_count = 1;
                            }
                            channel.lastSample = counter;
                            channel.receive(data, packet_count - 1);
                        }
                        // Runs once per packet, after every selected channel has received its
                        // sample.
                        device.flushPending();
                    }
                    // 0031 carries raw data that goes straight to the device's dataSet.
                    if (uuid.equals("BA9B0031-F83F-4083-9B8D-F5A41A959C4F")) {
                        device.dataSet.handleData(value);
                    }
                } catch (Exception e) {
                    Logger.logDebugThrowable(e);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful write advances the queue. After a failure the queue waits, as in
            // onDescriptorWrite.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.logError("characteristic write successful");
                runNext();
            } else {
                Logger.logDebug("characteristic write error");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The UUID is mapped to a local code and the code is then handled. runNext is still
            // called after a successful read when the device is unknown or a handler throws, so
            // the queue keeps moving. 0012 maps to 3, which has no case, so reading it only
            // advances the queue.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.logError("characteristic read successful");
                String name = findDeviceKey(GattManager.this, gatt.getDevice());
                String uuid = characteristic.getUuid().toString().toUpperCase();
                byte[] value = characteristic.getValue();
                BleDevice2 device = ((BleManager) host).findDeviceByName(name);
                if (device != null) {
                    try {
                        String c = uuid.toUpperCase();
                        int service = -1;
                        switch (c) {
                            case "BA9B0002-F83F-4083-9B8D-F5A41A959C4F":
                                service = 2;
                                break;
                            case "BA9B0012-F83F-4083-9B8D-F5A41A959C4F":
                                service = 3;
                                break;
                            case "BA9B0013-F83F-4083-9B8D-F5A41A959C4F":
                                service = 4;
                                break;
                            case "BA9B0033-F83F-4083-9B8D-F5A41A959C4F":
                                service = 7;
                                break;
                            case "BA9B0014-F83F-4083-9B8D-F5A41A959C4F":
                                service = 5;
                                break;
                            case "00002A27-0000-1000-8000-00805F9B34FB":
                                service = 0;
                                break;
                            case "BA9B0015-F83F-4083-9B8D-F5A41A959C4F":
                                service = 6;
                                break;
                            case "00002A28-0000-1000-8000-00805F9B34FB":
                                service = 1;
                                break;
                        }
                        switch (service) {
                            case 0:
                                // The bytes are decoded with the platform default charset.
                                device.hwVersion = new String(value);
                                break;
                            case 1:
                                device.firmwareVersion = new String(value);
                                device.findFirmwareFile();
                                break;
                            case 2:
                                String s = String.valueOf(value[0] & 0xff);
                                device.setStatusText(s);
                                device.listener.onDeviceAdded(device, null);
                                break;
                            case 4:
                                // The interval is a 16-bit value from offset 0, divided by 1000;
                                // for example 500 becomes 0.5. The refresh check, virtual
                                // channels, extra data, activation and state 2 follow in that
                                // order.
                                device.interval = NumberUtil.
                                        readShort(value, 0, true) / 1000.0;
                                device.checkRefresh();
                                device.addVirtualChannels();
                                device.linkExtraData();
                                device.activate();
                                device.setState(2);
                                break;
                            case 5:
                                device.addChannels(value);
                                break;
                            case 6:
                                device.applyConfig(value);
                                break;
                            case 7:
                                device.dataSet.handleResponse(7, value, 0, null);
                                break;
                        }
                    } catch (Exception ex) {
                        Logger.logDebugThrowable(ex);
                    }
                }
                runNext();
            } else {
                Logger.logDebug("characteristic read error");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI is only logged; nothing else uses it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.logError("rssi = %d", rssi);
            }
        }

    };

    // return the key under which the given bluetooth device is stored
    public static String findDeviceKey(GattManager manager , BluetoothDevice device) {
        for (Map.Entry<String, BleDevice> entry : manager.devices.entrySet()) {
            if (entry.getValue().device.equals(device)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The host is told of the initial state before the scan callback is built. Without a
     * BluetoothManager the constructor returns early, leaving adapter and scanCallback null.
     */
    public GattManager(BleStateListener host) {
        this.host = host;
        BluetoothManager manager = (BluetoothManager) ContextHolder.getInstance().
                application.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            Logger.logDebug("Device is not supported");
            state = 2;
            ((BleManager) this.host).updateBleReady();
            return;
        }
        adapter = manager.getAdapter();
        if (adapter == null) {
            state = 2;
        } else {
            state = 1;
        }
        ((BleManager) this.host).updateBleReady();
        //fill scan callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = result.getDevice();
                    String name = device.getName();
                    // Nameless devices are skipped. A key is created only the first time a device
                    // address is seen, so repeated advertisements add nothing. The host receives
                    // the name, the key and the RSSI as text.
                    if (name == null || name.length() <= 0) name = "Unknown";
                    if (!name.equals("Unknown") && findDeviceKey(GattManager.this, device).isEmpty()) {
                        String key = UUID.randomUUID().toString();
                        devices.put(key, new BleDevice(device));
                        ((BleManager) GattManager.this.host).addRlDevice(
                                name,
                                key,
                                String.valueOf(result.getRssi()));
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results and scan failures are passed to the base class only and
                    // otherwise ignored.
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        } else {
            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String name = device.getName();
                    if (name == null || name.length() <= 0) name = "Unknown";
                    if (!name.equals("Unknown") && findDeviceKey(GattManager.this, device).isEmpty()) {
                        String key = UUID.randomUUID().toString();
                        devices.put(key, new BleDevice(device));
                        ((BleManager) GattManager.this.host).addRlDevice(
                                name,
                                key,
                                String.valueOf(rssi));
                    }
                }
            };
        }
    }

    // stop a running LE scan
    public final void stopScan() {
        // The scan is stopped only when state is 7. In every case the host's suspended flag is
        // cleared and the host is notified.
        if (state == 7) {
            if (scanCallback instanceof ScanCallback) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan((ScanCallback) scanCallback);
                }
            } else {
                adapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
            }
            state = 1;
            ((BleManager) host).updateBleReady();
        }
        BleManager manager = (BleManager) host;
        manager.suspended = false;
        manager.updateBleReady();
    }

    // enable notification on the given address with a uuid
    public void enableNotification(String key, String uuid) {
        // The uuid must be in the upper-case form used as the charsByUuid key. A missing device,
        // GATT handle or characteristic is silently ignored.
        BleDevice device = devices.get(key);
        if (device != null) {
            BluetoothGatt xgatt = device.gatt;
            if (xgatt != null) {
                BluetoothGattCharacteristic characteristic = device.
                        charsByUuid.get(uuid);
                if (characteristic != null) {
                    xgatt.setCharacteristicNotification(characteristic, true);
                }
            }
        }
    }

    // run the next pending item
    public final void runNext() {
        // Issues at most one operation per call. An item whose device or GATT handle is gone is
        // discarded, and nothing more is started in this call.
        if (pending.size() > 0) {
            NameHolder item = pending.get(0);
            pending.remove(0);
            if (item instanceof CharacteristicValue) {
                CharacteristicValue ch = (CharacteristicValue) item;
                BleDevice device = devices.get(ch.name);
                if (device != null) {
                    BluetoothGatt gatt = device.gatt;
                    if (gatt != null) {
                        BluetoothGattCharacteristic chr = device.findCharacteristic(ch.uuid.toUpperCase());
                        byte[] value = ch.value;
                        try {
                            // State is set to 4 before the call, so any queue call arriving before
                            // the result callback only appends. Android's BluetoothGatt handles
                            // one outstanding operation at a time.
                            state = 4;
                            ((BleManager) host).updateBleReady();
                            // A null value marks a read request; otherwise the value is set on the
                            // characteristic and written.
                            if (value == null) {
                                gatt.readCharacteristic(chr);
                            } else {
                                chr.setValue(value);
                                gatt.writeCharacteristic(chr);
                            }
                        } catch (Exception ex) {
                            Logger.logDebugThrowable(ex);
                        }
                    }
                }
            } else if (item instanceof GattDescriptorItem) {
                GattDescriptorItem ch = (GattDescriptorItem) item;
                BleDevice device = devices.get(ch.name);
                if (device != null) {
                    BluetoothGatt gatt = device.gatt;
                    if (gatt != null) {
                        BluetoothGattDescriptor chr = ch.d;
                        try {
                            state = 4;
                            gatt.writeDescriptor(chr);
                        } catch (Exception ex) {
                            Logger.logDebugThrowable(ex);
                        }
                    }
                }
            }
        } else {
            // An empty queue returns the manager to idle, which lets the next queue call start
            // runNext directly.
            state = 1;
            ((BleManager) host).updateBleReady();
            ((BleManager) host).updateBleReady();
        }
    }

    // queue a characteristic read (data == null) or write, optionally at the front of the queue
    public void queueWrite(String key, String uuid, byte[] data, boolean first) {
        // With first set, the operation goes ahead of everything already waiting, but an operation
        // that is already running is not interrupted.
        if (first) {
            pending.add(0, new CharacteristicValue(key, uuid, data));
        } else {
            pending.add(new CharacteristicValue(key, uuid, data));
        }
        // An operation starts here only when idle. Otherwise it waits until the callback of the
        // running operation calls runNext.
        if (state == 1) {
            runNext();
        }
    }

    // queue a descriptor write
    public void queueDescriptor(String key, BluetoothGattDescriptor descriptor) {
        // Always appended at the end; the descriptor must already hold the value to write.
        pending.add(new GattDescriptorItem(key, descriptor));
        if (state == 1) {
            runNext();
        }
    }
    
}
