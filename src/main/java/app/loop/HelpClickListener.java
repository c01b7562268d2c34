/*
 * Click listener that forwards every click to the main activity's presenter to open help; the
 * clicked view is ignored.
 */
package app.loop;

import android.view.View;

import ru.rl.rl4android.main.MainActivity;

public final class HelpClickListener implements android.view.View.OnClickListener
{
	public final MainActivity activity;

	public HelpClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View it)
	{
		this.activity.presenter.openHelp();
	}
}
