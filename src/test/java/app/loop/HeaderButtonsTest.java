/*
 * Robolectric tests that click each header button on an activity from App.start and check which
 * fragments then fill the control and content containers, along with the selection, visibility and
 * alpha that follow. The bluetooth, table and graph tests only look at views. The restart test
 * goes through the ExperimentManager singleton, whose experiments list must drop the run with data
 * and keep one new empty run. Every click is followed by App.idle before anything is read.
 */
package app.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.view.View;

import app.ble.control.BleFilterFragment;
import app.ble.control.DeviceListFragment;
import app.experiment.ui.Experiment;
import app.experiment.ui.ExperimentManager;
import app.sensor.list.SensorListFragment;
import app.sensor.list.SensorListMode;
import app.table.SettingsFragment;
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

/**
 * The header's buttons, each doing its job from the screen where it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class HeaderButtonsTest {

    @After
    public void end() {
        // Runs after every test, so the ExperimentManager runs and screens of one test don't carry
        // into the next.
        App.reset();
    }

    @Test
    public void bluetoothOpensTheScanWithNoDeviceFound() {
        MainActivity activity = App.start();
        activity.bluetoothButton.performClick();
        App.idle();

        assertTrue(in(activity, R.id.layout_control_container) instanceof BleFilterFragment);
        DeviceListFragment list = (DeviceListFragment) in(activity, R.id.layout_content_container);
        // No device is listed because this test provides none to find.
        assertEquals(0, list.adapter.getItemCount());
        // The device list needs the content container shown; the graph tab at the end of the next
        // test hides it.
        assertEquals(View.VISIBLE, activity.contentContainer.getVisibility());
    }

    @Test
    public void tableAndGraphSwapTheContent() {
        MainActivity activity = App.start();

        activity.tableButton.performClick();
        App.idle();
        assertTrue(in(activity, R.id.layout_content_container) instanceof TableFragment);
        // Its export stays off while no run holds data.
        assertFalse(((SettingsFragment) in(activity, R.id.layout_control_container)).exportButton.isEnabled());
        // Only one of the two tab buttons is selected at a time, and the graph click below flips
        // both.
        assertTrue(activity.tableButton.isSelected() && !activity.graphButton.isSelected());

        activity.graphButton.performClick();
        App.idle();
        assertTrue(in(activity, R.id.layout_control_container) instanceof SensorListFragment);
        // The graph tab puts the control container's list in EXPERIMENT mode.
        assertEquals(SensorListMode.EXPERIMENT, activity.getControlMode());
        assertEquals(View.VISIBLE, activity.graphContainer.getVisibility());
        assertEquals(View.GONE, activity.contentContainer.getVisibility());
        assertTrue(activity.graphButton.isSelected() && !activity.tableButton.isSelected());

        // The legend's toggle collapses it, and expands it again.
        activity.legendToggleText.performClick();
        App.idle();
        assertEquals(activity.getString(R.string.LEGEND_EXPAND), activity.legendToggleText.getText().toString());
        // A delta of 0 demands an alpha of exactly 0.5 for the collapsed legend and exactly 1 once
        // it is expanded again.
        assertEquals(0.5f, activity.legendContainer.getAlpha(), 0f);
        activity.legendToggleText.performClick();
        App.idle();
        assertEquals(activity.getString(R.string.LEGEND_COLLAPSE), activity.legendToggleText.getText().toString());
        assertEquals(1f, activity.legendContainer.getAlpha(), 0f);
    }

    @Test
    public void restartDropsTheRunsAndStartsAFirstOne() {
        MainActivity activity = App.start();
        activity.experimentButton.performClick();
        App.idle();
        Experiment before = ExperimentManager.getInstance().getLastExperiment();
        // A series is added so the run holds data; hasData() being false after the restart shows
        // that data was dropped.
        before.addSeries("0.50", 1);

        activity.restartButton.performClick();
        App.idle();
        List<Experiment> runs = ExperimentManager.getInstance().experiments;
        assertEquals(1, runs.size());
        // Compared with equals, the one remaining run must not be the run that held the series.
        assertNotEquals(before, runs.get(0));
        assertFalse(ExperimentManager.getInstance().hasData());
    }
}
