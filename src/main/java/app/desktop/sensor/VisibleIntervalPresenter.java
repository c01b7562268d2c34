/*
 * Contract for the visible-interval screen, taking preset numeric intervals and raw typed text
 * separately.
 */
package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

public interface VisibleIntervalPresenter extends LifecycleCallback {

    void refresh();

    Channel getSensor();

    void onIntervalChanged(double interval);

    void onIntervalEntered(String rawInterval);

}
