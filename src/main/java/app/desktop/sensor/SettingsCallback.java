/*
 * Callbacks for a graph mode being clicked or changed, passing swipe direction, mode and sensor.
 */
package app.desktop.sensor;

import app.core.Channel;
import app.touch.SwipeDirection;

public interface SettingsCallback {

    void onModeClicked(SwipeDirection direction, GraphMode mode, Channel sensor);

    void onModeChanged(SwipeDirection direction, GraphMode mode, Channel sensor);

}
