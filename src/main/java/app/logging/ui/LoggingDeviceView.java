/*
 * Adds the device screen's actions to the LifecycleCallback and DeviceListener contracts.
 */
package app.logging.ui;

import app.base.LifecycleCallback;
import app.sync.DeviceListener;

public interface LoggingDeviceView extends LifecycleCallback, DeviceListener {

    void openExperiments();
    void openLoggingSettings();
    void stopUpdates();
    void eraseData();
    void refreshData();

}
