/*
 * Timer tick of the measurement loop. Each run turns the time since start into whole sampling
 * intervals. For each interval not yet processed, it gathers readings from visible sensors, sends
 * them to MainLoop's slave, export and set listeners, and writes rows into the last experiment's
 * table. run sets pending at its start and clears it on every exit. With no visible devices, or
 * once the configured duration is reached, it stops the loop and starts slave updates instead.
 * offset holds the end of the last processed interval, so each run continues where the previous
 * one stopped.
 */
package app.loop;

import android.os.Handler;
import android.os.Looper;

import app.bus.DeviceType;
import app.core.Channel;
import app.core.Measurement;
import app.core.SensorConfig;
import app.device.LibHelper;
import app.device.PreferencesHelper;
import app.device.manager.DeviceManager;
import device.usb.LabeledCount;
import app.device2.CalibratedDevice;
import app.experiment.ui.Experiment;
import app.experiment.ui.ExperimentManager;
import app.osc.ChannelSettings;
import app.sync.DeviceEntry;
import app.util.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.UUID;
import common.util.Clock;

public class ChartUpdateTask extends TimerTask
{
	public final MainLoop chart;

	public ChartUpdateTask(MainLoop chart)
	{
		this.chart = chart;
	}

	@Override
	public void run()
	{
		this.chart.pending = true;

		if (this.chart.controller.countVisibleDevices() == 0)
		{
			this.chart.pending = false;
			this.chart.stop(true);
			this.chart.startSlaveUpdates();
			return;
		}

		int maxDuration = PreferencesHelper.getInstance().getExperimentDurationSeconds();
		// A duration of zero or less means no limit; otherwise reaching it stops the loop and also
		// reports the state.
		if (maxDuration > 0 && maxDuration <= this.chart.time)
		{
			this.chart.pending = false;
			this.chart.stop(true);
			this.chart.startSlaveUpdates();
			this.chart.notifyState(this.chart.state, true);
			return;
		}

		long end = Clock.now();
		long elapsed = end - this.chart.startTime;
		// snap the elapsed time to whole intervals
		this.chart.time = (int) (elapsed / 1000.0 / this.chart.interval) * this.chart.interval;
		this.chart.time = NumberUtil.roundDecimals(this.chart.time, 2, false);

		// No new whole interval since the last run: time is reported at period granularity instead
		// and no samples are taken. With period 100 and 2350 ms this gives 2.3. offset stays
		// unchanged.
		if (Math.abs(this.chart.time - this.chart.offset) < 0.000001)
		{
			this.chart.time = NumberUtil.roundDecimals((int) (elapsed / this.chart.period) * this.chart.period / 1000.0, 2, false);

			synchronized (this.chart.lock)
			{
				this.chart.notifyTime(this.chart.time, true);
			}
			this.chart.pending = false;
			return;
		}

		synchronized (this.chart.lock)
		{
			this.chart.notifyTime(this.chart.time, true);
		}

		DeviceManager manager = LibHelper.getManager();

		HashSet<MainLoop.SlaveListener.SlaveEntry> slaveItems;
		HashSet<MainLoop.SetListener.SetEntry> setItems;
		HashMap<UUID, List<b.b.a.a.d.Entry>> exportItems;

		// Each shown entry's index is its column in the run's table.
		app.sync.DeviceManager.getInstance().updateIndices();
		List<DeviceEntry> entries = app.sync.DeviceManager.getInstance().getEntriesCopy();
		// The number of shown entries is passed to addSeries for each new table row.
		int seriesHash = app.sync.DeviceManager.getInstance().getShownEntries().size();
		Experiment experiment = ExperimentManager.getInstance().getLastExperiment();
		// Steps through each whole interval from offset up to time: offset 1.0, time 2.0 and
		// interval 0.5 run value 1.0 and 1.5, each window ending at value + 0.5. Each step sends
		// its own fresh sets.
		for (double value = this.chart.offset; value - this.chart.time + this.chart.interval < 0.001; value += this.chart.interval)
		{
			slaveItems = new HashSet<>();
			setItems = new HashSet<>();
			exportItems = new HashMap<>();
			for (DeviceEntry entry : entries)
			{
				Channel source = manager.findSensorByUuid(entry.deviceId);
				// Missing sensors, inactive devices and hidden channels are left out of every
				// list.
				if (source == null || !source.device.active || !source.config.isVisible)
					continue;

				MainLoop.SlaveListener.SlaveEntry slaveEntry = new MainLoop.SlaveListener.SlaveEntry(source.uuid);
				if (source.config.isSlave)
				{
					if (source.device.type == DeviceType.OSC)
					{
						CalibratedDevice device = (CalibratedDevice) source;
						// Both buffers are taken every tick; data listeners are posted to the main
						// thread only when either one holds samples.
						double[] array0 = device.takeBuffer(0);
						double[] array1 = device.takeBuffer(1);

						if ((array0 != null && array0.length > 0) || (array1 != null && array1.length > 0))
						{
							for (MainLoop.DataListener listener : this.chart.dataListeners)
							{
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new DataListenerTask(this.chart, listener, array0, array1));
							}

							ChannelSettings settings = ChannelSettings.getInstance(source.uuid);
							// A set inverted flag is cleared and skips the policy check once;
							// otherwise data policy 2 posts stop(false) and startSlaveUpdates to
							// the main thread.
							if (settings.inverted)
								settings.inverted = false;
							else if (settings.dataPolicy == 2)
							{
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										chart.stop(false);
										chart.startSlaveUpdates();
									}
								});
							}
						}
					}
					else
					{
						String channelValue = source.getFormattedValue();
						setItems.add(new MainLoop.SetListener.SetEntry(source.deviceCode, channelValue, source.getAddressKind()));
					}
				}
				else
				{
					// The measurement starts empty and covers the window from value to value +
					// interval; updateSamples returns the display text kept as the entry's name.
					Measurement measurement = new Measurement(new double[] { }, value, value + this.chart.interval, this.chart.interval, false);
					String channelValue = source.updateSamples(measurement);
					slaveEntry.name = channelValue;

					if (measurement.values != null && measurement.values.length > 0)
					{
						// Samples are spread evenly over the window: five values in 1.0 to 1.5
						// land at x 1.0, 1.1, 1.2, 1.3 and 1.4; NaN samples are dropped.
						List<b.b.a.a.d.Entry> entries2 = new ArrayList<>();
						for (int i = 0; i < measurement.values.length; i++)
							if (!Double.isNaN(measurement.values[i]))
								entries2.add(new b.b.a.a.d.Entry((float) (measurement.start + (measurement.end - measurement.start) / measurement.values.length * i), (float) measurement.values[i]));

						exportItems.put(source.uuid, entries2);
					}

					if (source.getGraphContentType() == SensorConfig.ContentType.TEXT)
					{
						// On the first interval a 0.00 row is also written, so the text column
						// starts at zero.
						if (Math.abs(this.chart.time - this.chart.interval) < 0.000001)
						{
							String timeKey = String.format(Locale.getDefault(), "%.2f", 0.0);
							experiment.addSeries(timeKey, seriesHash);

							String extraValue = "";
							List<SensorConfig.ExtraData> extraData = source.config.extraDataArray;
							// Extra data items 4 and 5 are joined only when at least six items
							// exist; otherwise the cell stays empty.
							if (extraData.size() >= 6)
								extraValue = extraData.get(4).value + ", " + extraData.get(5).value;

							experiment.setValue(timeKey, entry.index, extraValue);
						}

						// Row keys use the default locale's decimal format, so every key must be
						// built the same way for hasSeries to match.
						String timeKey = String.format(Locale.getDefault(), "%.2f", value + this.chart.interval);
						if (!experiment.hasSeries(timeKey))
							experiment.addSeries(timeKey, seriesHash);

						String extraValue = "";
						List<SensorConfig.ExtraData> extraData = source.config.extraDataArray;
						if (extraData.size() >= 6)
							extraValue = extraData.get(4).value + ", " + extraData.get(5).value;

						experiment.setValue(timeKey, entry.index, extraValue);
					}
					else
					{
						if (measurement.extraDataList != null)
						{
							// Each labeled count becomes its own row at count times interval,
							// holding its label text instead of the channel value.
							for (LabeledCount labeledCount : measurement.extraDataList)
							{
								String extraValue = String.format(Locale.getDefault(), "%.2f", labeledCount.count * this.chart.interval);
								if (!experiment.hasSeries(extraValue))
									experiment.addSeries(extraValue, seriesHash);

								experiment.setValue(extraValue, entry.index, labeledCount.text);
							}
						}
						else
						{
							String extraValue = String.format(Locale.getDefault(), "%.2f", value + this.chart.interval);
							if (!experiment.hasSeries(extraValue))
								experiment.addSeries(extraValue, seriesHash);

							experiment.setValue(extraValue, entry.index, channelValue);
						}
					}
				}

				if (source.hasExtraData())
					slaveEntry.tags = source.getExtraValues();

				// Every visible entry gets a slave entry, including slave channels whose data went
				// to other listeners.
				slaveItems.add(slaveEntry);
			}

			this.chart.notifySlaves(slaveItems, true);
			this.chart.notifyExport(exportItems, true);
			MainLoop.notifySetListeners(this.chart, setItems, true);
		}

		// Saving time as offset makes the next run begin after the last processed interval.
		this.chart.offset = this.chart.time;
		this.chart.notifyTick(true);

		this.chart.pending = false;
	}
}
