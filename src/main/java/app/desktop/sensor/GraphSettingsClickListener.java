package app.desktop.sensor;

import android.view.View;

/**
 * Forwards a tap on the graph settings row to openGraphSettings, which opens the channel's graph settings.
 */
public final class GraphSettingsClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public GraphSettingsClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.openGraphSettings();
    }
}
