/*
 * Marker type with no methods; SensorSettingsFragment implements it.
 */
package app.experiment.ui;

public interface SensorSettingsView {
}
