/*
 * Presenter contract for the language list: reports a tapped item's position.
 */
package app.settings;

import app.base.LifecycleCallback;

public interface LanguagePresenter extends LifecycleCallback {


    void selectLanguage(int position);
}
