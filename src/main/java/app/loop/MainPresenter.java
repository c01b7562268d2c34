package app.loop;

import android.animation.ValueAnimator;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseFragment;
import app.ble.control.BleFilterFragment;
import app.ble.control.BluetoothScanPresenter;
import app.ble.control.DeviceListPresenter;
import app.ble.device.BleDevice2;
import app.bus.DeviceType;
import app.calibration.CalibrationControlFragment;
import app.calibration.CalibrationControlPresenter;
import app.calibration.CalibrationFragment;
import app.calibration.CalibrationPresenter2;
import app.chart.GraphController;
import app.compass.CompassFragment;
import app.compass.CompassPresenterImpl;
import app.core.Channel;
import app.core.Device;
import app.core.DeviceGroup;
import app.core.SensorConfig;
import app.desktop.sensor.ColorFragment;
import app.desktop.sensor.ColorPresenterImpl;
import app.desktop.sensor.GeneratorPresenterImpl;
import app.desktop.sensor.GraphMode;
import app.desktop.sensor.NoSensorsFragment;
import app.desktop.sensor.SensorThicknessFragment;
import app.desktop.sensor.ThicknessPresenter;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.device.LinkManager;
import app.device.PreferencesHelper;
import app.device.Theme;
import app.device2.CalibratedDevice;
import app.experiment.ui.Experiment;
import app.experiment.ui.ExperimentManager;
import app.experiment.ui.ExperimentModeFragment;
import app.experiment.ui.ExperimentModePresenterImpl;
import app.experiment.ui.ExperimentNumberFragment;
import app.experiment.ui.ExperimentNumberPresenterImpl;
import app.experiment.ui.ExperimentPresenter;
import app.experiment.ui.LinkSettingsPresenterImpl;
import app.experiment.ui.SensorSettingsFragment;
import app.experiment.ui.SiFragment;
import app.experiment.ui.SiPresenter;
import app.generator.GeneratorChannelFragment;
import app.generator.GeneratorChannelPresenterImpl;
import app.generator.SwitchController;
import app.gps.GpsFragment;
import app.gps.GpsPresenterImpl;
import app.gps2.VirtualGpsSearch;
import app.links.Link;
import app.links.LinkListFragment;
import app.links.LinkListPresenterImpl;
import app.logging.ui.DeviceSamplingPresenter;
import app.logging.ui.ExperimentListFragment;
import app.logging.ui.LoggingDeviceFragment;
import app.logging.ui.SamplingFragment;
import app.logging.ui.SamplingOptionsPresenter;
import app.meas.UsbMeasSensor;
import app.osc.ChannelColorFragment;
import app.osc.ChannelPresenter;
import app.osc.ChannelSettings;
import app.osc.ColorPickerPresenter;
import app.osc.OscChartFragment;
import app.osc.OscSettingsFragment;
import app.osc.OscSettingsPresenter;
import app.sensor.list.DesktopSensorListPresenter;
import app.sensor.list.SensorListFragment;
import app.sensor.list.SensorListMode;
import app.sensor.list.SharedState;
import app.settings.AboutFragment;
import app.settings.AboutPresenter;
import app.settings.DurationFragment;
import app.settings.DurationPresenterImpl;
import app.settings.GraphSettingsFragment;
import app.settings.GraphSettingsPresenter;
import app.settings.LanguageFragment;
import app.settings.LanguageSettingsPresenter;
import app.settings.MenuItem;
import app.settings.SettingsMenuFragment;
import app.settings.SettingsMenuPresenter;
import app.settings.ThemeFragment;
import app.settings.ThemePresenterImpl;
import app.session.ChannelEntry;
import app.session.MeasureSession;
import app.sync.DeviceEntry;
import app.table.TableFragment;
import app.table.TablePresenter;
import app.theme.TextFormatter;
import app.touch.SwipeDirection;
import b.b.a.a.d.Entry;
import common.util.Clock;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

/**
 * Presenter of the main screen. It opens the panels behind the tab and header buttons, the screens
 * that the other screens ask for, runs the main loop and starts the exports. The constructor
 * registers it as the activity's presenter.
 */
public class MainPresenter implements MainController {

    /**
     * Seconds per step of the graph's visible window (GraphController rounds the data's extent up
     * to whole steps of 50).
     */
    public static final int GRAPH_WINDOW = 50;

    public MainActivity view;
    public GraphController chartController;

    /** The link or sensor that the next export writes; null writes every shown sensor. */
    public UUID exportId;

    public MainPresenter(MainActivity activity) {
        this.view = activity;
        activity.presenter = this;
    }

    //----------------------------------------------------------------------------------------------
    // Start and tabs

    @Override
    public void onReady() {
        // The loop, the table and the experiment screens all work on the last experiment.
        if (ExperimentManager.getInstance().getLastExperiment() == null) {
            ExperimentManager.getInstance().createExperiment();
        }
        chartController = view.createGraphView(GRAPH_WINDOW);
        chartController.register();
        addSeries();

        MainLoop loop = MainLoop.getInstance();
        loop.setPeriod(PreferencesHelper.getInstance().getTimerInterval());
        loop.addStateListener(this);
        synchronized (loop.lock) {
            loop.timeListeners.add(this);
        }
        app.sync.DeviceManager.getInstance().addListener(this);
        loop.startSlaveUpdates();

        setPanel(SwipeDirection.NONE);
    }

    /**
     * The desktop tab: the sensor list in its default mode beside the device list, or beside the
     * placeholder while no sensor is known.
     */
    @Override
    public void setPanel(SwipeDirection swipe) {
        view.selectModeButton(TabType.DESKTOP);
        view.showDefaultHeader();
        view.setStartVisible(true);
        view.setLinkSelectorVisible(false);
        closeSettings();

        FragmentTransaction transaction = view.getSupportFragmentManager().beginTransaction();
        view.applyAnimations(swipe, transaction);
        view.showSensorListFragment(transaction, SensorListMode.DEFAULT, null);
        if (app.sync.DeviceManager.getInstance().getEntriesCopy().isEmpty()) {
            view.showExperimentFragment(transaction);
        } else {
            view.showContentFragment(transaction);
        }
        transaction.commit();
        view.setContentVisible(true);
    }

    /**
     * The experiment tab: the sensor list in its experiment mode beside the graph.
     */
    @Override
    public void openExperiment() {
        showExperimentTab(SensorListMode.EXPERIMENT);
        showLinkSelector();
    }

    @Override
    public void openExperimentPanel() {
        openExperiment();
    }

    /**
     * The link tab: the link list beside the first link's settings, or beside the placeholder.
     */
    @Override
    public void openLinks() {
        view.selectModeButton(TabType.LINK);
        view.showDefaultHeader();
        view.setStartVisible(false);
        view.setBluetoothVisible(false);
        view.setAddLinkVisible(true);
        view.setLinkSelectorVisible(false);
        closeSettings();

        LinkListFragment list = new LinkListFragment();
        list.host = view;
        LinkListPresenterImpl listPresenter = new LinkListPresenterImpl(list);
        listPresenter.view = this;

        FragmentTransaction transaction = view.getSupportFragmentManager().beginTransaction();
        view.applyAnimations(SwipeDirection.BOTTOM_TO_TOP, transaction);
        transaction.replace(R.id.layout_control_container, list, LinkListFragment.getCanonicalClassName());
        List<Link> links = LinkManager.getInstance().copyLinks();
        if (links.isEmpty()) {
            view.showLinkSettingsFragment(transaction);
        } else {
            // The list selects its first link, so that link is the current one.
            listPresenter.restoreSelectedLink(links.get(0));
            view.showSensorLinksFragment(SwipeDirection.NONE, transaction, links.get(0));
        }
        transaction.commit();
        view.setContentVisible(true);
    }

    @Override
    public void openLinkPanel() {
        openLinks();
    }

    /**
     * The settings tab: the settings menu beside its first section, the general settings.
     */
    @Override
    public void openSettings() {
        view.selectModeButton(TabType.SETTINGS);
        view.showDefaultHeader();
        view.setStartVisible(false);
        view.setBluetoothVisible(false);
        view.setAddLinkVisible(false);
        view.setLinkSelectorVisible(false);
        closeSettings();

        SettingsMenuFragment menu = new SettingsMenuFragment();
        menu.activity = view;
        new SettingsMenuPresenter(menu).transitionListener = this;

        FragmentTransaction transaction = view.getSupportFragmentManager().beginTransaction();
        view.applyAnimations(SwipeDirection.BOTTOM_TO_TOP, transaction);
        transaction.replace(R.id.layout_control_container, menu, null);
        view.showGeneralSettingsFragment(transaction, SwipeDirection.NONE);
        transaction.commit();
        view.setContentVisible(true);
    }

    @Override
    public boolean isMenuOpen() {
        return view.settingsButton.isSelected();
    }

    /**
     * Back in version 3: the start screen.
     */
    @Override
    public void showWelcome() {
        setPanel(SwipeDirection.TOP_TO_BOTTOM);
    }

    /**
     * Back in version 4: the overview of the selected logger.
     */
    @Override
    public void showMainMenu() {
        Device device = LibHelper.getManager().currentDevice;
        if (device instanceof BleDevice2) {
            openLogger((BleDevice2) device, ConnectionType.DESKTOP);
        }
    }

    @Override
    public boolean isDrawerOpen() {
        // The main screen has no drawer.
        return false;
    }

    @Override
    public void closeDrawer() {
        // The main screen has no drawer to close.
    }

    @Override
    public boolean isLoggedIn() {
        return LibHelper.getManager().isConnected();
    }

    @Override
    public void onVisibility(boolean visible) {
        view.setContentVisible(visible);
    }

    @Override
    public void showContent() {
        view.setContentVisible(true);
    }

    @Override
    public void showFragment() {
        // Nothing calls this; every screen opens through its own method here.
    }

    /**
     * Runs when the activity resumes: the header shows the loop's state and time again.
     */
    @Override
    public void showProgress() {
        MainLoop loop = MainLoop.getInstance();
        onState(loop.state);
        onTime(loop.time);
    }

    /**
     * A new intent for the running activity (e.g. a device plugged in): look for devices.
     */
    @Override
    public void finishActivity() {
        LibHelper.getManager().refreshAll();
    }

    @Override
    public void hideKeyboard() {
        view.attachBinder(view.focusCatcher.getWindowToken());
    }

    @Override
    public void dismissDialog() {
        view.dismissLoadingDialog();
    }

    //----------------------------------------------------------------------------------------------
    // Header buttons

    /** The search icon: every device group looks for devices again. */
    @Override
    public void showSearch() {
        LibHelper.getManager().refreshAll();
    }

    /** The Bluetooth button: the scan filter beside the list of Bluetooth devices. */
    @Override
    public void connectDevice() {
        closeSettings();
        app.ble.control.DeviceListFragment list = new app.ble.control.DeviceListFragment();
        DeviceListPresenter listPresenter = new DeviceListPresenter(list);
        listPresenter.listener = this;

        BleFilterFragment filter = new BleFilterFragment();
        filter.activity = view;
        BluetoothScanPresenter scanPresenter = new BluetoothScanPresenter(filter);
        scanPresenter.activity = view;
        scanPresenter.controller = listPresenter;

        showPanels(filter, BleFilterFragment.getClassName(), list);
    }

    /** The add-link button of the link tab. */
    @Override
    public void hideBottomBar() {
        LinkListFragment list = findLinkList();
        if (list != null) {
            list.presenter.onAddLinkClicked();
        }
    }

    /** The play button: starts or pauses the measurement. */
    @Override
    public void reloadContent() {
        MainLoop loop = MainLoop.getInstance();
        if (loop.state == MainLoop.LoopState.PAUSE) {
            // In the "new experiment" graph mode every start begins a new run from zero.
            if (PreferencesHelper.getInstance().getGraphMode() == PreferencesHelper.ExperimentMode.NEW) {
                startRun();
            }
            loop.stopSlaveUpdates();
            loop.startLogging();
        } else {
            loop.stop(true);
            loop.startSlaveUpdates();
        }
    }

    /** The restart button: the loop stops, every run is dropped and a first run starts from zero. */
    @Override
    public void refreshMenu() {
        zeroLoop();
        ExperimentManager.getInstance().reset();
        ExperimentManager.getInstance().createExperiment();
        addSeries();
        onTime(0);
    }

    /** The graph button: back to the graph beside the sensor list. */
    @Override
    public void restart() {
        view.showSensorListFragment(null, SensorListMode.EXPERIMENT, null);
        showGraph();
    }

    /** The table button: the measurement table beside its settings. */
    @Override
    public void clearState() {
        closeSettings();
        TableFragment table = new TableFragment();
        table.activity = view;
        new TablePresenter(table);

        app.table.SettingsFragment settings = new app.table.SettingsFragment();
        settings.activity = view;
        new app.table.SettingsPresenter(settings).controller = this;

        showPanels(settings, null, table);
        view.setGraphButtonState(2);
        view.setTableButtonState(3);
    }

    /** The picture button: the compass or the GPS position of the selected sensor. */
    @Override
    public void showLinkImage(UUID sensorId) {
        Channel channel = LibHelper.getManager().findSensorByUuid(sensorId);
        if (channel == null) {
            return;
        }
        BaseFragment fragment;
        if (channel.config.compassAxis != SensorConfig.Axis.NONE) {
            CompassFragment compass = new CompassFragment();
            new CompassPresenterImpl(compass, channel);
            fragment = compass;
        } else {
            GpsFragment gps = new GpsFragment();
            new GpsPresenterImpl(gps, channel);
            fragment = gps;
        }
        view.commitFragment(fragment, R.id.layout_content_container, null, null, SwipeDirection.NONE);
        view.setContentVisible(true);
        view.setLinkButtonState(3, sensorId);
        view.setGraphButtonState(2);
        view.setTableButtonState(2);
    }

    /** The legend toggle: an expanded legend (alpha 1) collapses, a collapsed one expands. */
    @Override
    public void openHelp() {
        if (view.legendContainer.getAlpha() != 1f) {
            view.expandLegend();
            return;
        }
        view.legendToggleText.setText(R.string.LEGEND_EXPAND);
        view.legendToggleImage.setImageResource(R.drawable.ic_expand);
        view.legendContainer.setAlpha(0.5f);

        int duration = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.legendToggleText.getLayoutParams();
        ValueAnimator marginAnimator = ValueAnimator.ofInt(params.leftMargin, 0);
        marginAnimator.addUpdateListener(new MarginAnimListener(view, params));
        marginAnimator.setDuration(duration);
        ValueAnimator heightAnimator = ValueAnimator.ofInt(view.legendScroll.getHeight(), 0);
        heightAnimator.addUpdateListener(new HeightAnimListener2(view));
        heightAnimator.setDuration(duration);
        heightAnimator.start();
        marginAnimator.start();
    }

    //----------------------------------------------------------------------------------------------
    // Link selector above the experiment list

    @Override
    public void toggleLinkSelector() {
        if (view.linkSelectorList.getVisibility() == View.VISIBLE) {
            view.collapseLinkSelector();
        } else {
            view.linkSelectorList.setVisibility(View.VISIBLE);
            view.linkSelectorToggle.setImageResource(R.drawable.ic_collapse);
        }
    }

    /** The selector's first row: every sensor. */
    @Override
    public void updateTitle() {
        filterByLink(null);
    }

    /** A link row of the selector: only that link's sensors. */
    @Override
    public void disconnectDevice(UUID linkId) {
        filterByLink(LinkManager.getInstance().findLink(linkId));
    }

    //----------------------------------------------------------------------------------------------
    // Main loop

    @Override
    public void onState(MainLoop.LoopState state) {
        boolean paused = state == MainLoop.LoopState.PAUSE;
        view.setPlayButtonState(paused ? 2 : 3);
        view.setRestartButtonState(paused ? 2 : 1);
    }

    /** The header clock, in the timer format of the general settings. */
    @Override
    public void onTime(double seconds) {
        PreferencesHelper.TimerFormat format = PreferencesHelper.getInstance().getTimerFormat();
        int whole = (int) seconds;
        if (format == PreferencesHelper.TimerFormat.MMSS) {
            view.experimentTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", whole / 60, whole % 60));
            view.timeUnitText.setText("");
        } else if (format == PreferencesHelper.TimerFormat.HHMM) {
            view.experimentTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", whole / 3600, whole / 60 % 60));
            view.timeUnitText.setText("");
        } else {
            view.experimentTimeText.setText(String.format(Locale.getDefault(), "%.1f", seconds));
            view.timeUnitText.setText(TextFormatter.formatUnit(ContextHelper.getInstance().getString(R.string.UNIT_SECOND)));
        }
    }

    //----------------------------------------------------------------------------------------------
    // Sensor list (control panel)

    /**
     * A sensor or link chosen in the list. In the experiment modes it is drawn; in the desktop modes
     * its screen opens, the one that the list's mode stands for.
     */
    @Override
    public void showSensorDetails(SwipeDirection direction, UUID uuid) {
        SensorListMode mode = view.getControlMode();
        Channel channel = LibHelper.getManager().findSensorByUuid(uuid);
        if (mode == SensorListMode.EXPERIMENT || mode == SensorListMode.EXPERIMENT_SETTINGS
                || mode == SensorListMode.LOGGING) {
            if (channel != null && channel.device.type == DeviceType.OSC) {
                OscChartFragment chart = new OscChartFragment();
                new ChannelPresenter(chart, (CalibratedDevice) channel);
                view.commitFragment(chart, R.id.layout_content_container, null, OscChartFragment.getFragmentName(), SwipeDirection.NONE);
                view.setContentVisible(true);
                view.setGraphButtonState(2);
            } else {
                chartController.selectId(uuid);
                showGraph();
            }
            boolean hasImage = channel != null && (channel.config.compassAxis != SensorConfig.Axis.NONE
                    || "gps".equals(channel.config.icon));
            view.setLinkButtonState(hasImage ? 2 : 4, uuid);
            return;
        }
        if (channel == null) {
            return;
        }
        switch (mode) {
            case GRAPH_SETTINGS:
                view.showSensorGraphFragment(direction, channel);
                break;
            case SAMPLING_FREQUENCY:
                view.showSamplingFrequencyFragment(direction, channel);
                break;
            case VISIBLE_INTERVAL:
                view.showVisibleIntervalFragment(direction, channel);
                break;
            case SI:
            case MODE:
                view.showSensorTableFragment(direction, channel, mode);
                break;
            default:
                DeviceEntry entry = app.sync.DeviceManager.getInstance().findEntry(uuid);
                if (entry == null) {
                    // Its device stopped: the list is about to drop it.
                    break;
                }
                if (entry.role == 3 && channel instanceof UsbMeasSensor) {
                    app.desktop.sensor.GeneratorFragment generator = new app.desktop.sensor.GeneratorFragment();
                    generator.host = view;
                    new GeneratorPresenterImpl(generator, (UsbMeasSensor) channel);
                    view.commitFragment(generator, R.id.layout_content_container, null, null, direction);
                } else {
                    view.showDeviceFragment(direction, entry);
                }
                break;
        }
    }

    /** A row of the device list: the sensor is chosen in the control list, which opens it. */
    @Override
    public void showSensorList(UUID uuid) {
        view.showSensorListFragment(null, SensorListMode.DEFAULT, uuid);
    }

    @Override
    public void openSensor(UUID sensorId) {
        showSensorList(sensorId);
    }

    /** The "search" text of the empty list: the Bluetooth screen. */
    @Override
    public void onStartScan() {
        connectDevice();
    }

    /** The list left its settings mode: the settings under it close. */
    @Override
    public void hideSettings() {
        closeSettings();
    }

    /** Settings of a link chosen in the experiment list. */
    @Override
    public void showLinkSettings(Link link) {
        app.experiment.ui.LinkSettingsFragment fragment = new app.experiment.ui.LinkSettingsFragment();
        new LinkSettingsPresenterImpl(fragment, link).controller = this;
        showSettings(fragment);
    }

    /** Settings of an oscilloscope chosen in the experiment list. */
    @Override
    public void showOscSettings(CalibratedDevice device) {
        OscSettingsFragment fragment = new OscSettingsFragment();
        new OscSettingsPresenter(fragment, device).listener = this;
        showSettings(fragment);
    }

    /** Settings of a sensor chosen in the experiment list. */
    @Override
    public void showChannelSettings(Channel channel) {
        SensorSettingsFragment fragment = new SensorSettingsFragment();
        new ExperimentPresenter(fragment, channel).callbacks = this;
        showSettings(fragment);
    }

    /** Settings of the generator chosen in the experiment list. */
    @Override
    public void showGeneratorSettings(UUID sensorId) {
        app.generator.GeneratorFragment fragment = new app.generator.GeneratorFragment();
        new SwitchController(fragment).parent = this;
        showSettings(fragment);
    }

    /** The first argument tells whether any sensor is known. */
    @Override
    public void setHasSensors(boolean hasSensors, boolean nothingSelected) {
        showDesktopContent(hasSensors);
    }

    /** The argument tells whether any sensor is known. */
    @Override
    public void setHasSensors(boolean hasSensors) {
        showDesktopContent(hasSensors);
    }

    //----------------------------------------------------------------------------------------------
    // Desktop screens

    /** A sensor screen changed a sensor's settings: its row in the list follows. */
    @Override
    public void onSensorChanged(UUID deviceId) {
        SensorListFragment list = findSensorList();
        if (list != null) {
            list.updateSensorVisibility(deviceId);
        }
    }

    /** A sensor's mode changed: every row of the list is drawn again. */
    @Override
    public void refreshSensorList() {
        SensorListFragment list = findSensorList();
        if (list != null) {
            list.refreshList();
        }
    }

    /** A sensor screen is shown: the list takes the mode that stands for it. */
    @Override
    public void onModeSelected(SensorListMode mode) {
        view.applyControlMode(mode);
    }

    /** Details row. */
    @Override
    public void showSensorDescription(Channel sensor) {
        view.showSensorDetailsFragment(SwipeDirection.RIGHT_TO_LEFT, sensor);
    }

    /** Mode row. */
    @Override
    public void showSensorModes(SwipeDirection direction, Channel sensor) {
        view.showSensorTableFragment(direction, sensor, SensorListMode.MODE);
    }

    /** Unit row. */
    @Override
    public void showSensorUnits(SwipeDirection direction, Channel sensor) {
        view.showSensorTableFragment(direction, sensor, SensorListMode.SI);
    }

    /** Graph settings row. */
    @Override
    public void showSensorGraph(SwipeDirection direction, Channel sensor) {
        view.showSensorGraphFragment(direction, sensor);
    }

    /** Sampling frequency row. */
    @Override
    public void showSensorFrequency(Channel sensor) {
        view.showSamplingFrequencyFragment(SwipeDirection.RIGHT_TO_LEFT, sensor);
    }

    /** Visible interval row. */
    @Override
    public void showSensorInterval(Channel sensor) {
        view.showVisibleIntervalFragment(SwipeDirection.RIGHT_TO_LEFT, sensor);
    }

    /** Calibration row, after the password. */
    @Override
    public void showSensorCalibration(Channel sensor) {
        openCalibration(sensor);
    }

    /** Calibration icon of the device list, after the password. */
    @Override
    public void openSensorCalibration(Channel sensor) {
        openCalibration(sensor);
    }

    /** Line or point colour row of the graph settings. */
    @Override
    public void onModeChanged(SwipeDirection direction, GraphMode mode, Channel sensor) {
        ColorFragment fragment = new ColorFragment();
        fragment.host = view;
        new ColorPresenterImpl(fragment, mode, sensor).sensorController = this;
        view.commitFragment(fragment, R.id.layout_content_container, null, ColorFragment.getClassName(), direction);
    }

    /** Line thickness or point size row of the graph settings. */
    @Override
    public void onModeClicked(SwipeDirection direction, GraphMode mode, Channel sensor) {
        SensorThicknessFragment fragment = new SensorThicknessFragment();
        fragment.activity = view;
        new ThicknessPresenter(fragment, mode, sensor).sensorListListener = this;
        view.commitFragment(fragment, R.id.layout_content_container, null, null, direction);
    }

    //----------------------------------------------------------------------------------------------
    // Experiment settings (settings panel under the list)

    /** A setting that changes the drawing: the graph is drawn again. */
    @Override
    public void onSettingsChanged(UUID uuid) {
        chartController.onDataChanged();
    }

    /** A sensor's mode changed: its points of the other mode leave the current run. */
    @Override
    public void clearSensorPoints(Channel experiment) {
        chartController.onExportItem(ExperimentManager.getInstance().getLastExperiment(), experiment.uuid,
                new ArrayList<Entry>());
    }

    /** Mode row of a sensor's settings. */
    @Override
    public void openModes(Channel experiment) {
        ExperimentModeFragment fragment = new ExperimentModeFragment();
        fragment.backHandler = view;
        ExperimentModePresenterImpl presenter = new ExperimentModePresenterImpl(fragment, experiment);
        presenter.navigator = this;
        presenter.settingsStore = this;
        showSettings(fragment);
    }

    /** Unit row of a sensor's settings. */
    @Override
    public void openSettings(Channel sensor) {
        SiFragment fragment = new SiFragment();
        fragment.host = view;
        SiPresenter presenter = new SiPresenter(fragment, sensor);
        presenter.controller = this;
        presenter.chart = this;
        showSettings(fragment);
    }

    /** Experiment number row: which runs are drawn. */
    @Override
    public void showNumbers() {
        ExperimentNumberFragment fragment = new ExperimentNumberFragment();
        fragment.backHandler = view;
        new ExperimentNumberPresenterImpl(fragment);
        showSettings(fragment);
    }

    /** Whether the export buttons work: the loop is paused and a run holds data. */
    @Override
    public boolean canExportGraph() {
        return canExport();
    }

    /** Export button of a sensor's or link's settings: that sensor or link only. */
    @Override
    public void exportGraph(UUID uuid) {
        exportId = uuid;
        Link link = LinkManager.getInstance().findLink(uuid);
        Channel channel = LibHelper.getManager().findSensorByUuid(uuid);
        String name = link != null ? link.title : channel != null ? channel.getCaption() : "";
        view.createExportDocument(name + ".xlsx");
    }

    /** Oscilloscope settings: a channel's colour row. */
    @Override
    public void openChannelColor(UUID deviceId, int channel) {
        ChannelColorFragment fragment = new ChannelColorFragment();
        fragment.navigator = view;
        new ColorPickerPresenter(fragment, channel, ChannelSettings.getInstance(deviceId));
        showSettings(fragment);
    }

    /** The oscilloscope is gone: its settings close. */
    @Override
    public void onDeviceRemoved(UUID deviceId) {
        closeSettings();
    }

    /** Generator settings: a channel's row. */
    @Override
    public void onWaveformSelected(int waveformIndex) {
        GeneratorChannelFragment fragment = new GeneratorChannelFragment();
        fragment.navigator = view;
        new GeneratorChannelPresenterImpl(fragment, waveformIndex);
        showSettings(fragment);
    }

    //----------------------------------------------------------------------------------------------
    // Table and export

    @Override
    public boolean canExport() {
        return MainLoop.getInstance().state == MainLoop.LoopState.PAUSE && ExperimentManager.getInstance().hasData();
    }

    /** Export button of the table: every shown sensor. */
    @Override
    public void onExport() {
        exportId = null;
        view.createExportDocument(ContextHelper.getInstance().getString(R.string.EXPORT_XLSX_SUMMARY_TABLE) + ".xlsx");
    }

    /** The document picked for an export: the file is written off the main thread. */
    @Override
    public void saveFile(FileOutputStream stream, String name, Uri uri) {
        view.showLoadingDialog();
        long startTime = Clock.now();
        if (exportId == null) {
            new Thread(new ExportFileTask(this, stream, startTime, name)).start();
        } else {
            new Thread(new ExportXlsxTask(this, exportId, stream, startTime, name)).start();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Links

    @Override
    public void refreshLinkList() {
        openLinks();
    }

    @Override
    public void showEmptyState() {
        view.showLinkSettingsFragment(null);
    }

    @Override
    public void animateLinkSelection(SwipeDirection direction, Link link) {
        view.showSensorLinksFragment(direction, null, link);
    }

    /** A link's sensors changed: its row in the link list follows. */
    @Override
    public void onLinkSensorsChanged(UUID linkId) {
        LinkListFragment list = findLinkList();
        if (list != null) {
            list.presenter.onLinkUpdated(linkId);
        }
    }

    /** A link's caption changed: its row in the link list follows. */
    @Override
    public void onLinkCaptionChanged(UUID linkId) {
        onLinkSensorsChanged(linkId);
    }

    //----------------------------------------------------------------------------------------------
    // Logger

    /**
     * The logging icon of a Bluetooth device (in the device list or the Bluetooth list): the
     * logger's overview beside its experiments.
     */
    @Override
    public void openLogger(BleDevice2 device, ConnectionType type) {
        closeSettings();
        // Another sensor's logger: that sensor becomes the logger's device and its runs are read.
        if (LibHelper.getManager().currentDevice != device) {
            LibHelper.getManager().currentDevice = null;
        }
        LoggingDeviceFragment fragment = new LoggingDeviceFragment();
        fragment.activity = view;
        fragment.menu = this;
        new DeviceSamplingPresenter(fragment, device).view = this;

        FragmentTransaction transaction = view.getSupportFragmentManager().beginTransaction();
        view.applyAnimations(SwipeDirection.RIGHT_TO_LEFT, transaction);
        transaction.replace(R.id.layout_control_container, fragment, LoggingDeviceFragment.getCanonicalClassName());
        view.showRecorderFragment(SwipeDirection.NONE, transaction);
        transaction.commit();
    }

    /** Experiments tab of the logger overview. */
    @Override
    public void showLoggerExperiments() {
        view.showRecorderFragment(SwipeDirection.TOP_TO_BOTTOM, null);
    }

    /** Settings tab of the logger overview. */
    @Override
    public void showLoggerSettings() {
        view.showInfoFragment(SwipeDirection.BOTTOM_TO_TOP);
    }

    /** The logger's figures were read again: so is its experiment list. */
    @Override
    public void onDataUpdated() {
        ExperimentListFragment list = (ExperimentListFragment)
                view.getSupportFragmentManager().findFragmentByTag(ExperimentListFragment.getLogTag());
        if (list != null && list.isVisible()) {
            list.listener.onReady();
        }
    }

    /** The logger left the device list: back to the desktop. */
    @Override
    public void onLoggingStarted() {
        setPanel(SwipeDirection.TOP_TO_BOTTOM);
    }

    /** Sampling frequency row of the logger settings. */
    @Override
    public void showLoggerSampling() {
        SamplingFragment fragment = new SamplingFragment();
        fragment.activity = view;
        new SamplingOptionsPresenter(fragment);
        view.commitFragment(fragment, R.id.layout_content_container, null, SamplingFragment.getLogTag(), SwipeDirection.RIGHT_TO_LEFT);
    }

    /** The logger was told to start logging on its own: back to the desktop. */
    @Override
    public void onStartLogging() {
        setPanel(SwipeDirection.TOP_TO_BOTTOM);
    }

    /** A downloaded logger experiment opened: its sensors in the list beside the graph. */
    @Override
    public void openDownloadedRun(int runIndex) {
        LibHelper.getManager().currentIndex = runIndex;
        // The run becomes the one run of the graph and table, from zero as the restart button
        // makes it: each logged channel's downloaded values, a period over its dividers apart.
        refreshMenu();
        Experiment run = ExperimentManager.getInstance().getLastExperiment();
        MeasureSession session = LibHelper.getManager().currentDevice.dataSet;
        app.sync.DeviceManager entries = app.sync.DeviceManager.getInstance();
        entries.updateIndices();
        Map<UUID, List<Entry>> points = new HashMap<>();
        for (int i = 0; i < session.getEntryCount(runIndex); i++) {
            ChannelEntry logged = session.findEntry(runIndex, i);
            if (logged == null || entries.findEntry(logged.channel.uuid) == null) continue;
            double[] values = logged.channel.history.get(runIndex);
            double step = session.getBatchPeriod(runIndex) / logged.channel.config.periodDiv / logged.divider;
            List<Entry> line = new ArrayList<>();
            for (int k = 0; k < values.length; k++) {
                String time = String.format(Locale.getDefault(), "%.2f", k * step);
                if (!run.hasSeries(time)) run.addSeries(time, entries.getShownEntries().size());
                run.setValue(time, entries.findEntry(logged.channel.uuid).index, logged.channel.formatValue(values[k]));
                line.add(new Entry((float) (k * step), (float) values[k]));
            }
            points.put(logged.channel.uuid, line);
        }
        chartController.onExportData(run, points);
        ExperimentManager.getInstance().notifyDataChanged();
        showExperimentTab(SensorListMode.LOGGING);
    }

    //----------------------------------------------------------------------------------------------
    // Calibration

    public final void openCalibration(Channel sensor) {
        closeSettings();
        CalibrationFragment content = new CalibrationFragment();
        content.hostActivity = view;
        CalibrationPresenter2 calibration = new CalibrationPresenter2(content, sensor);

        CalibrationControlFragment control = new CalibrationControlFragment();
        control.hostActivity = view;
        CalibrationControlPresenter controls = new CalibrationControlPresenter(control, sensor);
        controls.presenter = calibration;
        controls.activity = view;

        showPanels(control, CalibrationControlFragment.classTag(), content);
    }

    //----------------------------------------------------------------------------------------------
    // Settings tab

    /** General section. */
    @Override
    public void animateFadeIn(SwipeDirection direction) {
        view.showGeneralSettingsFragment(null, direction);
    }

    /** Graph section. */
    @Override
    public void animateSlideRight(SwipeDirection direction) {
        GraphSettingsFragment fragment = new GraphSettingsFragment();
        fragment.activity = view;
        new GraphSettingsPresenter(fragment).listener = this;
        view.commitFragment(fragment, R.id.layout_content_container, null, null, direction);
    }

    /** Language section. */
    @Override
    public void animateFadeOut(SwipeDirection direction) {
        List<MenuItem> languages = new ArrayList<>();
        languages.add(new MenuItem(view.getString(R.string.LANGUAGE_RUSSIAN), R.drawable.flag_ru));
        languages.add(new MenuItem(view.getString(R.string.LANGUAGE_ENGLISH), R.drawable.flag_en));
        LanguageFragment fragment = new LanguageFragment();
        fragment.activity = view;
        new LanguageSettingsPresenter(fragment, languages);
        view.commitFragment(fragment, R.id.layout_content_container, null, null, direction);
    }

    /** Theme section. */
    @Override
    public void animateSlideLeft(SwipeDirection direction) {
        ThemeFragment fragment = new ThemeFragment();
        fragment.activity = view;
        new ThemePresenterImpl(fragment).themeListener = this;
        view.commitFragment(fragment, R.id.layout_content_container, null, null, direction);
    }

    /** About section. */
    @Override
    public void animateZoom(SwipeDirection direction) {
        AboutFragment fragment = new AboutFragment();
        fragment.activity = view;
        new AboutPresenter(fragment);
        view.commitFragment(fragment, R.id.layout_content_container, null, null, direction);
    }

    /** Experiment duration row of the general settings. */
    @Override
    public void showDuration() {
        DurationFragment fragment = new DurationFragment();
        fragment.activity = view;
        new DurationPresenterImpl(fragment);
        view.commitFragment(fragment, R.id.layout_content_container, null,
                DurationFragment.class.getCanonicalName(), SwipeDirection.RIGHT_TO_LEFT);
    }

    /** GPS switch of the general settings: the GPS search runs again. */
    @Override
    public void refreshGpsSearch() {
        LibHelper.getManager().findGroupByClass(VirtualGpsSearch.class).refresh();
    }

    /**
     * Timer interval of the general settings: the loop takes it. In the "new experiment" graph mode
     * a new run starts from zero; otherwise the one run starts again from zero, as on restart.
     */
    @Override
    public void onTimerIntervalChanged() {
        if (PreferencesHelper.getInstance().getGraphMode() == PreferencesHelper.ExperimentMode.NEW) {
            startRun();
        } else {
            refreshMenu();
        }
    }

    /** Graph mode of the graph settings: the graph is drawn in the new mode. */
    @Override
    public void onModeChanged() {
        chartController.onDataChanged();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The program has one theme; ThemePresenterImpl has stored the choice.
    }

    //----------------------------------------------------------------------------------------------
    // Device entries

    /** A new device may be a slave, which the loop polls while it is paused. */
    @Override
    public void onEntryAdded(DeviceEntry entry) {
        MainLoop loop = MainLoop.getInstance();
        if (loop.state == MainLoop.LoopState.PAUSE) {
            loop.startSlaveUpdates();
        }
    }

    @Override
    public void onEntryUpdated(DeviceEntry entry) {
        // The lists and the graph follow their entries themselves.
    }

    /**
     * A sensor gone: the lists and the graph follow their entries themselves; the desktop screen or
     * the experiment settings open on it close.
     */
    @Override
    public void onEntryRemoved(DeviceEntry entry) {
        SensorListFragment list = findSensorList();
        if (list == null) {
            return;
        }
        DesktopSensorListPresenter presenter = (DesktopSensorListPresenter) list.presenter;
        SensorListMode mode = list.adapter.displayMode;
        if (mode == SensorListMode.EXPERIMENT_SETTINGS && entry.deviceId.equals(presenter.selectedId)) {
            presenter.onModeClick(mode, entry.deviceId);
        } else if (mode != SensorListMode.EXPERIMENT && mode != SensorListMode.LOGGING
                && entry.deviceId.equals(presenter.lastRequestedId)) {
            setPanel(SwipeDirection.NONE);
        }
    }

    /** A sensor whose device stopped is on its way out. */
    @Override
    public void onEntryHidden(DeviceEntry entry) {
        onEntryRemoved(entry);
    }

    //----------------------------------------------------------------------------------------------
    // Helpers

    /** Series for every known sensor, on the last run. */
    public final void addSeries() {
        for (DeviceEntry entry : app.sync.DeviceManager.getInstance().getEntriesCopy()) {
            chartController.onEntryAdded(entry);
        }
    }

    /** The loop takes the timer interval and counts from zero; a run that holds time is kept. */
    public final void startRun() {
        MainLoop loop = MainLoop.getInstance();
        if (loop.time > 0) {
            ExperimentManager.getInstance().createExperiment();
        }
        zeroLoop();
        onTime(0);
    }

    /** The loop takes the timer interval and counts from zero; every channel is read from its start. */
    final void zeroLoop() {
        MainLoop.getInstance().setPeriod(PreferencesHelper.getInstance().getTimerInterval());
        for (DeviceGroup group : LibHelper.getManager().groups) {
            for (Device device : group.devices) {
                device.refreshChannels();
            }
        }
    }

    /** The experiment tab: the sensor list in the given mode beside the graph. */
    public final void showExperimentTab(SensorListMode mode) {
        view.selectModeButton(TabType.EXPERIMENT);
        view.showExperimentHeader();
        closeSettings();
        view.showSensorListFragment(null, mode, null);
        showGraph();
    }

    public final void showGraph() {
        view.setContentVisible(false);
        view.setGraphButtonState(3);
        view.setTableButtonState(2);
    }

    /** A screen in the control panel beside one in the content panel, sliding in together. */
    public final void showPanels(Fragment control, String controlTag, Fragment content) {
        FragmentTransaction transaction = view.getSupportFragmentManager().beginTransaction();
        view.applyAnimations(SwipeDirection.RIGHT_TO_LEFT, transaction);
        transaction.replace(R.id.layout_control_container, control, controlTag);
        transaction.replace(R.id.layout_content_container, content, null);
        transaction.commit();
        view.setContentVisible(true);
    }

    /** Placeholder or device list beside the desktop list, by whether any sensor is known. */
    public final void showDesktopContent(boolean hasSensors) {
        Fragment content = view.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        if (hasSensors && content instanceof NoSensorsFragment) {
            view.showContentFragment(null);
        } else if (!hasSensors && content instanceof app.desktop.sensor.DeviceListFragment) {
            view.showExperimentFragment(null);
        }
    }

    public final void showLinkSelector() {
        List<Link> links = LinkManager.getInstance().getMultiPointLinks();
        view.showLinkSelector(links);
        view.setLinkSelectorVisible(!links.isEmpty());
        view.collapseLinkSelector();
        Object data = SharedState.getInstance().data;
        view.selectLink(data instanceof Link ? ((Link) data).uuid : MainActivity.ALL_LINKS_TAG);
    }

    /** The experiment list shows every sensor (null) or one link's sensors. */
    public final void filterByLink(Link link) {
        SharedState state = SharedState.getInstance();
        state.version = link == null ? 1 : 2;
        state.data = link;
        view.selectLink(link == null ? MainActivity.ALL_LINKS_TAG : link.uuid);
        view.linkSelectorTitle.setText(link == null ? view.getString(R.string.LEFT_MEASUREMENT_FILTER_SENSORS) : link.getTitle());
        view.collapseLinkSelector();
        view.refreshControlFragment();
    }

    /** The settings panel under the control list, which then takes only the height it needs. */
    public final void showSettings(BaseFragment fragment) {
        android.view.ViewGroup.LayoutParams controlParams = view.controlContainer.getLayoutParams();
        controlParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        view.controlContainer.setLayoutParams(controlParams);
        android.view.ViewGroup.LayoutParams settingsParams = view.settingsContainer.getLayoutParams();
        settingsParams.height = 0;
        view.settingsContainer.setLayoutParams(settingsParams);
        view.settingsContainer.setVisibility(View.VISIBLE);
        view.commitFragment(fragment, R.id.layout_settings_container, null, null, SwipeDirection.NONE);
    }

    public final void closeSettings() {
        if (view.isSettingsVisible()) {
            view.hideSettingsContainer();
        }
    }

    public final SensorListFragment findSensorList() {
        SensorListFragment list = (SensorListFragment)
                view.getSupportFragmentManager().findFragmentByTag(SensorListFragment.getTagName());
        return list != null && list.isVisible() ? list : null;
    }

    public final LinkListFragment findLinkList() {
        return (LinkListFragment) view.getSupportFragmentManager().findFragmentByTag(LinkListFragment.getCanonicalClassName());
    }
}
