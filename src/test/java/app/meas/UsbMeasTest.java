package app.meas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.rl.rl4android.main.App.column;
import static ru.rl.rl4android.main.App.in;
import static ru.rl.rl4android.main.App.value;

import app.device.LibHelper;
import app.sensor.list.SensorListFragment;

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
import standin.usb.MeasUnit;

/**
 * A MEAS device, plugged in before the program starts: configured from its XML at the start and
 * polled (job 13; GeneratorTest writes to one through the screens), and a write left unanswered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UsbMeasTest {

    @After
    public void end() {
        App.reset();
    }

    /** The frame with which the generator screen sets a setpoint. */
    static byte[] setpoint(MeasDevice device, UsbMeasSensor channel, double value) {
        return device.buildShortFrame((byte) channel.deviceAddress, 80, (byte) channel.sensorId, (byte) channel.nisType, value);
    }

    static MeasDevice found(SensorListFragment list) throws InterruptedException {
        App.until(() -> list.adapter.getItemCount() == 4);
        return (MeasDevice) LibHelper.getManager().findGroupByClass(UsbSensorManager.class).devices.get(0);
    }

    @Test
    public void deviceConfiguredAtStartAndPolled() throws InterruptedException {
        MeasUnit unit = App.measUnit();
        MainActivity activity = App.start();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        // Its configuration loaded: six channels, of which the list shows the four measured ones
        // (the two setpoints are for the generator screen).
        MeasDevice device = found(list);
        assertEquals(6, device.channels.size());
        assertEquals(Arrays.asList("Температура воздуха", "Влажность воздуха", "Влажность почвы", "Освещённость"),
                column(list, R.id.text_title));

        // Polled while measuring: the values follow the module's.
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        App.until(() -> "22.5".equals(value(list, "Температура воздуха")));
        assertEquals("1200", value(list, "Освещённость"));
        unit.values.put(0, 23.5f);
        App.until(() -> "23.5".equals(value(list, "Температура воздуха")));
    }

    @Test
    public void replyThatNeverComesIsSentAgainThenGivenUp() throws InterruptedException {
        MeasUnit unit = App.measUnit();
        MainActivity activity = App.start();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        MeasDevice device = found(list);
        UsbMeasSensor fan = (UsbMeasSensor) device.findChannelByCode("FanSet");

        // With the module off, a write goes unanswered: it is sent once more after its 200 ms,
        // then given up, and the polls go on.
        unit.powered = false;
        byte[] write = setpoint(device, fan, 55);
        device.transport.send(write, 200, device.waitMaster);
        App.until(() -> frameAfter(unit.written, write, 2) != null);
        assertArrayEquals(write, frameAfter(unit.written, write, 1));
        assertFalse(Arrays.equals(write, frameAfter(unit.written, write, 2)));
        assertEquals(20f, unit.values.get(4), 0);

        // Switched on again, the module is polled as before.
        unit.values.put(4, 25f);
        unit.powered = true;
        App.until(() -> fan.lastValue == 25);
    }

    /** The frame written n frames after the first that equals this one, or null. */
    static byte[] frameAfter(List<byte[]> written, byte[] frame, int n) {
        for (int i = 0; i + n < written.size(); i++) {
            if (Arrays.equals(written.get(i), frame)) {
                return written.get(i + n);
            }
        }
        return null;
    }
}
