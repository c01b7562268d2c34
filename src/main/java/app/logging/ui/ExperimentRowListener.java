/*
 * Opens or shuts one experiment row's sensor list with a 200 ms height animation between zero and
 * the list's natural height. The row counts as shut when the list's current height is zero. The
 * toggle icon, its tag and the row's selected state are switched first. RowHeightUpdateListener
 * then applies each height, and RowAnimationEndListener scrolls an opened row into view.
 */
package app.logging.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class ExperimentRowListener implements View.OnClickListener {
    public final ExperimentListFragment fragment;
    public final LinearLayout layout;
    public final int separatorThickness;
    public int measuredHeight;
    public final ImageView toggleView;
    public final StyleableLayout experimentLayout;
    public final ViewGroup group;

    public ExperimentRowListener(ExperimentListFragment fragment, LinearLayout layout,
            int separatorThickness, ImageView toggleView,
            StyleableLayout experimentLayout, ViewGroup group) {
        this.fragment = fragment;
        this.layout = layout;
        this.separatorThickness = separatorThickness;
        this.toggleView = toggleView;
        this.experimentLayout = experimentLayout;
        this.group = group;
        this.measuredHeight = 0;
    }

    @Override
    public void onClick(View v) {
        // The natural height is measured once with unspecified specs and then cached. For example,
        // a list measuring 120 px with a 2 px separator animates to 122 px.
        if (measuredHeight == 0) {
            layout.measure(0, 0); // Unspecified measure specs.
            measuredHeight = layout.getMeasuredHeight() + separatorThickness;
        }

        if (layout.getHeight() == 0) {
            toggleView.setImageResource(R.drawable.ic_collapse);
            toggleView.setTag("BUTTON_COLLAPSE");
            experimentLayout.setSelected(true);
        } else {
            toggleView.setImageResource(R.drawable.ic_expand);
            toggleView.setTag("BUTTON_EXPAND");
            experimentLayout.setSelected(false);
        }

        ValueAnimator valueAnimator;
        // A click during an opening animation sees a nonzero height, so it starts shutting from
        // the full cached height.
        if (layout.getHeight() == 0) { // Expand the data.
            valueAnimator = ValueAnimator.ofInt(0, measuredHeight);
        } else { // Collapse the data.
            valueAnimator = ValueAnimator.ofInt(measuredHeight, 0);
        }

        // Add the listener for the height of the sensor layout.
        valueAnimator.addUpdateListener(new RowHeightUpdateListener(this));

        valueAnimator.addListener(new RowAnimationEndListener(this));

        valueAnimator.setDuration(200);
        valueAnimator.start();
    }
}
