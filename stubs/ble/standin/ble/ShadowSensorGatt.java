package standin.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in, not the app: Robolectric's BluetoothGatt answers a read with the value that the phone
 * already holds and takes a write with no peripheral behind it, both before the call returns.
 * This shadow hands each read and write to the sensor at the other end of the connection (a
 * {@link BleSensor}); as over the air, the answer comes later on the sensor's radio, where
 * Robolectric's own shadow delivers it.
 */
@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt {
    @RealObject
    BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BleSensor sensor = BleSensor.at(gatt.getDevice().getAddress());
        if (sensor == null) {
            return super.readCharacteristic(characteristic);
        }
        sensor.post(() -> {
            characteristic.setValue(sensor.read(characteristic.getUuid()));
            super.readCharacteristic(characteristic);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BleSensor sensor = BleSensor.at(gatt.getDevice().getAddress());
        if (sensor == null) {
            return super.writeCharacteristic(characteristic);
        }
        byte[] value = characteristic.getValue().clone();
        sensor.post(() -> {
            sensor.written(characteristic.getUuid(), value);
            characteristic.setValue(value);
            super.writeCharacteristic(characteristic);
        });
        return true;
    }
}
