/*
 * Sends the password field's text to the presenter's checkPassword when apply is tapped; if the
 * text is null, nothing is checked.
 */
package app.desktop.sensor;

import android.view.View;

import ru.rl.rl4android.ui.RlEditText;

public class PasswordApplyListener implements View.OnClickListener {

    public final DesktopSensorFragment fragment;
    public final RlEditText passwordField;

    public PasswordApplyListener(DesktopSensorFragment fragment, RlEditText passwordField) {
        this.fragment = fragment;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(View view) {
        if (passwordField.getText() != null) {
            fragment.presenter.checkPassword(passwordField.getText().toString());
        }
    }
}
