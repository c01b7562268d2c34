package app.settings;

/**
 * Declares no methods; GeneralSettingsFragment implements it and its presenter casts it back to GeneralSettingsFragment.
 */
public interface Link {
}
