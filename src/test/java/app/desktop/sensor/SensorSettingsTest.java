/*
 * Drives the desktop tab's per-sensor settings screen under Robolectric on a landscape tablet
 * layout and checks where each choice lands: the channel's config, the sensor's sampling divider,
 * the graph's x axis and the sensor list's line. connect builds a two-channel BleSensor and
 * connects it through App. open reaches a DesktopSensorFragment from a desktop row, and tap opens
 * one of its rows and returns the new screen. measureUntil starts a run on the experiment tab and
 * polls the list. After every click App.idle runs the queued UI work, so the next view lookup sees
 * the new fragment.
 */
package app.desktop.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rl.rl4android.main.App.in;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.device.BleDevice2;
import app.core.Channel;
import app.sensor.list.SensorListFragment;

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
 * A sensor's settings on the desktop, opened from its row (job 20).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class SensorSettingsTest {

    /**
     * Filled by connect, which each test calls first; the helpers below read them.
     */
    MainActivity activity;
    BleSensor sensor;
    BleDevice2 device;

    @After
    public void end() {
        // Runs after every test, failed ones included, so the next test does not start from this
        // one's app state.
        App.reset();
    }

    /** A physics lab measuring voltage and atmospheric pressure, connected. */
    void connect() throws InterruptedException {
        // The channels' order sets the desktop rows: the tests open row 1 for the voltage channel
        // and row 2 for the pressure channel.
        sensor = new BleSensor("BLEU_Phys", "1210036").channel(0x0A05, 16, 2).channel(0x0A08, 16, 1);
        // Raw slot values the sensor reports; measureUntil later expects 2560 to show as "Voltage
        // 0.5 V".
        sensor.slots[0].reading = 2560;
        sensor.slots[1].reading = 7600;
        activity = App.scan(sensor);
        // The serial must match the one given to the BleSensor above, or no device is connected.
        device = App.connect(activity, "1210036");
    }

    /** The desktop's row of the sensor tapped: its settings. */
    DesktopSensorFragment open(int row) {
        // Going back to the desktop first lets open be called again after another screen replaced
        // the content container, as the tests do with open(1) twice.
        activity.desktopButton.performClick();
        App.idle();
        // getChildAt counts only laid-out children, so the row index must be on screen.
        RecyclerView list = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        list.getChildAt(row).performClick();
        App.idle();
        // The cast throws ClassCastException if the row click opened any other fragment.
        return (DesktopSensorFragment) in(activity, R.id.layout_content_container);
    }

    /** A row of the settings tapped: the screen it opens. */
    View tap(DesktopSensorFragment settings, int row) {
        // Here row is a view id inside the settings screen, not a list index.
        settings.getView().findViewById(row).performClick();
        App.idle();
        // The settings row replaces the content fragment, so this is the opened screen's view, not
        // the settings.
        return in(activity, R.id.layout_content_container).getView();
    }

    /** Plays until the sensor list shows the row, a "title value unit" line. */
    void measureUntil(String row) throws InterruptedException {
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        // Playing is never stopped here; the run goes on until App.reset.
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        App.until(() -> App.rows(list).contains(row));
    }

    @Test
    public void theSwitchDetailsAndUnitChangeWhatTheListsShow() throws InterruptedException {
        connect();
        Channel voltage = device.findChannelByCode("0A05");
        DesktopSensorFragment settings = open(1);
        assertEquals("Voltage", settings.titleView.getText().toString());
        assertEquals(View.VISIBLE, settings.calibrationWrapper.getVisibility());

        // Switching the channel off also hides its calibration block; the second click restores
        // visibility so later measurements still list the voltage.
        settings.activeSwitch.performClick();
        App.idle();
        assertFalse(voltage.config.isVisible);
        assertEquals(View.GONE, settings.calibrationWrapper.getVisibility());
        settings.activeSwitch.performClick();
        App.idle();
        assertTrue(voltage.config.isVisible);

        View details = tap(settings, R.id.layout_details);
        assertEquals(List.of("Voltage"), App.texts((ViewGroup) details.findViewById(R.id.text_title).getParent()));
        assertEquals("Measures DC and AC voltage in two ranges.", ((TextView) details.findViewById(R.id.text_description)).getText().toString());

        // The pressure in kPa: 760 mmHg.
        ViewGroup units = tap(open(2), R.id.layout_si).findViewById(R.id.layout_si_container);
        assertEquals(List.of("mmHg"), App.texts(units.getChildAt(0)));
        // The third unit of the list; the run below must then show 760 mmHg converted.
        units.getChildAt(2).performClick();
        App.idle();
        measureUntil("Pressure 101.3 kPa");
    }

    @Test
    public void theSamplingFrequencyReachesTheSensorAndTheIntervalSetsTheGraphsWindow() throws InterruptedException {
        connect();
        // 20 points a second: the voltage's 0.05 s, one sample a packet instead of five.
        ViewGroup frequencies = tap(open(1), R.id.layout_sampling_frequency).findViewById(R.id.layout_container);
        assertEquals(List.of("20 points/s"), App.texts(frequencies.getChildAt(2)));
        // Child 2 is checked by its label above before it is clicked.
        frequencies.getChildAt(2).performClick();
        App.idle();

        ViewGroup interval = (ViewGroup) tap(open(1), R.id.layout_visible_interval);
        ((ViewGroup) interval.findViewById(R.id.layout_container)).getChildAt(0).performClick();
        App.idle();
        // A typed interval that is no number is refused: the field shows the interval again.
        TextView typed = interval.findViewById(R.id.edit_visible_interval);
        App.type(typed, "five");
        assertEquals("5", typed.getText().toString());

        measureUntil("Voltage 0.5 V");
        // The divider is read from the sensor's slot, so this proves the frequency was sent to it,
        // not only stored.
        assertEquals(1, sensor.slots[0].divider);
        assertEquals(5, ((RlGraph) activity.graphView).getXAxis().A, 0);
    }

    @Test
    public void theGraphSettingsChangeTheSensorsLine() throws InterruptedException {
        connect();
        View graph = tap(open(1), R.id.layout_graph_settings);
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        graph.findViewById(R.id.layout_line_color).performClick();
        App.idle();
        // The colour picker replaced the graph settings in the content container, so it is looked
        // up there afresh.
        ViewGroup colors = in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_colors_container);
        assertEquals(List.of("Pink"), App.texts(colors.getChildAt(4)));
        colors.getChildAt(4).performClick();
        App.idle();
        // Robolectric's shadow records the colour passed to setStroke.
        assertEquals(0xFFFF00BD, shadowOf(line(list)).getStrokeColor());

        tap(open(1), R.id.layout_graph_settings).findViewById(R.id.layout_line_thickness).performClick();
        App.idle();
        in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_large).performClick();
        App.idle();
        assertEquals(6, shadowOf(line(list)).getStrokeWidth());
    }

    /** The stroke of the line that the sensor list draws for its first sensor. */
    static GradientDrawable line(SensorListFragment list) {
        // Row 0's sample view background must be a LayerDrawable whose item_line_color layer is a
        // RotateDrawable around the GradientDrawable; a change in that drawable's layout breaks
        // these casts.
        LayerDrawable sample = (LayerDrawable) list.recyclerView.getChildAt(0).findViewById(R.id.view_line_and_points_color).getBackground();
        return (GradientDrawable) ((RotateDrawable) sample.findDrawableByLayerId(R.id.item_line_color)).getDrawable();
    }
}
