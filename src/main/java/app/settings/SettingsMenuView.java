/*
 * Empty marker type; the presenter casts it to SettingsMenuFragment.
 */
package app.settings;

public interface SettingsMenuView {
}
