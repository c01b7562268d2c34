package app.loop;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.rl.rl4android.main.MainActivity;

/**
 * Animator values must be Integers. Each one becomes a left margin, and the other margins are set
 * to 0.
 */
public final class MarginAnimListener implements android.animation.ValueAnimator.AnimatorUpdateListener
{
	public final MainActivity activity;
	public final LinearLayout.LayoutParams params;

	public MarginAnimListener(MainActivity activity, LinearLayout.LayoutParams params)
	{
		this.activity = activity;
		this.params = params;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator it)
	{
		ViewGroup.LayoutParams params = this.activity.legendToggleText.getLayoutParams();
		// the margin goes on the stored params, the view gets its current params back; a
		// non-Integer animated value throws ClassCastException here.
		this.params.setMargins((Integer) it.getAnimatedValue(), 0, 0, 0);
		this.activity.legendToggleText.setLayoutParams(params);
	}
}
