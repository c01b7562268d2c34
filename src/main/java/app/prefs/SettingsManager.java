package app.prefs;

import android.content.Context;

public class SettingsManager {
    public static SettingsManager instance;
    public boolean enabled;
    public String title;
    public String summary;
    public Context context;

    /**
     * Starts disabled, and title and summary stay null until assigned.
     */
    public SettingsManager(Context context) {
        enabled = false;
        this.context = context;
    }
}
