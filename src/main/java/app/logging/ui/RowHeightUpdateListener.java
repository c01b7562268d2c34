package app.logging.ui;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.rl.rl4.R;

/**
 * Applies each animated height to a row's sensor list and keeps the header expand/collapse-all
 * button in step.
 */
public class RowHeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ExperimentRowListener rowListener;

    public RowHeightUpdateListener(ExperimentRowListener rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator updates by ints between 0 and the measured height.
        final int offsetValue = (int)(animation).getAnimatedValue();

        // Set the height of the layout.
        ViewGroup.LayoutParams params = rowListener.layout.getLayoutParams();
        // Height 0 at the end of a collapse hides the sensor list.
        params.height = offsetValue;
        rowListener.layout.setLayoutParams(params);

        ExperimentListFragment fragment = rowListener.fragment;
        // Any expanded row switches the header button to "collapse all", otherwise to "expand all".
        boolean isToggledForAll = true;
        for (ImageView button : fragment.toggleButtons) {
            // ExperimentRowListener sets the row tags before the animation starts, so the first
            // frame already sees the new state.
            if (button.getTag() == "BUTTON_COLLAPSE") {
                fragment.expandButton.setTag("BUTTON_COLLAPSE");
                fragment.expandButton.setText(R.string.RIGHT_LOGGING_EXPERIMENTS_COLLAPSE_ALL);
                isToggledForAll = false;
                break;
            }
        }
        if (isToggledForAll) {
            fragment.expandButton.setTag("BUTTON_EXPAND");
            fragment.expandButton.setText(R.string.RIGHT_LOGGING_EXPERIMENTS_EXPAND_ALL);
        }
    }
}
