/*
 * Checks the data logger screens of a connected BLE sensor: listing the runs stored on the device,
 * downloading and opening them, erasing them, writing logging settings and starting a recording,
 * and finding the sensor again after a disconnect. Each test fills the BleSensor objects before
 * scanning, connects, then opens the logger through loggerFromDesktop, which sets overview and
 * waits for the experiment count. experiments, row and openable read the run list in the content
 * area; openable judges a run downloaded by the drawable on its button.
 */
package app.logging.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rl.rl4android.main.App.in;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.control.BleFilterFragment;
import app.ble.control.DeviceListFragment;
import app.ble.device.BleDevice2;
import app.core.Channel;
import app.device.LibHelper;
import app.loop.MainPresenter;
import app.sensor.list.SensorListFragment;
import app.sensor.list.SensorListMode;
import app.table.TableFragment;

import b.b.a.a.d.Entry;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.ble.BleSensor;

/**
 * The data logger of a BLE sensor, opened from the desktop list's logger icon (job 25).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class LoggerTest {

    MainActivity activity;
    BleSensor sensor;
    BleDevice2 device;
    /**
     * Set by loggerFromDesktop to the logger overview in the control container.
     */
    LoggingDeviceFragment overview;

    @After
    public void end() {
        App.reset();
    }

    /** A run of the physics lab's temperature slot: five rows a second apart, from 20 °C up. */
    static BleSensor.Batch run(long start, int first) {
        // The batch takes start as its first argument and 1000 as its period in ms. The
        // temperature slot's divider is 1, so that slot is recorded. Rows rise by 20 each second:
        // the assertions read 1200 to 1280 back as 20 to 24 °C, and 1400 onward as 30 to 34.
        BleSensor.Batch batch = new BleSensor.Batch(start, 1000);
        batch.dividers[1] = 1;
        for (int i = 0; i < 5; i++) {
            batch.rows.add(new int[]{first + 20 * i});
        }
        return batch;
    }

    /** Connects the physics lab, whose logger holds the batches given, and opens its logger. */
    void openLogger(BleSensor.Batch... batches) throws InterruptedException {
        BleSensor[] sensors = App.bleSensors();
        sensor = sensors[0];
        // The shortest period the device accepts, 50 ms, which caps the sampling options at 20
        // points a second.
        sensor.minPeriodMs = 50;
        // The batches are added before the scan, so the logger already holds them when connected.
        sensor.batches.addAll(List.of(batches));
        activity = App.scan(sensors);
        device = App.connect(activity, "1210034");
        loggerFromDesktop(0);
    }

    /** Opens the logger of the desktop list's given row (the physics lab's is row 0). */
    void loggerFromDesktop(int row) throws InterruptedException {
        activity.desktopButton.performClick();
        App.idle();
        RecyclerView desktop = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        desktop.getChildAt(row).findViewById(R.id.image_logging).performClick();
        App.idle();
        overview = (LoggingDeviceFragment) in(activity, R.id.layout_control_container);
        // An empty count means the logger's information has not been read yet.
        App.until(() -> overview.experimentCountText.getText().length() > 0);
    }

    ExperimentListFragment experiments() {
        return (ExperimentListFragment) in(activity, R.id.layout_content_container);
    }

    View row(int i) {
        return experiments().container.getChildAt(i);
    }

    boolean openable(int i) {
        ImageButton button = row(i).findViewById(R.id.button_download);
        // A downloaded run's button shows the open icon; the shadow reports which drawable
        // resource it was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_logging_open;
    }

    @Test
    public void theExperimentsAreListedDownloadedAndOpened() throws InterruptedException {
        openLogger(run(1_765_000_000L, 1200), run(1_765_003_600L, 1400));
        // Two runs are stored.
        assertEquals("2/8", overview.experimentCountText.getText().toString());
        assertEquals("100%", overview.freeSpaceText.getText().toString());
        App.until(() -> experiments().container.getChildCount() == 2);
        // Five rows a second apart span 4 s, shown with a decimal comma.
        assertEquals(List.of("1", "06.12.2025 05:46:40", ": 4,0 s"), App.texts(row(0).findViewById(R.id.layout_logging_experiment)));
        assertEquals(List.of("Temperature", "", "1 point/s"),
                App.texts((ViewGroup) ((ViewGroup) row(1).findViewById(R.id.layout_sensor_list)).getChildAt(0)));

        row(1).findViewById(R.id.button_download).performClick();
        App.idle();
        // The loading dialog shows while the download runs and closes once the row becomes
        // openable.
        assertTrue(experiments().loadingDialog.isShowing());
        App.until(() -> openable(1));
        assertFalse(experiments().loadingDialog.isShowing());
        Channel temperature = device.findChannelByCode("0A06");
        // History index 1 is the second run, which starts at reading 1400, so 30 to 34 °C; the
        // first run is still not downloaded.
        assertArrayEquals(new double[]{30, 31, 32, 33, 34}, temperature.history.get(1), 1e-9);
        assertFalse(openable(0));

        // Download all fetches only what remains, the first run, at history index 0.
        experiments().downloadAllButton.performClick();
        App.until(() -> openable(0));
        assertArrayEquals(new double[]{20, 21, 22, 23, 24}, temperature.history.get(0), 1e-9);

        // On an openable row the same button opens the run instead of downloading it.
        row(1).findViewById(R.id.button_download).performClick();
        App.idle();
        // Opening a run shows the logger's sensors in the list beside the graph, with that run chosen.
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        assertEquals(SensorListMode.LOGGING, list.adapter.displayMode);
        // Index 1: the second run is the one chosen.
        assertEquals(1, LibHelper.getManager().currentIndex);
        assertEquals("Temperature", ((TextView) list.recyclerView.getChildAt(1).findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void aLongRunThatBreaksOffGetsItsMissingRowsAndOpensInTheGraphAndTable() throws InterruptedException {
        // 300 rows, 20 °C to 119 °C and again; the read breaks off after 250, so rows past 255 come one by one.
        BleSensor.Batch run = new BleSensor.Batch(1_765_000_000L, 1000);
        run.dividers[1] = 1;
        for (int i = 0; i < 300; i++) {
            // Each value is 1200 + 20 × (i mod 100). Row 255 has i mod 100 = 55, giving 75 °C; row
            // 299 has 99, giving 119 °C.
            run.rows.add(new int[]{1200 + 20 * (i % 100)});
        }
        openLogger(run);
        App.until(() -> experiments().container.getChildCount() == 1);
        // Set after the listing and just before the download, so only the download's read is cut
        // at 250 rows and the rest must be fetched afterwards.
        sensor.cutNextRead(250);
        row(0).findViewById(R.id.button_download).performClick();
        App.until(() -> openable(0));
        Channel temperature = device.findChannelByCode("0A06");
        // All 300 rows arrive despite the cut.
        assertEquals(300, temperature.history.get(0).length);
        assertEquals(75, temperature.history.get(0)[255], 1e-9);
        assertEquals(119, temperature.history.get(0)[299], 1e-9);

        // The second click opens the run; the graph series must hold every row, its last point at
        // 299 and 119.
        row(0).findViewById(R.id.button_download).performClick();
        App.idle();
        List<Entry> points = ((MainPresenter) activity.presenter).chartController.findSeries(temperature.uuid).entries.get(0).values;
        assertEquals(300, points.size());
        assertEquals(299, points.get(299).b(), 1e-6);
        assertEquals(119, points.get(299).a(), 1e-6);

        activity.tableButton.performClick();
        App.idle();
        TableFragment table = (TableFragment) in(activity, R.id.layout_content_container);
        assertEquals(List.of("Time", "Voltage, V", "Temperature, °C"), App.texts(table.headerRow));
        assertEquals(300, table.adapter.getItemCount());
        // The table also has 300 rows; the last one shown has time 299.00, no voltage and 119 °C.
        assertEquals(List.of("299.00", "", "119"), App.texts(table.tableView.getChildAt(table.tableView.getChildCount() - 1)));
    }

    @Test
    public void eachConnectedLoggerListsItsOwnRuns() throws InterruptedException {
        BleSensor[] sensors = App.bleSensors();
        sensors[0].batches.add(run(1_765_000_000L, 1200));
        // Each sensor holds its own runs: one on the first, two on the second.
        sensors[1].batches.addAll(List.of(run(1_765_000_000L, 1300), run(1_765_003_600L, 1400)));
        activity = App.scan(sensors);
        App.connect(activity, "1210034");
        App.connect(activity, "1210071");
        loggerFromDesktop(0);
        App.until(() -> experiments().container.getChildCount() == 1);
        String physics = activity.contentTitle.getText().toString();

        // Desktop row 3 is the second sensor's logger; the content titles name each sensor.
        loggerFromDesktop(3);
        App.until(() -> experiments().container.getChildCount() == 2);
        String ecology = activity.contentTitle.getText().toString();
        assertTrue(physics, physics.contains("“Physics”"));
        assertTrue(ecology, ecology.contains("“Ecology”"));

        // Back on the first sensor, its single run must be listed again, not the second sensor's
        // two.
        loggerFromDesktop(0);
        App.until(() -> experiments().container.getChildCount() == 1);
    }

    @Test
    public void eraseEmptiesTheLoggersMemory() throws InterruptedException {
        openLogger(run(1_765_000_000L, 1200), run(1_765_003_600L, 1400));
        assertEquals("2/8", overview.experimentCountText.getText().toString());
        // Erase empties both the counter and the device's stored batches, and the run list
        // follows.
        overview.getView().findViewById(R.id.button_erase).performClick();
        App.until(() -> overview.experimentCountText.getText().toString().equals("0/8"));
        assertTrue(sensor.batches.isEmpty());
        App.until(() -> experiments().container.getChildCount() == 0);
    }

    @Test
    public void settingsAndPeriodAreWrittenAndStartLoggingRecordsOnTheDevice() throws InterruptedException {
        openLogger();
        overview.loggingSettingsLayout.performClick();
        App.idle();
        LoggingSettingsFragment settings = (LoggingSettingsFragment) in(activity, R.id.layout_content_container);
        // Row 1 of the settings list is the temperature; its status icon switches it on.
        settings.sensorListLayout.getChildAt(1).findViewById(R.id.image_status).performClick();
        ViewGroup voltageModes = settings.sensorListLayout.getChildAt(0).findViewById(R.id.layout_mode_list);
        // The test expects the voltage's mode at list position 2 to reach the device as mode value
        // 1.
        voltageModes.getChildAt(2).performClick();
        settings.getView().findViewById(R.id.layout_frequency).performClick();
        App.idle();
        SamplingFragment sampling = (SamplingFragment) in(activity, R.id.layout_content_container);
        // The device's shortest period is 50 ms: nothing faster is offered.
        assertEquals(List.of("20 points/s"), App.texts(sampling.optionViews.get(0)));
        sampling.optionViews.get(4).performClick();
        // Option 4, 2 points/s, is a 500 ms period.
        assertEquals(List.of("2 points/s"), App.texts(sampling.optionViews.get(4)));

        overview.loggingSettingsLayout.performClick();
        App.idle();
        settings = (LoggingSettingsFragment) in(activity, R.id.layout_content_container);
        assertEquals("2 points/s", settings.samplingFrequencyText.getText().toString());
        settings.getView().findViewById(R.id.button_save).performClick();
        // Saving writes the 500 ms period, a divider for slot 1 only, and the voltage's mode.
        App.until(() -> sensor.logPeriodMs == 500);
        assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0, 0, 0, 0}, sensor.logDividers);
        assertEquals(1, sensor.logModes[0]);

        settings.getView().findViewById(R.id.button_start_logging).performClick();
        // Set after the start, so the recorded rows carry this reading; the batch's period is the
        // saved 500 ms.
        sensor.slots[1].reading = 1300;
        App.until(() -> sensor.batches.size() == 1 && sensor.batches.get(0).rows.size() >= 3);
        assertArrayEquals(new int[]{1300}, sensor.batches.get(0).rows.get(0));
        assertEquals(500, sensor.batches.get(0).periodMs);
    }

    @Test
    public void aChannelAfterAnEmptySlotIsSwitchedOnForLogging() throws InterruptedException {
        BleSensor[] sensors = App.bleSensors();
        sensor = sensors[0];
        // The temperature in the third slot, the second one empty.
        sensor.slots[2] = sensor.slots[1];
        sensor.slots[1] = null;
        activity = App.scan(sensors);
        device = App.connect(activity, "1210034");
        loggerFromDesktop(0);
        overview.loggingSettingsLayout.performClick();
        App.idle();
        LoggingSettingsFragment settings = (LoggingSettingsFragment) in(activity, R.id.layout_content_container);
        settings.sensorListLayout.getChildAt(1).findViewById(R.id.image_status).performClick();
        settings.getView().findViewById(R.id.button_save).performClick();
        App.until(() -> sensor.logDividers[2] == 1);
        // The divider must land at the slot's own index 2, not at the row index 1.
        assertArrayEquals(new int[]{0, 0, 1, 0, 0, 0, 0, 0, 0}, sensor.logDividers);
    }

    @Test
    public void aSensorDisconnectedOnTheBluetoothScreenIsFoundAgainAndItsNewRunListed() throws InterruptedException {
        // A run of the temperature started from the logger.
        openLogger();
        // Recording is started so the device holds one run before the disconnect.
        overview.loggingSettingsLayout.performClick();
        App.idle();
        LoggingSettingsFragment settings = (LoggingSettingsFragment) in(activity, R.id.layout_content_container);
        settings.sensorListLayout.getChildAt(1).findViewById(R.id.image_status).performClick();
        settings.getView().findViewById(R.id.button_start_logging).performClick();
        App.until(() -> sensor.batches.size() == 1 && sensor.batches.get(0).rows.size() >= 2);

        // Disconnected on the Bluetooth screen (its first row) while the screen's own scan runs, then searched for.
        activity.bluetoothButton.performClick();
        App.idle();
        DeviceListFragment list = (DeviceListFragment) in(activity, R.id.layout_content_container);
        // Clicking the first row, the connected sensor, disconnects it; the wait ends once the
        // device is inactive.
        list.recyclerView.getChildAt(0).performClick();
        App.until(() -> !device.isActive());
        BleFilterFragment filter = (BleFilterFragment) in(activity, R.id.layout_control_container);
        filter.searchButton.performClick();
        // The search runs until the sensor's advertised name appears and its dialog is gone; only
        // then is the sensor connected again.
        App.until(() -> list.adapter.devices.stream().anyMatch(row -> row.name.equals("121-0034")));
        App.until(() -> filter.loadingDialog == null);
        device = App.connect(activity, "1210034");

        loggerFromDesktop(0);
        // After reconnecting, the logger again reports the run recorded before the disconnect.
        App.until(() -> overview.experimentCountText.getText().toString().equals("1/8"));
        App.until(() -> experiments().container.getChildCount() == 1);
    }
}
