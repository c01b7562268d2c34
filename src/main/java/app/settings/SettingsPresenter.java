/*
 * Presenter contract: lifecycle callback plus a request to show one settings section.
 */
package app.settings;

import app.base.LifecycleCallback;

public interface SettingsPresenter extends LifecycleCallback {


    void showSection(SettingsSection section);
}
