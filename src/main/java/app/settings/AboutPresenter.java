/*
 * Fills the About screen from the shared SettingsManager instance. The constructor links itself
 * into the fragment's presenter field, so the view passed in must be an AboutFragment. onReady
 * sets the fixed current-version text, then picks the update texts or the no-update texts based on
 * settings.enabled.
 */
package app.settings;

import app.prefs.SettingsManager;
import ru.rl.rl4.R;

public class AboutPresenter implements SettingsScreen {

    public AboutScreen view;

    public AboutPresenter(AboutScreen view) {
        this.view = view;
        ((AboutFragment) view).presenter = this;
    }

    @Override
    public void onReady() {
        ((AboutFragment) view).currentVersionView.setText("4.13");
        SettingsManager settings = SettingsManager.instance;
        // Throws when the settings singleton has not been created yet, so it must exist before the
        // About view is shown.
        if (null == settings) {
            throw new RuntimeException("Update Helper not initialized");
        }
        // In the disabled branch, empty strings are passed on purpose: showVersionStatus then
        // shows the no-updates text and showDownloadLink hides the link.
        if (settings.enabled) {
            ((AboutFragment) view).titleView.setText(R.string.RIGHT_SETTINGS_ABOUT_NEW_VERSION_AVAILABLE_DESCRIPTION);
            ((AboutFragment) view).showVersionStatus(settings.summary);
            ((AboutFragment) view).showDownloadLink(settings.downloadLink);
        } else {
            ((AboutFragment) view).titleView.setText(R.string.RIGHT_SETTINGS_ABOUT_NO_UPDATES_DESCRIPTION);
            ((AboutFragment) view).showVersionStatus("");
            ((AboutFragment) view).showDownloadLink("");
        }
    }
}
