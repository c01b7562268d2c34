/*
 * Handles the Done key on the interval field by clearing focus and passing the window token to a
 * BinderReceiver host.
 */
package app.desktop.sensor;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.loop.BinderReceiver;

public final class KeyboardDismissListener implements TextView.OnEditorActionListener {

    public final VisibleIntervalFragment fragment;

    public KeyboardDismissListener(VisibleIntervalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        VisibleIntervalFragment f = fragment;
        // Other actions, or a host that is not a BinderReceiver, are ignored.
        if (actionId == EditorInfo.IME_ACTION_DONE && f.getContext() instanceof BinderReceiver) {
            v.clearFocus();
            ((BinderReceiver) f.getContext()).attachBinder(v.getWindowToken());
        }
        // Returning false leaves the action to the default editor handling.
        return false;
    }

}
