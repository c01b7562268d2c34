package app.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.device.LibHelper;
import app.device2.OscDevice;
import app.device2.UsbOscScanner;
import app.sensor.list.SensorListFragment;
import b.b.a.a.d.Entry;
import b.b.a.a.d.LineData;
import b.b.a.a.d.LineDataSet;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.usb.Oscilloscope;

/**
 * The oscilloscope's screens, opened from its row of the experiment list, with the scope plugged
 * in before the program starts (job 28): its chart, its settings panel and a channel's colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OscilloscopeTest {
    Oscilloscope scope;
    MainActivity activity;
    OscDevice device;
    OscChartFragment chart;
    ChannelSettings settings;

    @After
    public void end() {
        App.reset();
    }

    /** The scope's row opens its chart, which draws while measuring. */
    void openChart() throws InterruptedException {
        scope = App.oscilloscope();
        activity = App.start();
        activity.experimentButton.performClick();
        App.idle();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        App.until(() -> list.adapter.getItemCount() == 1);
        device = (OscDevice) LibHelper.getManager().findGroupByClass(UsbOscScanner.class).devices.get(0);
        list.recyclerView.getChildAt(0).performClick();
        App.idle();
        chart = (OscChartFragment) in(activity, R.id.layout_content_container);
        settings = ((ChannelPresenter) chart.controller).channel;
        activity.playButton.performClick();
        App.until(() -> drawn().contains(settings.mainDataSet) && settings.mainDataSet.z() == 500);
    }

    /** Then the row's settings button opens the settings panel beside the chart, drawn anew. */
    OscSettingsFragment openSettings() throws InterruptedException {
        openChart();
        OscSettingsFragment panel = (OscSettingsFragment) App.settings(activity, 0);
        chart = (OscChartFragment) in(activity, R.id.layout_content_container);
        return panel;
    }

    List<?> drawn() {
        return ((LineData) chart.chart.getData()).i;
    }

    static double top(LineDataSet set) {
        return set.o.stream().mapToDouble(Entry::a).max().getAsDouble();
    }

    /** A tap on one of the panel's step buttons, which act on touch; the change goes out. */
    void tap(View panel, int id) throws InterruptedException {
        View button = panel.findViewById(id);
        send(() -> {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        });
    }

    static String text(View panel, int value, int unit) {
        return ((TextView) panel.findViewById(value)).getText() + " " + ((TextView) panel.findViewById(unit)).getText();
    }

    /**
     * Does what the user does on the panel, whose change goes out to the scope, and waits until
     * the scope runs by the setup that the program holds now.
     */
    void send(Runnable action) throws InterruptedException {
        byte[] last = scope.setup;
        action.run();
        App.idle();
        App.until(() -> scope.setup != last && (device.flushThread == null || !device.flushThread.isAlive())
                && Arrays.equals(device.buildSetupCommand(), scope.setup));
    }

    @Test
    public void theChartDrawsTheScopesSweeps() throws InterruptedException {
        openChart();
        // 10000 chart units a division: the 2 V sine at 2 V/div reaches one division up and down,
        // the steady 1 V half a division.
        assertEquals(10000, top(settings.mainDataSet), 50);
        assertEquals(-10000, settings.mainDataSet.o.stream().mapToDouble(Entry::a).min().getAsDouble(), 50);
        App.until(() -> drawn().contains(settings.altDataSet));
        assertEquals(5000, top(settings.altDataSet), 50);
    }

    @Test
    public void theTimebaseAndTheTriggerGoToTheScope() throws InterruptedException {
        View panel = openSettings().getView();
        assertEquals("250 µs/div", text(panel, R.id.text_scale_value, R.id.text_scale_unit));

        tap(panel, R.id.button_scale_inc);
        assertEquals("500 µs/div", text(panel, R.id.text_scale_value, R.id.text_scale_unit));
        assertEquals(1, scope.setup[2]);

        // The time offset moves the traces a division to the right.
        tap(panel, R.id.button_offset_inc);
        assertEquals("500 µs", text(panel, R.id.text_offset_value, R.id.text_offset_unit));
        App.until(() -> settings.mainDataSet.O(0).b() > 0);

        // The trigger level, a step of the bar up from 3 V: the scope gets it in its converter's
        // steps, the chart's trigger line moves to two divisions.
        View bar = panel.findViewById(R.id.seek_trigger_level);
        send(() -> bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals("4", ((TextView) panel.findViewById(R.id.text_trigger_level)).getText().toString());
        assertEquals(2867, (scope.setup[4] & 0xFF) | (scope.setup[5] & 0xFF) << 8);
        assertEquals(20000, chart.dataLine.O(0).a(), 1);

        // The trigger row moves the trigger to channel 2.
        send(() -> panel.findViewById(R.id.layout_trigger).performClick());
        assertEquals(1, scope.setup[3]);
    }

    @Test
    public void theChannelRowsRescaleShiftAndHideTheirTraces() throws InterruptedException {
        View panel = openSettings().getView();
        // Channel 1 at 1 V/div: the scope gets the range's code, the 2 V sine reaches two
        // divisions.
        tap(panel, R.id.button_channel_1_scale_dec);
        assertEquals("1 V/div", text(panel, R.id.text_channel_1_scale_value, R.id.text_channel_1_scale_unit));
        assertEquals(6, scope.setup[8]);
        App.until(() -> Math.abs(top(settings.mainDataSet) - 20000) < 100);

        // Its offset, a tenth of a division up.
        tap(panel, R.id.button_channel_1_offset_inc);
        assertEquals("100 mV", text(panel, R.id.text_channel_1_offset_value, R.id.text_channel_1_offset_unit));
        App.until(() -> Math.abs(top(settings.mainDataSet) - 21000) < 100);

        // A x10 probe: the panel reads ten times the volts.
        panel.findViewById(R.id.switch_channel_1_x10).performClick();
        assertEquals("10 V/div", text(panel, R.id.text_channel_1_scale_value, R.id.text_channel_1_scale_unit));

        // Channel 2 off: its trace and its rows are hidden.
        panel.findViewById(R.id.switch_channel_2).performClick();
        App.idle();
        assertFalse(settings.altDataSet.n);
        assertEquals(View.GONE, panel.findViewById(R.id.layout_channel_2_scale).getVisibility());
    }

    @Test
    public void aChannelOffsetBelowZeroGoesToTheNearestStepOfANewScale() throws InterruptedException {
        View panel = openSettings().getView();
        // Two tenths of 2 V/div down, then 5 V/div: -400 mV is nearest -500 mV, as 400 mV is 500.
        tap(panel, R.id.button_channel_1_offset_dec);
        tap(panel, R.id.button_channel_1_offset_dec);
        tap(panel, R.id.button_channel_1_scale_inc);
        assertEquals("-500 mV", text(panel, R.id.text_channel_1_offset_value, R.id.text_channel_1_offset_unit));
    }

    @Test
    public void theColourPageRecoloursTheTrace() throws InterruptedException {
        View panel = openSettings().getView();
        int second = settings.altDataSet.D();
        panel.findViewById(R.id.layout_channel_1_color).performClick();
        App.idle();
        ChannelColorFragment page = (ChannelColorFragment) in(activity, R.id.layout_settings_container);
        View colour = page.colorViews.stream().filter(item -> !item.isSelected()).findFirst().get();
        colour.performClick();
        assertTrue(colour.isSelected());
        assertEquals(colour.getTag(), settings.mainDataSet.D());
        assertEquals(second, settings.altDataSet.D());
        assertTrue(drawn().contains(settings.mainDataSet));
    }

    @Test
    public void aTimeOffsetPastItsLimitStaysThereAndComesBackAfterAShorterTimebase() throws InterruptedException {
        View panel = openSettings().getView();
        // At 250 µs/div the offset goes up to ten divisions.
        for (int i = 0; i < 11; i++) {
            tap(panel, R.id.button_offset_inc);
        }
        assertEquals("2.5 ms", text(panel, R.id.text_offset_value, R.id.text_offset_unit));
        // At 100 µs/div it is held at that timebase's limit, and back at 250 µs/div it returns.
        tap(panel, R.id.button_scale_dec);
        assertEquals("1.2 ms", text(panel, R.id.text_offset_value, R.id.text_offset_unit));
        tap(panel, R.id.button_scale_inc);
        assertEquals("2.5 ms", text(panel, R.id.text_offset_value, R.id.text_offset_unit));
    }
}
