/*
 * Resizes the legend scroll view during an animation: each update casts the animated value to
 * Integer, sets it as the layout height and reapplies the params to trigger relayout.
 */
package app.loop;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import ru.rl.rl4android.main.MainActivity;

public final class HeightAnimListener2 implements ValueAnimator.AnimatorUpdateListener {
    public final MainActivity activity;

    public HeightAnimListener2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator it) {
        ViewGroup.LayoutParams params = this.activity.legendScroll.getLayoutParams();
        params.height = (Integer) it.getAnimatedValue();
        this.activity.legendScroll.setLayoutParams(params);
    }
}
