/*
 * Presenter contract for the compass: lifecycle start, main-loop ticks, and stopUpdates to detach.
 */
package app.compass;

import app.base.LifecycleCallback;
import app.loop.MainLoop;

public interface CompassPresenter extends LifecycleCallback, MainLoop.TickListener {
    void stopUpdates();
}
