package ru.rl.rl4android.ui;

import androidx.appcompat.widget.AppCompatEditText;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import app.loop.BinderReceiver;

public class RlEditText extends AppCompatEditText {

    public RlEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This returns true when a back press was handed to the host context; otherwise it returns
     * whatever the superclass returns.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyPreIme(keyCode, event);

        // On back press, drop focus and hand the window token to the host context
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && hasFocus()) {

            Context context = getContext();

            // Only a host that implements BinderReceiver gets the window token. Otherwise focus
            // stays on the field.
            if (context instanceof BinderReceiver) {
                clearFocus();
                ((BinderReceiver) context).attachBinder(getWindowToken());
                handled = true;
            }
        }

        return handled;
    }

}
