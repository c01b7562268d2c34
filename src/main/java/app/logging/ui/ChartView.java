/*
 * Contract for the logging chart screen: its title, per-channel logging toggle and mode, sensor
 * list, sampling frequency, saving and start.
 */
package app.logging.ui;

import app.base.LifecycleCallback;
import app.session.ChannelEntry;

public interface ChartView extends LifecycleCallback
{
	String getTitle();

	void toggleLogging(ChannelEntry entry);

	void selectLoggingMode(ChannelEntry entry, int modeIndex);

	void buildSensorList();

	void openSamplingFrequency();

	void saveSettings();

	void startLogging();
}
