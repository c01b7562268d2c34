package standin.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in, not the app: Robolectric's BluetoothGatt answers a read at once, inside the phone's
 * call, with the value that the phone already holds, and takes a write without a peripheral behind
 * it. This shadow lets the sensor at the other end of the connection (a {@link BleSensor}) answer a
 * read over its radio, after the call has returned as a peripheral's answer does, and take each
 * value written; everything else is Robolectric's own.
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
        sensor.radio.post(() -> {
            characteristic.setValue(sensor.read(characteristic.getUuid()));
            ShadowSensorGatt.super.readCharacteristic(characteristic);
        });
        return true;
    }

    /** The sensor takes the value first, as a peripheral does before the phone hears the write's response. */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BleSensor sensor = BleSensor.at(gatt.getDevice().getAddress());
        if (sensor != null) {
            sensor.written(characteristic.getUuid(), characteristic.getValue());
        }
        return super.writeCharacteristic(characteristic);
    }
}
