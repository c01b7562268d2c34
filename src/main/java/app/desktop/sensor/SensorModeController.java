package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

/**
 * Listener for all events from sensor's mode settings (on desktop).
 * Used by {@link SensorModeFragment}
 */
public interface SensorModeController extends LifecycleCallback
{
    void openModeSettings();

    void onModeSelected(int position);

    /**
     * Takes an SI unit row index; onModeSelected takes a mode row index.
     */
    void onModeIndexSelected(int index);

    Channel getSensor();
}
