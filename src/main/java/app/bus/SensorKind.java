package app.bus;

/**
 * Sensor kind.
 */
public enum SensorKind {
    DEFAULT,
    COMPASS
}
