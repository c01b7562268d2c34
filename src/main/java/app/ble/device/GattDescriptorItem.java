/*
 * Wraps an Android GATT descriptor with a display name held in the inherited NameHolder field.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattDescriptor;

public class GattDescriptorItem extends NameHolder {
    public BluetoothGattDescriptor d;

    public GattDescriptorItem(String name, BluetoothGattDescriptor d) {
        this.name = name;
        this.d = d;
    }
}
