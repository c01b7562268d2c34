/*
 * Combines the lifecycle and tick callbacks with a stop method that ends tick updates.
 */
package app.gps;

import app.base.LifecycleCallback;
import app.loop.MainLoop;

public interface GpsPresenter extends LifecycleCallback, MainLoop.TickListener {
    void stop();
}
