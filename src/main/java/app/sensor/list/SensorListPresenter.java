/*
 * Declares what the sensor list fragment calls on its presenter: scan start, mode changes, pause
 * and resume, refresh, selection and link actions. It also serves as the adapter's listener and as
 * a main-loop listener.
 */
package app.sensor.list;

import app.base.LifecycleCallback;
import app.loop.MainLoop;

import java.util.UUID;

public interface SensorListPresenter extends LifecycleCallback, SensorListAdapter.Listener, MainLoop.TickListener, MainLoop.SlaveListener, MainLoop.StateListener {
    void startBluetoothScan();

    void onModeChanged(SensorListMode oldMode, SensorListMode newMode);

    void resume();

    void pause();

    void refreshSensors();

    void onUnknownSensor();

    @Override
    void onItemClick(UUID uuid);

    void deselectSensor(UUID uuid);

    void onSelectionCleared();

    void onModeApplied();

    void selectLink(UUID id);
}
