package ru.rl.rl4android.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ble.control.DeviceListFragment;
import app.ble.device.BleDevice2;
import app.bus.DeviceType;
import app.context.ContextHolder;
import app.core.Device;
import app.core.DeviceGroup;
import app.device.EventRelay;
import app.device.ColorHelper;
import app.device.ContextHelper;
import app.device.FormatHelper;
import app.device.LibHelper;
import app.device.LinkManager;
import app.device.PreferencesHelper;
import app.device.manager.DeviceManager;
import app.device.mux.UsbHidMonitor;
import app.device2.UsbOscScanner;
import app.experiment.ui.ExperimentManager;
import app.gps2.GpsTracker;
import app.loop.MainLoop;
import app.meas.UsbSensorManager;
import app.osc.ChannelSettings;
import app.prefs.SettingsManager;
import app.sensor.list.SensorListFragment;
import app.sensor.list.SharedState;
import app.sensor.translation.DefaultLanguage;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.rl.rl4.R;
import standin.ble.BleSensor;
import standin.usb.MeasUnit;
import standin.usb.Oscilloscope;
import standin.usb.SensorBox;
import standin.usb.UsbStandIn;

/**
 * The program as a test runs it: Robolectric starts MainActivity after the manifest's RlApp, and
 * after each test the singletons that RlApp and the getInstance methods create only when absent are
 * dropped, so the next test's start makes them again as a new process would.
 */
public final class App {

    static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Another activity (the document picker, say) covers the program and closes again: the program
     * pauses and stops, takes what happens meanwhile (the other activity's result), then resumes.
     */
    public static void away(Runnable meanwhile) {
        controller.pause().stop();
        meanwhile.run();
        controller.restart().resume();
        idle();
    }

    /**
     * Attaches the stand-ins that a comma-separated list names, as StartMain's -Ddevices= gives it.
     * The USB devices go in first: the BLE sensors' radio starts the program, whose start looks for
     * USB devices.
     */
    public static void attach(String names) {
        boolean ble = false;
        for (String name : names.split(",")) {
            switch (name.trim()) {
                case "ble":
                    ble = true;
                    break;
                case "hid":
                    sensorBox();
                    break;
                case "meas":
                    measUnit();
                    break;
                case "osc":
                    oscilloscope();
                    break;
                case "":
                    break;
                default:
                    throw new IllegalArgumentException("no stand-in named " + name);
            }
        }
        if (ble) {
            bleSensors();
        }
    }

    /**
     * Bluetooth on, and two BLE sensors in range: a physics lab (voltage, temperature) and an
     * ecology lab (humidity, temperature).
     */
    public static BleSensor[] bleSensors() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleSensor physics = new BleSensor("BLEU_Phys", "1210034").channel(0x0A05, 16, 2).channel(0x0A06, 16, 1);
        physics.slots[0].reading = 2560;
        physics.slots[1].reading = 1200;
        BleSensor ecology = new BleSensor("BLEU_Eco", "1210071").channel(0x0A07, 12, 1).channel(0x0A06, 12, 1);
        ecology.slots[0].reading = 450;
        ecology.slots[1].reading = 1300;
        ecology.rssi = -80;
        return new BleSensor[]{physics.inRange(), ecology.inRange()};
    }

    /**
     * A USB sensor box: a voltage sensor (its ±2 V and ±10 V ranges in slots 0 and 1, both
     * measuring 0.5 V), a temperature sensor at 20 °C and a controlled voltage source, keeping
     * real time.
     */
    public static SensorBox sensorBox() {
        SensorBox box = new SensorBox("0000000000001257", 0x0A05, 0x0A05, 0x0A06, 0xFF01);
        box.readings[0] = 2560;
        box.readings[1] = 2150;
        box.readings[2] = 1200;
        box.realTime = true;
        box.plugIn();
        return box;
    }

    /**
     * A MEAS device: a greenhouse module at bus address 16 measuring air temperature 22.5 °C, air
     * humidity 60 %, soil humidity 35 % and light 1200 lx, its fan set to 20 % and its lamp off.
     */
    public static MeasUnit measUnit() {
        MeasUnit unit = new MeasUnit("GlassHouse1", "MEAS20231107", 16);
        float[] values = {22.5f, 60, 35, 1200, 20, 0};
        for (int id = 0; id < values.length; id++) {
            unit.values.put(id, values[id]);
        }
        unit.plugIn();
        return unit;
    }

    /** An oscilloscope: a 1 kHz sine of 2 V amplitude at channel 1, 1 V at channel 2. */
    public static Oscilloscope oscilloscope() {
        Oscilloscope scope = new Oscilloscope("Oscill_v1", "OSC1000000000042");
        scope.amplitude[0] = 2;
        scope.dc[1] = 1;
        scope.plugIn();
        return scope;
    }

    /**
     * Starts the program with the sensors in range and location permission held, and runs the
     * Bluetooth button's scan through.
     */
    public static MainActivity scan(BleSensor... sensors) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (BleSensor sensor : sensors) {
            sensor.inRange();
        }
        MainActivity activity = start();
        activity.bluetoothButton.performClick();
        for (int i = 0; i < 6; i++) {
            idle();
        }
        return activity;
    }

    /** Taps the sensor's row on the Bluetooth screen and waits for the connection to complete. */
    public static BleDevice2 connect(MainActivity activity, String serial) throws InterruptedException {
        DeviceListFragment list = (DeviceListFragment) in(activity, R.id.layout_content_container);
        int row = 0;
        while (!list.adapter.devices.get(row).name.replace("-", "").equals(serial)) {
            row++;
        }
        list.recyclerView.getChildAt(row).performClick();
        BleDevice2 device = (BleDevice2) LibHelper.getBleManager().findDeviceByCodeAndType(DeviceType.BLE, serial);
        until(() -> device.state == 2);
        idle();
        return device;
    }

    /**
     * The document picker that the program started: the user picks a document of this name, which
     * the program then writes through the stream given.
     */
    public static void pick(MainActivity activity, String name, FileOutputStream stream) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Intent picked = new Intent().setData(Uri.parse("content://" + Documents.AUTHORITY + "/" + name));
        shadowOf(activity.getContentResolver()).registerOutputStream(picked.getData(), stream);
        away(() -> shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked));
    }

    /** The documents app behind the picker: it tells a document's name. */
    public static class Documents extends ContentProvider {
        static final String AUTHORITY = "standin.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs what the main looper holds, animations included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Lets time pass until the condition holds, failing after 20 s: Robolectric's clock, which
     * paces the device stand-ins, runs the main looper as fast as the real clock, which paces the
     * program's own threads and timers.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long last = start, now; !condition.getAsBoolean(); last = now) {
            Thread.sleep(20);
            now = System.currentTimeMillis();
            assertTrue("still waiting after 20 s", now - start < 20000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        }
    }

    /** Whether the USB device groups have finished looking for devices. */
    public static boolean searched() {
        DeviceManager manager = LibHelper.getManager();
        return !alive(((UsbHidMonitor) manager.findGroupByClass(UsbHidMonitor.class)).checkThread)
                && !alive(((UsbSensorManager) manager.findGroupByClass(UsbSensorManager.class)).searchThread)
                && !alive(((UsbOscScanner) manager.findGroupByClass(UsbOscScanner.class)).scanThread);
    }

    static boolean alive(Thread thread) {
        return thread != null && thread.isAlive();
    }

    public static void reset() {
        if (MainLoop.instance != null) {
            MainLoop.instance.stop(false);
            MainLoop.instance.stopSlaveUpdates();
        }
        MainLoop.instance = null;
        EventRelay.instance = null;
        BleSensor.outOfRange();
        UsbStandIn.unplugAll();
        if (LibHelper.instance != null) {
            // The USB devices' read threads end once their devices are closed.
            for (DeviceGroup group : LibHelper.getManager().groups) {
                for (Device device : new ArrayList<>(group.devices)) {
                    if (device.type == DeviceType.HID || device.type == DeviceType.MEAS
                            || device.type == DeviceType.OSC) {
                        device.updateChannels();
                    }
                }
            }
        }
        LibHelper.instance = null;
        ContextHolder.instance = null;
        ContextHelper.instance = null;
        ColorHelper.instance = null;
        PreferencesHelper.instance = null;
        SettingsManager.instance = null;
        FormatHelper.instance = null;
        app.sync.DeviceManager.instance = null;
        ChannelSettings.instances.clear();
        LinkManager.instance = null;
        ExperimentManager.instance = null;
        SharedState.instance = null;
        GpsTracker.instance = null;
        DefaultLanguage.defaultLanguage = "ru";
        RlApp.version = 1;
    }

    /** The texts of one view in every row that a sensor list shows, top down. */
    public static List<String> column(SensorListFragment list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            texts.add(((TextView) list.recyclerView.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The value that a sensor list shows beside a title, or null. */
    public static String value(SensorListFragment list, String title) {
        int row = column(list, R.id.text_title).indexOf(title);
        return row < 0 ? null : column(list, R.id.text_value).get(row);
    }

    /** What a view shows, as StartMain prints it. */
    public static String shown(View view) {
        StringBuilder out = new StringBuilder();
        StartMain.print(view, "", out);
        return out.toString();
    }

    /** The texts of a view's text children, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** What the sensor list shows, a "title value unit" line a sensor (links left out). */
    public static List<String> rows(SensorListFragment list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            View row = list.recyclerView.getChildAt(i);
            if (row.findViewById(R.id.text_value) != null) rows.add(((TextView) row.findViewById(R.id.text_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text_value)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text_si)).getText());
        }
        return rows;
    }

    /** A sheet's rows as text, the cells of each joined by spaces. */
    public static List<String> cells(XSSFSheet sheet) {
        DataFormatter format = new DataFormatter();
        List<String> rows = new ArrayList<>();
        for (Row row : sheet) {
            StringBuilder text = new StringBuilder();
            row.forEach(cell -> text.append(text.length() == 0 ? "" : " ").append(format.formatCellValue(cell)));
            rows.add(text.toString());
        }
        return rows;
    }

    /** Types into a field and ends the input as the keyboard's Done key does. */
    public static void type(TextView field, String text) {
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** The settings button of a row of the sensor list: the settings panel opened under it. */
    public static Fragment settings(MainActivity activity, int row) {
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        list.recyclerView.getChildAt(row).findViewById(R.id.button_settings).performClick();
        idle();
        return in(activity, R.id.layout_settings_container);
    }

    /** The graph settings set to begin a new run at each start, then the experiment tab again. */
    public static void newRunEachStart(MainActivity activity) {
        activity.settingsButton.performClick();
        idle();
        in(activity, R.id.layout_control_container).getView().findViewById(R.id.layout_graph_settings).performClick();
        idle();
        in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_graph_mode_restart).performClick();
        idle();
        activity.experimentButton.performClick();
        idle();
    }

    public static Fragment in(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }
}
