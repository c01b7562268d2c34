/*
 * Axis a linked sensor is put on: X, Y1 or Y2.
 */
package app.links;

public enum SensorState {X, Y1, Y2}
