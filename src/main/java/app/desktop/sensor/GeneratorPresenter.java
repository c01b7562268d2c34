/*
 * Lifecycle callbacks plus access to the sensor the generator screen shows.
 */
package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

public interface GeneratorPresenter extends LifecycleCallback
{
    Channel getSensor();
}
