package app.desktop.sensor;

import android.view.View;

/**
 * Forwards a tap on the details row to openDescription, which opens the channel's description.
 */
public final class DetailsClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public DetailsClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.openDescription();
    }
}
