/*
 * Tap handler for one preset interval: a click sends its stored int to the fragment's presenter,
 * widened to the double that onIntervalChanged takes.
 */
package app.desktop.sensor;

import android.view.View;

public final class ValueClickListener implements View.OnClickListener {

    public final VisibleIntervalFragment fragment;

    public final int value;

    public ValueClickListener(VisibleIntervalFragment fragment, int value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override public final void onClick(View v) {
        fragment.presenter.onIntervalChanged(value);
    }

}
