/*
 * Submits the edit field's text to the fragment's presenter as a raw interval whenever the field
 * loses focus; gaining focus does nothing.
 */
package app.desktop.sensor;

import android.view.View;
import android.widget.EditText;

public final class FocusLostListener implements View.OnFocusChangeListener {

    public final VisibleIntervalFragment fragment;

    public FocusLostListener(VisibleIntervalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        VisibleIntervalFragment f = fragment;
        if (!hasFocus) {
            f.presenter.onIntervalEntered(((EditText) v).getText().toString());
        }
    }

}
