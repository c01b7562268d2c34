package app.desktop.sensor;

import android.view.View;

/**
 * Forwards a tap on the units row to openUnits, which opens the channel's units screen.
 */
public final class SiClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public SiClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.openUnits();
    }
}
