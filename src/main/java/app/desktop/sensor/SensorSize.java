/*
 * Four size steps, declared in order from SMALL to EXTRA_LARGE.
 */
package app.desktop.sensor;

public enum SensorSize {
    SMALL,
    MEDIUM,
    LARGE,
    EXTRA_LARGE
}
