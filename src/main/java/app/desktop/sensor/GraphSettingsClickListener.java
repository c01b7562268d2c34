package app.desktop.sensor;

import android.view.View;

/**
 * Forwards a tap to hideProgress, which reports a right-to-left start for the channel.
 */
public final class GraphSettingsClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public GraphSettingsClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.hideProgress();
    }
}
