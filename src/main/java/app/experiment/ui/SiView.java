/*
 * Marker type for the unit list view; presenters cast it to SiFragment to act on it.
 */
package app.experiment.ui;

public interface SiView {
}
