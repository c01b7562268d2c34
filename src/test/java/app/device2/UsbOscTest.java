package app.device2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.rl.rl4android.main.App.in;

import app.device.LibHelper;
import app.osc.ChannelSettings;
import app.osc.OscSettingsFragment;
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
import standin.usb.Oscilloscope;

/**
 * The USB oscilloscope, plugged in before the program starts: connected at the start, its sweeps
 * taken by the main loop, its zero offset calibrated (job 14).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UsbOscTest {

    @After
    public void end() {
        App.reset();
    }

    static OscDevice found(MainActivity activity) throws InterruptedException {
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        App.until(() -> list.adapter.getItemCount() == 1);
        return (OscDevice) LibHelper.getManager().findGroupByClass(UsbOscScanner.class).devices.get(0);
    }

    static double average(double[] values) {
        return Arrays.stream(values).average().getAsDouble();
    }

    @Test
    public void scopeConnectedAtStartSweepsAndZeroes() throws InterruptedException {
        Oscilloscope scope = App.oscilloscope();
        MainActivity activity = App.start();
        // Connected at the start: its calibration table fetched, its settings sent, its channel
        // in the list.
        OscDevice device = found(activity);
        CalibratedDevice channel = device.oscillo;
        assertArrayEquals(scope.calibration[1], Arrays.copyOf(channel.config.modeArray.get(1).calibData, 3), 0);
        assertArrayEquals(device.buildSetupCommand(), scope.setup);

        // Measuring: the sweeps, scaled by the calibration into the channel's buffers, go to the
        // chart by the main loop's update.
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        App.until(() -> ChannelSettings.instances.containsKey(channel.uuid)
                && ChannelSettings.instances.get(channel.uuid).mainDataSet.z() == 500);
        double[] sine = channel.takeBuffer(0);
        assertEquals(2, Arrays.stream(sine).max().getAsDouble(), 0.005);
        assertEquals(-2, Arrays.stream(sine).min().getAsDouble(), 0.005);
        assertEquals(1, average(channel.takeBuffer(1)), 0.005);
        activity.playButton.performClick();

        // Zero-offset calibration of channel 1 with 50 mV at its input, by the channel's reset
        // button in the settings panel: the new offset brings its sweeps to 0 V, and the scope
        // (Oscill_v1) keeps it in its memory.
        scope.amplitude[0] = 0;
        scope.dc[0] = 0.05;
        App.until(() -> Math.abs(average(channel.takeBuffer(0)) - 0.05) < 0.005);
        double before = scope.calibration[0][1];
        ((OscSettingsFragment) App.settings(activity, 0)).buttonChannel1Reset.performClick();
        App.until(() -> Math.abs(average(channel.takeBuffer(0))) < 1e-9);
        App.until(() -> scope.calibration[0][1] == channel.getCalibValue(2, 0));
        // 50 mV less at step 0, to within one of the converter's steps (20 V / 4096).
        assertEquals(before - 50, scope.calibration[0][1], 20000.0 / 4096);
    }

    @Test
    public void sweepOfAnotherSetupIsNotTaken() throws InterruptedException {
        Oscilloscope scope = App.oscilloscope();
        MainActivity activity = App.start();
        OscDevice device = found(activity);
        CalibratedDevice channel = device.oscillo;
        App.until(() -> channel.takeBuffer(0) != null);

        // A new timebase, set as the settings screen sets it, not yet sent: the sweeps that the
        // scope still makes by its old setup do not match it and are not taken.
        channel.applyConfig(1, channel.modeSub, channel.triggerLevel, channel.startValue, channel.dataPolicy,
                channel.mode0Code, channel.mode1Code);
        device.clearCallbacks();
        int sweeps = scope.sweeps;
        App.until(() -> scope.sweeps >= sweeps + 3 && scope.unread() == 0 && device.buffer.isEmpty());
        assertNull(channel.takeBuffer(0));

        // Sent, the setup's sweeps are taken.
        device.sendBytes(device.buildSetupCommand());
        App.until(() -> channel.takeBuffer(0) != null);
        assertEquals(1, scope.setup[2]);
    }
}
