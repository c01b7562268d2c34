/*
 * Details screen view type; it declares no methods to implement.
 */
package app.desktop.sensor;

public interface SensorDetailsView {
}
