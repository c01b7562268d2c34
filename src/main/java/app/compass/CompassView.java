package app.compass;

/**
 * Marker for the compass screen. The presenter casts it to CompassFragment.
 */
public interface CompassView {
}
