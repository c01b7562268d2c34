package app.sensor.list;

import java.util.UUID;

/**
 * Callbacks for redrawing the list, mode selection and sensor changes identified by device id.
 */
public interface SensorListListener {
    void refreshSensorList();

    void onModeSelected(SensorListMode mode);

    void onSensorChanged(UUID deviceId);
}
