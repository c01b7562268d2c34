/*
 * Holds one Bluetooth peripheral with its GATT connection, and the characteristics reached either
 * through named fields or through a lookup by UUID string.
 */
package app.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.Map;

/**
 * The GATT record of one peripheral: its connection and the characteristics found by discovery,
 * indexed by uppercase UUID string.
 */
public class BleDevice {
    public final BluetoothDevice device;
    /**
     * Stays null until a connection is assigned; the same holds for every characteristic field
     * below.
     */
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic char0002;
    public BluetoothGattCharacteristic char0004;
    public BluetoothGattCharacteristic char0011;
    public BluetoothGattCharacteristic char0012;
    public BluetoothGattCharacteristic char0013;
    public BluetoothGattCharacteristic char0014;
    public BluetoothGattCharacteristic char0015;
    public BluetoothGattCharacteristic char0031;
    public BluetoothGattCharacteristic char0032;
    public BluetoothGattCharacteristic char0033;
    public BluetoothGattCharacteristic char0034;
    public BluetoothGattCharacteristic char0035;
    public BluetoothGattCharacteristic char2A27;
    public BluetoothGattCharacteristic char2A28;
    /**
     * Not filled here. The constructor leaves it empty, so lookups return null until entries are
     * added.
     */
    public final Map<String, BluetoothGattCharacteristic> charsByUuid = new HashMap<>();

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * The key must match exactly, because HashMap.get does no case folding. A lowercase UUID, or
     * one never added, gives null.
     */
    public BluetoothGattCharacteristic findCharacteristic(String uuid) {
        return charsByUuid.get(uuid);
    }
}
