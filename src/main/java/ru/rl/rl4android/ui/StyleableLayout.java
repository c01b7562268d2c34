/*
 * A LinearLayout that exposes state_first and state_last drawable states, so a background selector
 * can style the first or last row. The flags come from ThemeAttrs.primaryAttrs (index 0 first,
 * index 1 last) or from the setters. The setters refresh the drawable state so the merged array is
 * rebuilt.
 */
package ru.rl.rl4android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.theme.ThemeAttrs;

import ru.rl.rl4.R;

public class StyleableLayout extends LinearLayout {

    public static final int[] firstState = {R.attr.state_first};
    public static final int[] lastState = {R.attr.state_last};

    /**
     * Both start false and the constructor only turns them on, so a row with neither attribute is
     * in neither state.
     */
    public boolean first = false, last = false;

    public StyleableLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        TypedArray ta = context.obtainStyledAttributes(attrs, ThemeAttrs.primaryAttrs, 0, 0);

        if (ta.getBoolean(0, false))
            first = true;

        if (ta.getBoolean(1, false))
            last = true;

        ta.recycle();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One spare slot is reserved for each custom state that may be merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if (first) LinearLayout.mergeDrawableStates(drawableState, firstState);
        if (last) LinearLayout.mergeDrawableStates(drawableState, lastState);

        return drawableState;
    }

    /**
     * The setters can also clear a flag, and refreshDrawableState rebuilds the state array so the
     * selector sees the change at once.
     */
    public void setFirst(boolean first) {
        this.first = first;
        refreshDrawableState();
    }

    public void setLast(boolean last) {
        this.last = last;
        refreshDrawableState();
    }

}
