/*
 * A SwitchCompat with the same state_first and state_last drawable states, read through
 * ThemeAttrs.primaryAttrsAlt. The setters refresh the drawable state so onCreateDrawableState
 * merges the current flags.
 */
package ru.rl.rl4android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import app.theme.ThemeAttrs;

import ru.rl.rl4.R;

public class StyleableSwitch extends SwitchCompat {

    public static final int[] firstState = {R.attr.state_first};
    public static final int[] lastState = {R.attr.state_last};

    public boolean first = false, last = false;

    public StyleableSwitch(Context context, AttributeSet attrs) {
        // R.attr.switchStyle is the default style attribute, which keeps the theme's switch look.
        // It is used again below, so that style can also supply first or last.
        super(context, attrs, R.attr.switchStyle);

        TypedArray ta;
        // Index 0 of primaryAttrsAlt is read as first and index 1 as last, each defaulting to
        // false.
        ta = context.obtainStyledAttributes(attrs, ThemeAttrs.primaryAttrsAlt, R.attr.switchStyle, 0);

        if (ta.getBoolean(0, false))
            this.first = true;

        boolean last = ta.getBoolean(1, false);

        if (last)
            this.last = true;

        ta.recycle();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots hold the merged first and last states, so both can be set without
        // overflowing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if (first) CompoundButton.mergeDrawableStates(drawableState, firstState);
        if (last) CompoundButton.mergeDrawableStates(drawableState, lastState);

        return drawableState;
    }

    public void setFirst(boolean first) {
        this.first = first;
        refreshDrawableState();
    }

    public void setLast(boolean last) {
        this.last = last;
        refreshDrawableState();
    }

}
