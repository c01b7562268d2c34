package app.desktop.sensor;

import android.view.View;

/**
 * Forwards a tap on the sampling frequency row to openSamplingFrequency, which opens the channel's sampling frequency screen.
 */
public final class SamplingFrequencyClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public SamplingFrequencyClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.openSamplingFrequency();
    }
}
