/*
 * Animator update listener that resizes the legend scroll view: on each frame it copies the
 * animated Integer into the layout height and reapplies the params so the layout is redone.
 */
package app.loop;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import ru.rl.rl4android.main.MainActivity;

public final class HeightAnimListener implements android.animation.ValueAnimator.AnimatorUpdateListener
{
	public final MainActivity activity;

	public HeightAnimListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator it)
	{
		ViewGroup.LayoutParams params = this.activity.legendScroll.getLayoutParams();
		params.height = (Integer) it.getAnimatedValue();
		this.activity.legendScroll.setLayoutParams(params);
	}
}
