package ru.rl.rl4android.main;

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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ble.control.DeviceListFragment;
import app.ble.device.BleDevice2;
import app.bus.DeviceType;
import app.context.ContextHolder;
import app.device.EventRelay;
import app.device.ColorHelper;
import app.device.ContextHelper;
import app.device.FormatHelper;
import app.device.LibHelper;
import app.device.LinkManager;
import app.device.PreferencesHelper;
import app.experiment.ui.ExperimentManager;
import app.loop.MainLoop;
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

    /** Attaches the stand-ins that a comma-separated list names, as StartMain's -Ddevices= gives it. */
    public static void attach(String names) {
        for (String name : names.split(",")) {
            switch (name.trim()) {
                case "ble":
                    bleSensors();
                    break;
                case "":
                    break;
                default:
                    throw new IllegalArgumentException("no stand-in named " + name);
            }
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
        if (!await(() -> device.state == 2)) {
            throw new AssertionError("not connected: " + serial);
        }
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
     * Runs the main looper until the condition holds or 20 s have passed, letting the app's own
     * threads run between the turns; false when it never held.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public static void reset() {
        if (MainLoop.instance != null) {
            MainLoop.instance.stop(false);
            MainLoop.instance.stopSlaveUpdates();
        }
        MainLoop.instance = null;
        EventRelay.instance = null;
        BleSensor.outOfRange();
        LibHelper.instance = null;
        ContextHolder.instance = null;
        ContextHelper.instance = null;
        ColorHelper.instance = null;
        PreferencesHelper.instance = null;
        SettingsManager.instance = null;
        FormatHelper.instance = null;
        app.sync.DeviceManager.instance = null;
        LinkManager.instance = null;
        ExperimentManager.instance = null;
        SharedState.instance = null;
        DefaultLanguage.defaultLanguage = "ru";
        RlApp.version = 1;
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

    public static Fragment in(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }
}
