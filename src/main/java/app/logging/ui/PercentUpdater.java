/*
 * Runnable posted to the UI thread that writes a whole-number percentage, for example 42 as "42%",
 * into the loading dialog; it does nothing while the fragment has no dialog.
 */
package app.logging.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.widget.TextView;

import ru.rl.rl4.R;

public class PercentUpdater implements Runnable
{
	public final ExperimentListFragment view;
	public final int percent;

	@Override
	@SuppressLint("DefaultLocale")
	public void run()
	{
		Dialog dialog = view.loadingDialog;
		if (dialog != null)
			((TextView) dialog.findViewById(R.id.text_percent)).setText(String.format("%d%%", this.percent));
	}

	public PercentUpdater(ExperimentListFragment view, int percent)
	{
		this.view = view;
		this.percent = percent;
	}
}
