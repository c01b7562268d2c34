/*
 * Click listener that forwards every click to the main activity's presenter to open the
 * experiment; the clicked view is ignored.
 */
package app.loop;

import android.view.View;

import ru.rl.rl4android.main.MainActivity;

public class ExperimentClickListener implements View.OnClickListener
{
	public final MainActivity activity;

	public ExperimentClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View it)
	{
		this.activity.presenter.openExperiment();
	}
}
