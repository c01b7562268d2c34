package app.desktop.sensor;

import android.view.View;

/**
 * Forwards a tap to showSuccess, which reports the channel as added.
 */
public final class SamplingFrequencyClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public SamplingFrequencyClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.showSuccess();
    }
}
