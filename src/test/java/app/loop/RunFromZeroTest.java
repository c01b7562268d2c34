package app.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static ru.rl.rl4android.main.App.in;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.calibration.CalibrationFragment;
import app.desktop.sensor.DeviceListFragment;
import app.sensor.list.SensorListFragment;
import app.table.TableFragment;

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
 * Runs that begin from zero, or go on, after another run, the calibration screen or a change of
 * the sensor's rate and mode (jobs 6, 11, 21, 22, 26, 27): each measures on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class RunFromZeroTest {

    MainActivity activity;
    BleSensor[] sensors;
    SensorListFragment list;

    @After
    public void end() {
        App.reset();
    }

    /**
     * The sensors are kept in the field so that tests can set a slot's reading between runs.
     */
    void connect(String serial, BleSensor... sensors) throws InterruptedException {
        this.sensors = sensors;
        activity = App.scan(sensors);
        App.connect(activity, serial);
    }

    /** The experiment tab's play button, until the loop's clock has gone on by the seconds given. */
    void measure(double seconds) throws InterruptedException {
        activity.experimentButton.performClick();
        App.idle();
        list = (SensorListFragment) in(activity, R.id.layout_control_container);
        MainLoop loop = MainLoop.getInstance();
        // The clock is read before play, so the wait is relative: called with 1.5 when the clock
        // reads 2, it waits until time reaches 3.5.
        double from = loop.time;
        activity.playButton.performClick();
        App.until(() -> loop.time >= from + seconds);
    }

    /**
     * This only pauses if a measure() is running; on a paused loop the same click would start it.
     */
    void pause() {
        activity.playButton.performClick();
        App.idle();
    }

    /** The table button: the measurement table. */
    TableFragment table() {
        activity.tableButton.performClick();
        App.idle();
        return (TableFragment) in(activity, R.id.layout_content_container);
    }

    /** The desktop's sensor rows, the device's own row first. */
    RecyclerView desktop() {
        activity.desktopButton.performClick();
        App.idle();
        // Tests pick the desktop rows by their position among the recycler's children.
        return in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
    }

    @Test
    public void aSecondRunAfterTheRestartButtonReachesTheTable() throws InterruptedException {
        connect("1210034", App.bleSensors());
        measure(2);
        pause();
        activity.restartButton.performClick();
        App.idle();
        // The reading changes after the restart, so both checked rows must come from the second
        // run.
        sensors[0].slots[0].reading = 3072;
        measure(1.5);
        pause();
        TableFragment table = table();
        // Row 0 at 0.00 shows that the second run's time starts again from zero.
        assertEquals(List.of("0.00", "1", "20"), App.texts(table.tableView.getChildAt(0)));
        // Row 3 at 1.50 means rows step by 0.5 s in the default mode: 0, 0.5, 1.0, 1.5.
        assertEquals(List.of("1.50", "1", "20"), App.texts(table.tableView.getChildAt(3)));
    }

    @Test
    public void aNewTimerIntervalInTheDefaultGraphModeStartsTheTableFromZero() throws InterruptedException {
        connect("1210034", App.bleSensors());
        measure(2);
        pause();
        activity.settingsButton.performClick();
        App.idle();
        // General settings, then the 1000 timer interval entry in the content shown by that click.
        in(activity, R.id.layout_control_container).getView().findViewById(R.id.layout_general_settings).performClick();
        App.idle();
        in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_timer_interval_1000).performClick();
        App.idle();
        sensors[0].slots[0].reading = 3072;
        measure(3);
        pause();
        TableFragment table = table();
        assertEquals(List.of("0.00", "1", "20"), App.texts(table.tableView.getChildAt(0)));
        // With the new interval, row 3 lands at 3.00, one second per row: 0, 1, 2, 3.
        assertEquals(List.of("3.00", "1", "20"), App.texts(table.tableView.getChildAt(3)));
    }

    @Test
    public void aRunAfterTheCalibrationScreenMeasures() throws InterruptedException {
        connect("1210034", App.bleSensors());
        // The third desktop row's calibration icon opens the password dialog read below.
        desktop().getChildAt(2).findViewById(R.id.image_calibration).performClick();
        App.idle();
        AlertDialog password = ((DeviceListFragment) in(activity, R.id.layout_content_container)).passwordDialog;
        ((EditText) password.findViewById(R.id.edit_password)).setText("5102");
        password.findViewById(R.id.button_apply).performClick();
        App.idle();
        CalibrationFragment calibration = (CalibrationFragment) in(activity, R.id.layout_content_container);
        // The calibration screen counts as loaded once its old value reads 20 °C.
        App.until(() -> calibration.oldValueText.getText().toString().equals("20 °C"));
        long shown = System.currentTimeMillis();
        // The screen stays open a further two seconds of wall time before the run starts from the
        // experiment tab.
        App.until(() -> System.currentTimeMillis() - shown > 2000);
        sensors[0].slots[1].reading = 1400;
        measure(1);
        // The list must reach the changed reading, so measuring did not stop after leaving
        // calibration.
        App.until(() -> App.rows(list).contains("Temperature 30 °C"));
    }

    @Test
    public void aModeSwitchAfterOnePointASecondMeasuresAtTheNewModesRate() throws InterruptedException {
        connect("1210034", App.bleSensors());
        desktop().getChildAt(1).performClick();
        App.idle();
        in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_sampling_frequency).performClick();
        App.idle();
        ViewGroup frequencies = in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_container);
        // The seventh entry is checked to read 1 point/s before it is clicked, so a change in the
        // list's order fails here, not later.
        assertEquals(List.of("1 point/s"), App.texts(frequencies.getChildAt(6)));
        frequencies.getChildAt(6).performClick();
        App.idle();
        desktop().getChildAt(1).performClick();
        App.idle();
        in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_mode).performClick();
        App.idle();
        ViewGroup modes = in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_mode_container);
        modes.getChildAt(2).performClick();
        App.until(() -> sensors[0].slots[0].mode == 1);
        measure(1);
        // 2560 in the ±10 V range.
        App.until(() -> App.rows(list).get(0).equals("Voltage 2.5 V"));
    }

    @Test
    public void aResumedRunFillsASlowSensorUpToTheLoopsTimeOnly() throws InterruptedException {
        // A four-channel station, its slot readings set in channel order from the array below.
        BleSensor station = new BleSensor("RL_WindExt", "1210200").channel(0x0A06, 16, 1).channel(0x0A07, 16, 1)
                .channel(0x0A08, 16, 1).channel(0x0A09, 16, 2);
        int[] readings = {1200, 500, 7500, 300};
        for (int i = 0; i < readings.length; i++) {
            station.slots[i].reading = readings[i];
        }
        connect("1210200", station);
        measure(2);
        pause();
        long paused = System.currentTimeMillis();
        // Over two seconds of wall time pass while paused, so the resumed run starts after a gap.
        App.until(() -> System.currentTimeMillis() - paused > 2000);
        station.slots[0].reading = 1400;
        measure(0.5);
        App.until(() -> App.rows(list).get(0).equals("Temperature 30 °C"));
        // The pressure, sampled once a second, is filled up to the loop's time and no further: the
        // temperature keeps its new value.
        MainLoop loop = MainLoop.getInstance();
        double from = loop.time;
        App.until(() -> {
            // The assertion runs on every poll, so the temperature row must read 30 °C for the
            // whole three seconds, not just at the end.
            assertEquals("Temperature 30 °C", App.rows(list).get(0));
            return loop.time >= from + 3;
        });
        pause();
        TableFragment table = table();
        // The scroll binds the last row, so the last visible child is the table's final row.
        table.tableView.scrollToPosition(table.adapter.getItemCount() - 1);
        App.idle();
        List<String> last = App.texts(table.tableView.getChildAt(table.tableView.getChildCount() - 1));
        assertEquals("30", last.get(1));
        // The fourth cell of that last row must not be blank.
        assertNotEquals("", last.get(3));
    }
}
