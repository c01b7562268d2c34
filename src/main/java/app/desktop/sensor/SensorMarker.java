/*
 * Declares no members, so implementing it adds no methods.
 */
package app.desktop.sensor;

public interface SensorMarker {
}
