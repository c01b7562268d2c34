/*
 * Lifecycle contract exposing a channel and its graph mode, and accepting a SensorSize.
 */
package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

public interface SensorSettingsContract extends LifecycleCallback {

    Channel getSensor();

    GraphMode getGraphType();

    void setSize(SensorSize size);

}
