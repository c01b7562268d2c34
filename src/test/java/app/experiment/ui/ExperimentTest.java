/*
 * Exercises the experiment tab with connected BLE sensors: the settings panel that opens under the
 * sensor list for a row, runs started and stopped by the play button, and the effects on the
 * list's rows, the graph's y axis, the runs table and the chart series. experiment connects the
 * physics sensor and opens the tab, settings opens a row's panel, and measureUntil plays until a
 * row appears and then stops. Runs advance in real time, so assertions on measured rows poll with
 * App.until, and UI changes settle with App.idle before the next lookup.
 */
package app.experiment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.device.BleDevice2;
import app.chart.ChartSeries;
import app.loop.MainLoop;
import app.loop.MainPresenter;
import app.sensor.list.SensorListFragment;
import app.table.TableFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.rl.rl4.R;
import ru.rl.rl4android.graph.RlGraph;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.ble.BleSensor;

/**
 * The experiment tab with a BLE sensor measuring: runs, and a sensor's settings under the list (job 21).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class ExperimentTest {

    /**
     * Set by experiment, or directly by a test that connects another sensor; each test sets them
     * before use.
     */
    MainActivity activity;
    BleSensor[] sensors;
    BleDevice2 device;
    SensorListFragment list;

    @After
    public void end() {
        App.reset();
    }

    /** The physics sensor connected, then the experiment tab. */
    void experiment() throws InterruptedException {
        // The serial passed to connect must belong to one of these sensors.
        sensors = App.bleSensors();
        activity = App.scan(sensors);
        device = App.connect(activity, "1210034");
        activity.experimentButton.performClick();
        App.idle();
        list = (SensorListFragment) in(activity, R.id.layout_control_container);
    }

    /** The settings button of a sensor's row: its settings under the list. */
    View settings(int row) {
        // Re-read each time because the control container may hold a new list fragment after tab
        // changes or the run setting, and rows read from an old instance would not update.
        list = (SensorListFragment) in(activity, R.id.layout_control_container);
        return App.settings(activity, row).getView();
    }

    /**
     * Each call is one start and one stop, so with a new run on each start it adds exactly one
     * run, giving the two runs asserted later.
     */
    void measureUntil(String row) throws InterruptedException {
        activity.playButton.performClick();
        App.until(() -> App.rows(list).contains(row));
        activity.playButton.performClick();
        App.idle();
    }

    @Test
    public void resetToZeroAndUndoShiftTheValuesAndTheYRangeSetsTheAxis() throws InterruptedException {
        experiment();
        measureUntil("Voltage 0.5 V");
        View view = settings(0);
        SensorSettingsFragment settings = (SensorSettingsFragment) in(activity, R.id.layout_settings_container);
        // A BLE sensor has no reference output; the zero is shown in the sensor's unit.
        assertFalse(App.shown(view).contains("Reference"));
        assertEquals("Reset to zero, value 0 V", settings.resetToText.getText().toString());

        settings.resetToButton.performClick();
        // The undo block has height 0 until a reset has been made, so this waits for the reset to
        // take effect.
        App.until(() -> settings.undoResetLayout.getLayoutParams().height != 0);
        measureUntil("Voltage 0 V");
        settings.undoResetButton.performClick();
        App.idle();
        measureUntil("Voltage 0.5 V");

        RlGraph graph = (RlGraph) activity.graphView;
        // The comma decimal is accepted as the minimum -1.5.
        App.type(settings.minYEdit, "-1,5");
        // The range with 2.5 % of it beyond each end.
        assertEquals(-1.5875, graph.getAxisLeft().B, 1e-4);
        // The maximum is 2.0, shown as "2,0" below; the span 3.5 times 0.025 is 0.0875, giving
        // -1.5875 and 2.0875.
        assertEquals(2.0875, graph.getAxisLeft().A, 1e-4);
        // An empty field is refused: it shows the maximum again.
        App.type(settings.maxYEdit, "");
        assertEquals("2,0", settings.maxYEdit.getText().toString());
        // The automatic axis spans the values seen, 0 to 0.5 V.
        settings.axisAutoSwitch.performClick();
        App.idle();
        // Span 0.5 times 0.025 is 0.0125 beyond each end.
        assertEquals(-0.0125, graph.getAxisLeft().B, 1e-4);
        assertEquals(0.5125, graph.getAxisLeft().A, 1e-4);

        // The sensor gone, its settings close.
        sensors[0].outOfReach();
        // The panel closes once the sensor is out of reach.
        App.until(() -> activity.settingsContainer.getVisibility() == View.GONE);
    }

    @Test
    public void theUnitRecomputesTheRunsTableAndTheModeSwitchesTheSensor() throws InterruptedException {
        BleSensor wind = new BleSensor("BLEU_Eco", "1210073").channel(0x0A09, 16, 2);
        wind.slots[0].reading = 500;
        activity = App.scan(wind);
        device = App.connect(activity, "1210073");
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        // Measures for at least 4 s of loop time before stopping, so the table has the rows from 0
        // s on.
        App.until(() -> MainLoop.getInstance().time >= 4);
        activity.playButton.performClick();
        App.idle();

        // 5 m/s as the distance made from the start, second by second as the sensor sampled it.
        settings(0).findViewById(R.id.layout_si).performClick();
        App.idle();
        ViewGroup units = in(activity, R.id.layout_settings_container).getView().findViewById(R.id.layout_si);
        assertEquals(List.of("m"), App.texts(units.getChildAt(2)));
        units.getChildAt(2).performClick();
        App.idle();
        activity.tableButton.performClick();
        App.idle();
        RecyclerView table = ((TableFragment) in(activity, R.id.layout_content_container)).tableView;
        // Scrolled to the top so that child 0 is the first row; text 1 of a row is the distance
        // column.
        table.scrollToPosition(0);
        App.idle();
        List<String> distances = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            distances.add(App.texts(table.getChildAt(i)).get(1));
        }
        assertEquals(List.of("0", "0", "5", "5", "10"), distances);

        activity.graphButton.performClick();
        App.idle();
        settings(0).findViewById(R.id.layout_mode).performClick();
        App.idle();
        ViewGroup modes = in(activity, R.id.layout_settings_container).getView().findViewById(R.id.layout_mode);
        assertEquals(List.of("0…20 rev/s"), App.texts(modes.getChildAt(2)));
        modes.getChildAt(2).performClick();
        App.idle();
        // Waits until the sensor's slot shows the new mode, proving the choice was sent to the
        // sensor.
        App.until(() -> wind.slots[0].mode == 1);
        measureUntil("Rotation rate 5 rev/s");
    }

    @Test
    public void eachStartMakesARunAndTheRunNumbersChooseWhichShow() throws InterruptedException {
        experiment();
        // Each start a new run, as the graph settings choose.
        App.newRunEachStart(activity);
        list = (SensorListFragment) in(activity, R.id.layout_control_container);
        measureUntil("Voltage 0.5 V");
        // Raised between runs so that the second run shows 1 V.
        sensors[0].slots[0].reading = 3072;
        measureUntil("Voltage 1 V");
        List<Experiment> runs = ExperimentManager.getInstance().experiments;
        assertEquals(2, runs.size());

        // The first run's number unticked: the graph leaves its line out.
        settings(0).findViewById(R.id.layout_experiment_number).performClick();
        App.idle();
        ViewGroup numbers = in(activity, R.id.layout_settings_container).getView().findViewById(R.id.layout_container);
        assertEquals(List.of("Experiment 1"), App.texts(numbers.getChildAt(0)));
        numbers.getChildAt(0).performClick();
        App.idle();
        assertFalse(runs.get(0).active);
        // Series entries follow the run order, so index 0 belongs to the unticked first run.
        ChartSeries voltage = ((MainPresenter) activity.presenter).chartController.findSeries(device.findChannelByCode("0A05").uuid);
        assertFalse(voltage.entries.get(0).dataSet.n);
        assertTrue(voltage.entries.get(1).dataSet.n);
    }
}
