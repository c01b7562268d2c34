package app.prefs;

import android.content.Context;

public class SettingsManager {
    public static SettingsManager instance;
    public boolean enabled;
    public String downloadLink;
    public String summary;
    public Context context;

    /**
     * Starts disabled, and downloadLink and summary stay null until assigned.
     */
    public SettingsManager(Context context) {
        enabled = false;
        this.context = context;
    }
}
