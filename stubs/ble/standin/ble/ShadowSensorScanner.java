package standin.ble;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in, not the app: Robolectric's LE scanner hands a scan the results added to it. This
 * shadow adds the advertisements of the {@link BleSensor}s in range when a scan starts, and, as
 * Android does, only while Bluetooth is on and for an app that holds the location permission.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowSensorScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        Context app = RuntimeEnvironment.getApplication();
        if (((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()
                && app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (BleSensor sensor : BleSensor.IN_RANGE.values()) {
                addScanResult(sensor.advertised);
            }
        }
        super.startScan(filters, settings, callback);
    }
}
