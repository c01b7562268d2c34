/*
 * A text view that adds two custom drawable states, is_device and is_ble, for a state-list
 * background or color to match. The flags are set from layout attributes in the constructor or
 * later through the setters. Each setter calls refreshDrawableState, so onCreateDrawableState runs
 * again and merges the current flags into the state array.
 */
package ru.rl.rl4android.ui;

import androidx.appcompat.widget.AppCompatTextView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import app.theme.ThemeAttrs;

import ru.rl.rl4.R;

public class ItemListWidgetTextView extends AppCompatTextView {

    public static final int[] deviceState = {R.attr.is_device};
    public static final int[] bleState = {R.attr.is_ble};

    public boolean isDevice, isBle;

    public ItemListWidgetTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Index 1 of ThemeAttrs.secondaryAttrs sets isDevice and index 0 sets isBle, so the order
        // of that array decides which attribute drives which flag. A missing attribute leaves its
        // flag false.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, ThemeAttrs.secondaryAttrs, 0, 0);

        isDevice = ta.getBoolean(1, false);
        isBle = ta.getBoolean(0, false);

        ta.recycle();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are reserved, one for each custom state. mergeDrawableStates writes into
        // the free slots at the end of the array, and with both flags on it would run past the end
        // without that room.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if (isDevice) TextView.mergeDrawableStates(drawableState, deviceState);
        if (isBle) TextView.mergeDrawableStates(drawableState, bleState);

        return drawableState;
    }

    public void setIsBle(boolean isBle) {
        this.isBle = isBle;
        refreshDrawableState();
    }

    public void setIsDevice(boolean isDevice) {
        this.isDevice = isDevice;
        refreshDrawableState();
    }

}
