package app.desktop.sensor;

import android.view.View;

/**
 * Forwards a tap to showProgress, which reports a right-to-left stop for the channel.
 */
public final class SiClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public SiClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.showProgress();
    }
}
