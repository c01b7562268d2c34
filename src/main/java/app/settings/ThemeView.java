package app.settings;

/**
 * Declares no methods; ThemeFragment implements it and its presenter casts it back to ThemeFragment.
 */
public interface ThemeView {
}
