package app.desktop.sensor;

import android.view.View;

/**
 * Forwards a tap to openVisibleInterval, which opens the channel's visible interval screen.
 */
public final class VisibleIntervalClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public VisibleIntervalClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.openVisibleInterval();
    }
}
