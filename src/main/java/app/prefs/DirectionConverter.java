/*
 * Volley string response listener that keeps a final reference to the SettingsManager it was
 * created for.
 */
package app.prefs;

import com.android.volley.Response;

public class DirectionConverter implements Response.Listener<String> {
    public final SettingsManager direction;

    public DirectionConverter(SettingsManager direction) {
        this.direction = direction;
    }

    @Override
    public void onResponse(String response) {
    }
}
