package app.sensor.list;

import java.util.UUID;

/**
 * Callbacks for Bluetooth readiness, mode selection and sensor changes identified by device id.
 */
public interface SensorListListener {
    void onBluetoothReady();

    void onModeSelected(SensorListMode mode);

    void onSensorChanged(UUID deviceId);
}
