/*
 * A plain View with the same is_device and is_ble drawable states, reading its flags through
 * ThemeAttrs.secondaryAttrsAlt. The setters refresh the drawable state so that
 * onCreateDrawableState merges the new flags.
 */
package ru.rl.rl4android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import app.theme.ThemeAttrs;

import ru.rl.rl4.R;

public class ItemListWidgetView extends View {

    public static final int[] deviceState = {R.attr.is_device};
    public static final int[] bleState = {R.attr.is_ble};
    public boolean isDevice, isBle;

    public ItemListWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, ThemeAttrs.secondaryAttrsAlt, 0, 0);

        // Index 1 of secondaryAttrsAlt gives the device flag and index 0 the BLE flag. Either
        // defaults to false when the attribute is absent.
        isDevice = ta.getBoolean(1, false);
        isBle = ta.getBoolean(0, false);

        ta.recycle();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // With extraSpace 0 and both flags set, the base states plus two merged entries must fit,
        // so exactly two spare slots are requested.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if (isDevice) View.mergeDrawableStates(drawableState, deviceState);
        if (isBle) View.mergeDrawableStates(drawableState, bleState);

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
