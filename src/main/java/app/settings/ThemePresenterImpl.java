/*
 * Stores the chosen theme in preferences, highlights its row and notifies the ThemeListener. The
 * constructor sets itself as the ThemeFragment's presenter. themeListener must be set before a
 * different theme is picked.
 */
package app.settings;

import app.device.PreferencesHelper;
import app.device.Theme;

public class ThemePresenterImpl implements ThemePresenter {

    public ThemeView view;
    public ThemeListener themeListener;

    public ThemePresenterImpl(ThemeView view) {
        this.view = view;
        ((ThemeFragment) view).presenter = this;
    }

    @Override
    public void selectTheme(Theme theme) {
        Theme storedTheme = PreferencesHelper.getInstance().getTheme();
        // Picking the stored theme again does nothing, so the listener only hears about real
        // changes.
        if (storedTheme != theme) {
            PreferencesHelper.getInstance().prefs.edit().putInt("ru.rl.rl4.PREFERENCES.THEME", theme.code).apply();

            ((ThemeFragment) view).updateThemeSelection(theme);
            themeListener.onThemeChanged(theme);
        }
    }

    @Override
    public void onReady() {
        ((ThemeFragment) view).updateThemeSelection(PreferencesHelper.getInstance().getTheme());
    }
}
