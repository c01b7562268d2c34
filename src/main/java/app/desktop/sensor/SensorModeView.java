/*
 * Empty marker type; presenters hold it and cast it back to SensorModeFragment.
 */
package app.desktop.sensor;

public interface SensorModeView
{
}
