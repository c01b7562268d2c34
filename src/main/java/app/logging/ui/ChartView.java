package app.logging.ui;

import app.base.LifecycleCallback;
import app.session.ChannelEntry;

/**
 * Also inherits LifecycleCallback, so implementers must cover those methods too.
 */
public interface ChartView extends LifecycleCallback
{
	String getTitle();

	void addSeries(ChannelEntry seriesEntry);

	void addSeriesAt(ChannelEntry seriesEntry, int index);

	void clearSeries();

	void openSamplingFrequency();

	void saveSettings();

	void startLogging();
}
