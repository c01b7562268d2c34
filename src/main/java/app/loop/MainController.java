/*
 * Single contract for the main screen's controller. It joins twenty-four listener and view
 * interfaces covering sensors, links, logging, settings, export, experiments, the waveform
 * generator and MainLoop's time and state callbacks. It adds screen-level actions such as menus,
 * dialogs, panels, opening sensors, saving files and managing device connections. The interface
 * fixes no order between these calls.
 */
package app.loop;

import android.net.Uri;

import app.base.LifecycleCallback;
import app.ble.control.DeviceSelectionListener;
import app.desktop.sensor.SensorActionListener;
import app.desktop.sensor.SensorNavigation;
import app.desktop.sensor.SettingsCallback;
import app.experiment.ui.ExperimentNavigator;
import app.generator.WaveformSelectionListener;
import app.links.LinkEventListener;
import app.links.LinkListView;
import app.logging.ui.Lifecycle;
import app.logging.ui.LoggingCallbacks;
import app.logging.ui.PositionCallback;
import app.osc.SettingsListener;
import app.sensor.list.SensorListListener;
import app.sensor.list.SensorListView;
import app.settings.ModeChangeListener;
import app.settings.SettingsNavigator;
import app.settings.ThemeListener;
import app.settings.TransitionListener;
import app.sync.DeviceListener;
import app.table.ExportController;
import app.touch.SwipeDirection;

import java.io.FileOutputStream;
import java.util.UUID;

public abstract interface MainController extends LifecycleCallback, DeviceSelectionListener, VisibilityListener, SensorNavigation, SettingsCallback,
		SensorActionListener, LinkListView, LinkEventListener, PositionCallback, LoggingCallbacks, Lifecycle,
		DeviceListener, SettingsListener, SensorListView, SensorListListener, TransitionListener, SettingsNavigator,
		ModeChangeListener, ThemeListener, ExportController, ExperimentNavigator, WaveformSelectionListener, app.loop.MainLoop.TimeListener, app.loop.MainLoop.StateListener
{
	void showWelcome();

	void clearState();

	void hideKeyboard();

	void showMainMenu();

	void refreshMenu();

	void updateTitle();

	void dismissDialog();

	void closeDrawer();

	boolean isDrawerOpen();

	void hideBottomBar();

	void setPanel(SwipeDirection swipe);

	void finishActivity();

	void restart();

	void reloadContent();

	void showSearch();

	void showFragment();

	void showProgress();

	void openSettings();

	void openHelp();

	void openLinks();

	void openExperiment();

	boolean isMenuOpen();

	void showContent();

	/**
	 * Sensors are identified by UUID here and in showGeneratorSettings.
	 */
	void openSensor(UUID sensorId);

	void showGeneratorSettings(UUID sensorId);

	/**
	 * The caller passes an open FileOutputStream together with a file name and a Uri.
	 */
	void saveFile(FileOutputStream stream, String name, Uri uri);

	/**
	 * The activity's own buttons: Bluetooth, picture, experiment and link tabs, the link selector's
	 * bar and link rows; isLoggedIn is asked by the Back key.
	 */
	void connectDevice();

	void showLinkImage(UUID sensorId);

	void openExperimentPanel();

	void openLinkPanel();

	boolean isLoggedIn();

	void toggleLinkSelector();

	/**
	 * Takes a link UUID, not a sensor UUID.
	 */
	void disconnectDevice(UUID linkId);
}
