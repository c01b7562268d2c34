/*
 * Presenter for the logging experiments list. It drives an ExperimentListFragment, fills it from
 * the current device's data set, enables the download button and runs downloads on a background
 * thread. startRun starts one batch, or the first pending batch. It then polls progress every 100
 * ms and posts percentages to the loading dialog until the manager's mode is 3 or 1. Finally it
 * posts a list refresh. All UI work goes through the fragment's activity on the UI thread and is
 * skipped while the fragment has no activity.
 */
package app.logging.ui;

import android.app.Activity;

import app.core.Device;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.device.manager.DeviceManager;
import app.log.Logger;
import app.session.MeasureSession;

import ru.rl.rl4.R;

public class LoggingPresenter implements app.logging.ui.ExperimentListView
{
	public final ExperimentListContract host;

	public PositionCallback logPanel;

	/**
	 * The host must be an ExperimentListFragment, or the cast throws ClassCastException; the
	 * presenter registers itself as that fragment's listener.
	 */
	public LoggingPresenter(ExperimentListContract host)
	{
		this.host = host;
		((ExperimentListFragment) host).listener = this;
	}

	@Override
	public void onReady()
	{
		// Does nothing unless a device exists and is ready; only in mode 3 does it fill the list
		// and close the download dialog.
		Device device = LibHelper.getManager().currentDevice;
		if (device == null || !device.isReady())
			return;

		if (LibHelper.getManager().getCurrentMode() == 3)
		{
			((ExperimentListFragment) this.host).populateExperiments(device.dataSet);
			ExperimentListFragment fragment = (ExperimentListFragment) this.host;
			Activity activity = fragment.getActivity();
			if (activity != null)
				activity.runOnUiThread(new DismissDownloadDialogTask(fragment));
		}

		// Download stays disabled unless the logger is ready and the data set holds at least one
		// experiment.
		DeviceManager manager = LibHelper.getManager();
		((ExperimentListFragment) this.host).setDownloadEnabled((manager.isLoggerReady() ? manager.currentDevice.dataSet.batchCount : 0) > 0);
	}

	@Override
	public String getTitle()
	{
		// With no device the title is empty; otherwise it joins caption, code, a dash and the
		// localized experiments label.
		Device device = LibHelper.getManager().currentDevice;
		if (device == null)
			return "";

		return device.getCaption() + " " + device.getFormattedCode() + " - " + ContextHelper.getInstance().getString(R.string.TOP_RIGHT_LOGGING_EXPERIMENTS);
	}

	public final void startRun(final int index)
	{
		ExperimentListFragment fragment = (ExperimentListFragment) this.host;
		Activity activity = fragment.getActivity();
		if (activity != null)
			activity.runOnUiThread(new ShowDownloadDialogTask(fragment));

		final DeviceManager manager = LibHelper.getManager();
		new Thread(new Runnable()
		{
			public boolean running = true;

			@Override
			public void run()
			{
				if (manager.getCurrentMode() == 3)
				{
					// Index -1 downloads all: savedIndex becomes the summed count of batches not
					// ready yet and is the progress denominator, and only the first such batch is
					// started. Example: counts 30 and 50 with batch 0 ready give savedIndex 50 and
					// start batch 1.
					if (index == -1)
					{
						if (manager.isLoggerReady())
						{
							MeasureSession session = manager.currentDevice.dataSet;
							session.waiting = true;
							session.savedIndex = 0;
							session.sampleCount = 0;
							// sum up the sizes of everything still to be downloaded
							for (int i = 0; i < session.batchCount; i++)
								if (!session.isBatchReady(i))
									session.savedIndex += session.batches.get(i).count;

							// start with the first experiment not downloaded yet
							for (int i = 0; i < session.batchCount; i++)
							{
								if (!session.isBatchReady(i))
								{
									session.startBatch(i);
									break;
								}
							}
						}
					}
					else if (manager.isLoggerReady())
						manager.currentDevice.dataSet.startBatch(index);
				}

				while (this.running)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						Logger.logDebugThrowable(e);
					}
					// Polling ends once mode is 3 or 1, but this iteration still posts a
					// percentage before the loop exits.
					if (manager.getCurrentMode() == 3 || manager.getCurrentMode() == 1)
						this.running = false;

					int percent;
					Device device = manager.currentDevice;
					if (device != null && device.isReady())
					{
						MeasureSession session = manager.currentDevice.dataSet;
						if (session.state == 5)
						{
							// Integer math: sampleCount 50, 10 pending indexes and savedIndex 200
							// give (50 - 10) * 100 / 200 = 20 percent; a zero savedIndex is logged
							// and shown as 0.
							if (session.savedIndex != 0)
								percent = (session.sampleCount - session.pendingIndexes.size()) * 100 / session.savedIndex;
							else
							{
								Logger.logError("zero division");
								percent = 0;
							}
						}
						else
							percent = 0;
					}
					else
						percent = 0;

					ExperimentListFragment fragment = (ExperimentListFragment) host;
					Activity activity = fragment.getActivity();
					// A detached fragment skips this update, but polling goes on.
					if (activity == null)
						continue;

					activity.runOnUiThread(new PercentUpdater(fragment, percent));
				}

				ExperimentListFragment fragment = (ExperimentListFragment) host;
				Activity activity = fragment.getActivity();
				if (activity == null)
					return;

				activity.runOnUiThread(new RefreshExperimentsTask(fragment));
			}
		}).start();
	}

	@Override
	public void refreshList()
	{
		Device device = LibHelper.getManager().currentDevice;
		if (device == null || !device.isReady())
			return;

		// Unlike onReady, outside mode 3 it empties the list's views and toggle buttons.
		if (LibHelper.getManager().getCurrentMode() == 3)
		{
			((ExperimentListFragment) this.host).populateExperiments(device.dataSet);
			ExperimentListFragment fragment = (ExperimentListFragment) this.host;
			Activity activity = fragment.getActivity();
			if (activity != null)
				activity.runOnUiThread(new DismissDownloadDialogTask(fragment));
		}
		else
		{
			ExperimentListFragment fragment = (ExperimentListFragment) this.host;
			fragment.container.removeAllViews();
			fragment.toggleButtons.clear();
		}

		DeviceManager manager = LibHelper.getManager();
		((ExperimentListFragment) this.host).setDownloadEnabled((manager.isLoggerReady() ? manager.currentDevice.dataSet.batchCount : 0) > 0);
	}

	@Override
	public void onDownloadAll()
	{
		// Index -1 tells startRun to download every experiment not yet ready.
		startRun(-1);
	}

	@Override
	public void onDownloadExperiment(int index)
	{
		// logPanel must be assigned before this runs, or a NullPointerException is thrown.
		this.logPanel.openDownloadedRun(index);
	}

	@Override
	public void onRequestDownload(int index)
	{
		startRun(index);
	}
}
