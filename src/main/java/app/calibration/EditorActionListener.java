/*
 * Handles the keyboard's Done action on a stage field. It clears the field's focus and hands its
 * window token to the host activity through attachBinder. This happens only when the activity is a
 * BinderReceiver.
 */
package app.calibration;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.loop.BinderReceiver;

public class EditorActionListener implements TextView.OnEditorActionListener {

    public final CalibrationFragment fragment;
    public final EditText editText;

    public EditorActionListener(CalibrationFragment fragment, EditText editText) {

        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if ((actionId == EditorInfo.IME_ACTION_DONE)
                && (fragment.getActivity() instanceof BinderReceiver)) {

            editText.clearFocus();
            BinderReceiver receiver = (BinderReceiver)fragment.getActivity();
            receiver.attachBinder(editText.getWindowToken());
        }

        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return false;
    }
}
