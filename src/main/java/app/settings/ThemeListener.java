/*
 * Receives the newly chosen theme after ThemePresenterImpl has stored it.
 */
package app.settings;

import app.device.Theme;

public interface ThemeListener {
    void onThemeChanged(Theme theme);
}
