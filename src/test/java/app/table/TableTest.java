/*
 * Checks the table screen while measuring with the physics BLE sensor: its header, the runs that
 * its experiment selector offers and their rows, and how leaving a run out in the table's settings
 * narrows the table to the other run. A second test connects both sensors and sends one out of
 * radio range, which must take that sensor's columns out of the open table's header and its column
 * count.
 */
package app.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.view.View;
import android.widget.TextView;

import app.ble.device.BleDevice2;
import app.sensor.list.SensorListFragment;

import java.util.ArrayList;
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
 * The table of the measured runs and its settings (job 22).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class TableTest {

    MainActivity activity;
    BleSensor[] sensors;
    BleDevice2 device;

    @After
    public void end() {
        App.reset();
    }

    /** The physics sensor connected; on the experiment tab it measures until the list shows the row. */
    void measure(String row) throws InterruptedException {
        // Connects only on the first call, so a second call measures again with the same activity
        // and sensors; play starts measuring, the wait lasts until the list shows the wanted row,
        // and play again stops it.
        if (activity == null) {
            sensors = App.bleSensors();
            activity = App.scan(sensors);
            device = App.connect(activity, "1210034");
            activity.experimentButton.performClick();
            App.idle();
        }
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        activity.playButton.performClick();
        App.until(() -> App.rows(list).contains(row));
        activity.playButton.performClick();
        App.idle();
    }

    @Test
    public void theTableShowsTheRunThatItsSettingsLeaveOn() throws InterruptedException {
        measure("Voltage 0.5 V");
        // Each start a new run, as the graph settings choose: a second run at 1 V.
        App.newRunEachStart(activity);
        // The voltage slot's reading goes from 2560 to 3072, which shows 1 V instead of 0.5 V, so
        // the second run's rows differ from the first's.
        sensors[0].slots[0].reading = 3072;
        measure("Voltage 1 V");

        activity.tableButton.performClick();
        App.idle();
        TableFragment table = (TableFragment) in(activity, R.id.layout_content_container);
        assertEquals(List.of("Time", "Voltage, V", "Temperature, °C"), App.texts(table.headerRow));
        assertEquals(List.of("1", "2"), runs(table));
        // The first row of run 1: time 0.00, voltage 0.5 and temperature 20.
        assertEquals(List.of("0.00", "0.5", "20"), App.texts(table.tableView.getChildAt(0)));

        // The first run left out in the settings: the table shows the second.
        ((SettingsFragment) in(activity, R.id.layout_control_container)).experimentViews.get(0).performClick();
        App.idle();
        assertEquals(List.of("2"), runs(table));
        List<String> last = App.texts(table.tableView.getChildAt(table.tableView.getChildCount() - 1));
        // The time cell is left out because it depends on how long the second run lasted; only
        // voltage 1 and temperature 20 are checked.
        assertEquals(List.of("1", "20"), last.subList(1, 3));
    }

    @Test
    public void aSensorThatGoesOutOfReachLeavesTheOpenTablesHeader() throws InterruptedException {
        sensors = App.bleSensors();
        activity = App.scan(sensors);
        App.connect(activity, "1210034");
        App.connect(activity, "1210071");
        activity.tableButton.performClick();
        App.idle();
        TableFragment table = (TableFragment) in(activity, R.id.layout_content_container);
        assertEquals(6, App.texts(table.headerRow).size());
        sensors[0].outOfReach();
        // Time, the physics sensor's two columns and the ecology sensor's three make six header
        // cells; once the physics sensor is out of reach, four remain and the adapter counts three
        // columns.
        App.until(() -> App.texts(table.headerRow).size() == 4);
        assertEquals(List.of("Time", "Humidity, %", "Temperature, °C", "Dew point, °C"), App.texts(table.headerRow));
        assertEquals(3, table.adapter.columnCount);
    }

    /** The numbers of the runs that the table offers. */
    static List<String> runs(TableFragment table) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < table.experimentSelector.getChildCount(); i++) {
            // Children with no text_title view are skipped, so only entries that show a run number
            // are listed.
            View run = table.experimentSelector.getChildAt(i).findViewById(R.id.text_title);
            if (run != null) {
                numbers.add(((TextView) run).getText().toString());
            }
        }
        return numbers;
    }
}
