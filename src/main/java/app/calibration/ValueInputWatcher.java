/*
 * Restricts an edit field to text matching FormatHelper's decimal pattern. beforeTextChanged saves
 * the old text, and afterTextChanged keeps the edit or restores that saved text.
 */
package app.calibration;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.device.FormatHelper;

import java.util.regex.Matcher;

public class ValueInputWatcher implements TextWatcher {

    public final EditText editText;
    public String previousText;

    public ValueInputWatcher(CalibrationFragment fragment, EditText editText) {

        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(
            CharSequence charSequence, int start, int count, int after) {

        previousText = charSequence.toString();
    }

    @Override
    public void onTextChanged(
            CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // The watcher detaches itself while calling setText, since setText would otherwise call
        // back into this method.
        editText.removeTextChangedListener(this);

        // restore if mismatch

        Matcher matcher = FormatHelper.getInstance().decimalPattern.matcher(editable);

        // A non-matching edit is undone, for example a second separator typed into an already
        // valid number.
        if (matcher.matches())
            editText.setText(editable);
        else
            editText.setText(previousText);

        previousText = null;
        editText.addTextChangedListener(this);

        // set cursor

        editText.setSelection(editText.getText().length());
    }
}
