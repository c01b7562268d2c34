package app.device.mux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.column;
import static ru.rl.rl4android.main.App.in;
import static ru.rl.rl4android.main.App.value;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.ViewGroup;

import app.core.Channel;
import app.device.LibHelper;
import app.experiment.ui.SensorSettingsFragment;
import app.loop.MainLoop;
import app.sensor.list.SensorListFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.usb.SensorBox;

/**
 * The USB sensor box, plugged in before the program starts: found and set up at the start, then
 * measured and commanded (job 12).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UsbHidTest {
    static final double[] TEMPERATURE = {0.05, -39.5, Double.NaN, Double.NaN, Double.NaN};

    @After
    public void end() {
        App.reset();
    }

    static UsbHidSensor box() {
        return (UsbHidSensor) LibHelper.getManager().findGroupByClass(UsbHidMonitor.class).devices.get(0);
    }

    @Test
    public void boxFoundAtStartMeasuresAndTakesCommands() throws InterruptedException {
        SensorBox box = App.sensorBox();
        MainActivity activity = App.start();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        // Set up at the start: the box's period, its sensors under their configured names (the
        // voltage sensor once for its two ranges), the multiplexer on the voltage sensor's range.
        App.until(() -> list.adapter.getItemCount() == 3);
        UsbHidSensor device = box();
        assertEquals(0.1, device.interval, 1e-9);
        assertEquals(Arrays.asList("Voltage", "Temperature", "Output voltage"), column(list, R.id.text_title));
        assertTrue(box.mux[0]);

        // Measuring: the values follow the readings, in units by the sensors' configuration.
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        App.until(() -> "20".equals(value(list, "Temperature")));
        assertEquals("0.5", value(list, "Voltage"));
        box.readings[2] = 1300;
        App.until(() -> "25".equals(value(list, "Temperature")));
        activity.playButton.performClick();
        App.until(() -> !device.readThread.isAlive());
        assertEquals(MainLoop.LoopState.PAUSE, MainLoop.getInstance().state);

        // The experiment settings' mode picker, ±10 V: the multiplexer moves to its slot, whose
        // reading shows.
        App.settings(activity, 0).getView().findViewById(R.id.layout_mode).performClick();
        App.idle();
        ViewGroup modes = in(activity, R.id.layout_settings_container).getView().findViewById(R.id.layout_mode);
        modes.getChildAt(2).performClick();
        App.idle();
        assertTrue(box.mux[1] && !box.mux[0]);
        box.readings[1] = 2355;
        activity.playButton.performClick();
        App.until(() -> "1.5".equals(value(list, "Voltage")));
        activity.playButton.performClick();
        App.until(() -> !device.readThread.isAlive());

        // The voltage source's reference value in its experiment settings: switched on, it goes
        // out as the raw control value (5 V from the configuration, then 7.5 V typed). The
        // voltage's settings close by its button again.
        App.settings(activity, 0);
        SensorSettingsFragment source = (SensorSettingsFragment) App.settings(activity, 2);
        source.refSwitch.performClick();
        App.until(() -> box.control[3] == 2047);
        App.type(source.refEdit, "7,5");
        App.until(() -> box.control[3] == 3071);

        // Unplugged: Android's detach broadcast takes the box's sensors off the list.
        box.unplug();
        App.until(() -> list.adapter.getItemCount() == 0);
        assertFalse(device.active);
    }

    @Test
    public void aBoxPluggedInDuringAContinuedRunMeasuresFromTheRunsTime() throws InterruptedException {
        App.sensorBox();
        MainActivity activity = App.start();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        App.until(() -> list.adapter.getItemCount() == 3);
        activity.experimentButton.performClick();
        App.idle();
        MainLoop loop = MainLoop.getInstance();
        activity.playButton.performClick();
        App.until(() -> loop.time >= 2);
        activity.playButton.performClick();
        App.until(() -> !box().readThread.isAlive());
        activity.playButton.performClick();
        // A second box, plugged in while the run goes on from about 2 s; Android's attach intent
        // reaches the running activity.
        SensorBox second = new SensorBox("0000000000004242", 0x0A06);
        second.realTime = true;
        second.plugIn();
        activity.onNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        UsbHidMonitor monitor = (UsbHidMonitor) LibHelper.getManager().findGroupByClass(UsbHidMonitor.class);
        App.until(() -> monitor.devices.size() == 2 && monitor.devices.get(1).active
                && monitor.devices.get(1).channels.get(0).sampleCount > 0);
        Channel temperature = monitor.devices.get(1).channels.get(0);
        assertEquals(loop.time, temperature.sampleCount * temperature.getSamplePeriod(), 1);
    }

    @Test
    public void coefficientEchoThatDiffersStopsTheBox() throws InterruptedException {
        SensorBox box = App.sensorBox();
        box.worn[2] = true;
        MainActivity activity = App.start();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        App.until(() -> list.adapter.getItemCount() == 3);
        UsbHidSensor device = box();

        // The worn memory keeps its blank coefficients, so the echo differs from what was sent:
        // the box is taken out of use and its sensors leave the list.
        device.setChannelValues(device.findChannelByCode("0A06"), TEMPERATURE);
        assertTrue(Double.isNaN(box.coefficients[2][1]));
        assertFalse(device.active);
        App.until(() -> list.adapter.getItemCount() == 0);
    }
}
