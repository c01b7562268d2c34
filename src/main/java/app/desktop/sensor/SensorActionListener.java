/*
 * Callbacks that open one sensor's graph, units, interval, frequency, modes, description or
 * calibration screen; three of them also receive a swipe direction.
 */
package app.desktop.sensor;

import app.core.Channel;
import app.touch.SwipeDirection;

public interface SensorActionListener
{
    void showSensorGraph(SwipeDirection direction, Channel sensor);
    void showSensorUnits(SwipeDirection direction, Channel sensor);
    void showSensorInterval(Channel sensor);
    void showSensorFrequency(Channel sensor);
    void showSensorModes(SwipeDirection direction, Channel sensor);
    void showSensorDescription(Channel sensor);
    void showSensorCalibration(Channel sensor);
}
