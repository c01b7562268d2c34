/*
 * Animator update listener that slides the legend toggle text sideways. On each frame it reads the
 * animated value as an Integer left margin and reapplies the view's layout params, which must be
 * LinearLayout params.
 */
package app.loop;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;

import ru.rl.rl4android.main.MainActivity;

public final class DrawerMarginListener implements ValueAnimator.AnimatorUpdateListener {
    public final MainActivity activity;

    public DrawerMarginListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator it) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.activity.legendToggleText.getLayoutParams();
        params.setMargins((Integer) it.getAnimatedValue(), 0, 0, 0);
        this.activity.legendToggleText.setLayoutParams(params);
    }
}
