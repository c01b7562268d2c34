/*
 * When a row's animation ends, scrolls so that an opened row's bottom sits 8 px above the viewport
 * bottom, and leaves shut rows alone. For example, a bottom of 1500 in a 1000 px viewport scrolls
 * to 508.
 */
package app.logging.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class RowAnimationEndListener extends AnimatorListenerAdapter {
    public final ExperimentRowListener rowListener;

    public RowAnimationEndListener(ExperimentRowListener rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        if (rowListener.toggleView.getTag().equals("BUTTON_COLLAPSE")) {
            rowListener.fragment.scrollView.smoothScrollTo(0, rowListener.group.getBottom()
                    - rowListener.fragment.scrollView.getHeight() + 8);
        }
    }
}
