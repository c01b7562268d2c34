/*
 * Lifecycle callbacks, the sensor, its GraphMode settings and a position setter.
 */
package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

public interface SensorSettingsPresenter extends LifecycleCallback
{
    Channel getSensor();
    GraphMode getSettings();

    void setPosition(int position);
}
