/*
 * Empty marker type for the settings screen; SettingsPresenter casts it to SettingsFragment.
 */
package app.table;

public interface SettingsHost {
}
