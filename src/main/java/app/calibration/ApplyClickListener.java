/*
 * Handles a stage's apply button. If the stage's edit field still has focus, it clears the focus
 * and hands the field's window token to the host activity through attachBinder. It then sends the
 * button's tag index and the entered text to the presenter.
 */
package app.calibration;

import android.view.View;
import android.widget.EditText;

import app.loop.BinderReceiver;

public class ApplyClickListener implements View.OnClickListener {

    public final CalibrationFragment fragment;
    public final EditText editText;

    public ApplyClickListener(CalibrationFragment fragment, EditText editText) {

        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {

        if (editText.hasFocus()
                && (fragment.getActivity() instanceof BinderReceiver)) {

            editText.clearFocus();

            BinderReceiver receiver = (BinderReceiver)fragment.getActivity();
            receiver.attachBinder(editText.getWindowToken());
        }

        // The tag must be a boxed int; a null or other tag makes this cast throw.
        int index = (int)view.getTag();
        // Null text is sent as an empty string.
        String value = editText.getText() == null ? "" : editText.getText().toString();
        fragment.presenter.applyStageValue(index, value);
    }
}
