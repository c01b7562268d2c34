/*
 * Presenter for the theme screen; it stores a chosen theme.
 */
package app.settings;

import app.base.LifecycleCallback;
import app.device.Theme;

public interface ThemePresenter extends LifecycleCallback {
    void selectTheme(Theme theme);
}
