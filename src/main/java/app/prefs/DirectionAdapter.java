/*
 * Volley error listener created with a SettingsManager, which the constructor does not store.
 */
package app.prefs;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class DirectionAdapter implements Response.ErrorListener {
    public DirectionAdapter(SettingsManager direction) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
