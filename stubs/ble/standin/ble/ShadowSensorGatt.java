package standin.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in, not the app: Robolectric's BluetoothGatt answers a read with the value that the phone
 * already holds and takes a write without a peripheral behind it. This shadow lets the sensor at
 * the other end of the connection (a {@link BleSensor}) fill a value before it is read and take
 * each value written; everything else is Robolectric's own.
 */
@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt {
    @RealObject
    BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BleSensor sensor = BleSensor.at(gatt.getDevice().getAddress());
        if (sensor != null) {
            characteristic.setValue(sensor.read(characteristic.getUuid()));
        }
        return super.readCharacteristic(characteristic);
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
