/*
 * Submit handler for the password dialog: on click it reads the field's current text and passes it
 * as a string to the list fragment's presenter.
 */
package app.desktop.sensor;

import android.view.View;

import ru.rl.rl4android.ui.RlEditText;

public class PasswordSubmitListener implements View.OnClickListener
{
    public final DeviceListFragment fragment;
    public final RlEditText passwordField;

    public PasswordSubmitListener(final DeviceListFragment fragment, final RlEditText passwordField)
    {
        this.fragment = fragment;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(View view)
    {
        // Null text leaves the presenter uncalled; empty text is still passed on.
        if (passwordField.getText() != null)
        {
            fragment.presenter.onPasswordEntered(this.passwordField.getText().toString());
        }
    }
}
