/*
 * Chooses whether sensor size settings apply to the line or the points.
 */
package app.desktop.sensor;

public enum GraphMode {
    LINE,
    POINTS
}
