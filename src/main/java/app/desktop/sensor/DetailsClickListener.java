package app.desktop.sensor;

import android.view.View;

/**
 * Forwards a tap on the details row to showError, which reports the channel as selected.
 */
public final class DetailsClickListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;

    public DetailsClickListener(DesktopSensorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.presenter.showError();
    }
}
