/*
 * View contract for the graph settings screen; it declares no methods.
 */
package app.desktop.sensor;

public interface SensorGraphView {



}
