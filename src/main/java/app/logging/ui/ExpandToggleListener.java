/*
 * Expands or collapses one sensor's mode list when its header is clicked, animating the list's
 * layout height between 0 and a height measured on the first click. Alongside the list it swaps
 * the toggle button's icon and tag. When the clicked header is the fragment's last header, it also
 * flips that header's last styling and its separator's visibility, undoing what buildSensorList
 * applied to the final row while the list is open. ModeClickListener reuses this path by calling
 * the header's click after a mode is chosen.
 */
package app.logging.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class ExpandToggleListener implements View.OnClickListener {
    public final LinearLayout layout;
    public final int collapsedHeight;
    /**
     * Zero means not yet measured; the first click fills it in and every later click reuses that
     * value.
     */
    public int expandedHeight;
    public final ImageView toggleButton;
    public final LoggingSettingsFragment settings;

    public ExpandToggleListener(LoggingSettingsFragment settings, LinearLayout layout, int collapsedHeight, ImageView toggleButton) {
        this.settings = settings;
        this.layout = layout;
        this.collapsedHeight = collapsedHeight;
        this.toggleButton = toggleButton;
        this.expandedHeight = 0;
    }

    @Override
    public void onClick(View v) {
        if (expandedHeight == 0) {
            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The collapsed height is added to the measured content, so a measured 300 px with a
            // collapsedHeight of 2 animates to 302.
            expandedHeight = layout.getMeasuredHeight() + collapsedHeight;
        }

        // get(size - 1) throws on empty lists. Once buildSensorList has run, the lists hold at least
        // the clicked header.
        StyleableLayout header = settings.sensorHeaderLayouts.get(settings.sensorHeaderLayouts.size() - 1);
        View separator = settings.headerSeparators.get(settings.headerSeparators.size() - 1);
        // Only the last header changes its styling
        if (!header.equals(v)) {
            header = null;
            separator = null;
        }

        // Only a height of exactly 0 counts as collapsed; any other height, including one partway
        // through an animation, takes the collapse branch.
        if (layout.getHeight() == 0) {
            if (header != null) {
                header.setLast(false);
            }
            if (separator != null) {
                separator.setVisibility(View.VISIBLE);
            }

            toggleButton.setImageResource(R.drawable.ic_collapse);
            toggleButton.setTag("BUTTON_COLLAPSE");
        } else {
            if (header != null) {
                header.setLast(true);
            }
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }

            toggleButton.setImageResource(R.drawable.ic_expand);
            toggleButton.setTag("BUTTON_EXPAND");
        }

        ValueAnimator animator;
        if (layout.getHeight() == 0) {
            animator = ValueAnimator.ofInt(0, expandedHeight);
        } else {
            animator = ValueAnimator.ofInt(expandedHeight, 0);
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                // Writing params.height on each frame and setting the params again makes the
                // parent lay the list out at the animated height.
                params.height = value;
                layout.setLayoutParams(params);
            }
        });

        animator.setDuration(200);
        animator.start();
    }
}
