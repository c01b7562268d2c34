/*
 * Presenter type for the About screen; it adds nothing to LifecycleCallback.
 */
package app.settings;

import app.base.LifecycleCallback;

public interface SettingsScreen extends LifecycleCallback {
}
