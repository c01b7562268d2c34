/*
 * Lifecycle contract for the details screen, plus access to its channel.
 */
package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

public interface SensorDetailsPresenter extends LifecycleCallback {
    Channel getSensor();
}
