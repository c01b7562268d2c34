package app.gps;

/**
 * Marker for the GPS screen. The presenter casts it to GpsFragment.
 */
public interface GpsView {
}
