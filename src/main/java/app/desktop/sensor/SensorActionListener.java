package app.desktop.sensor;

import app.core.Channel;
import app.touch.SwipeDirection;

/**
 * Actions on one sensor; the swipe-driven ones also get the direction.
 */
public interface SensorActionListener
{
    void showSensorGraph(SwipeDirection direction, Channel sensor);
    void showSensorUnits(SwipeDirection direction, Channel sensor);
    void onRemove(Channel sensor);
    void onAdd(Channel sensor);
    void onEdit(SwipeDirection direction, Channel sensor);
    void onSelect(Channel sensor);
    void onRefresh(Channel sensor);
}
