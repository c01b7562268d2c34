/*
 * Empty marker interface with no members; SensorListFragment implements it.
 */
package app.sensor.list;

public interface SensorListTag {
}
