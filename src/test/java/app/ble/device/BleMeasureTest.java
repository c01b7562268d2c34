/*
 * Robolectric tests of BLE sensors connected from the Bluetooth screen. scanWith keeps the sensor
 * objects in a field so that later code and App.until lambdas can change their slot readings,
 * modes and faults. App.connect taps a row by serial number and waits for the connection to
 * complete. Each test then drives the activity's experiment, play, table, desktop and image
 * buttons. It polls the sensor list rows, chart series, table or compass with App.until until they
 * show the expected values. App.reset runs after every test.
 */
package app.ble.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rl.rl4android.main.App.in;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.control.DeviceListFragment;
import app.chart.ChartSeries;
import app.compass.CompassFragment;
import app.core.Channel;
import app.device.LibHelper;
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
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.ble.BleSensor;

/**
 * A BLE sensor connected from the Bluetooth screen measures (jobs 10 and 11, with 5 to 7).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class BleMeasureTest {

    MainActivity activity;
    BleSensor[] sensors;

    @After
    public void end() {
        App.reset();
    }

    /** The Bluetooth screen after its scan, with the stand-in sensors listed. */
    DeviceListFragment scan() {
        return scanWith(App.bleSensors());
    }

    DeviceListFragment scanWith(BleSensor... sensors) {
        this.sensors = sensors;
        activity = App.scan(sensors);
        return (DeviceListFragment) in(activity, R.id.layout_content_container);
    }

    /** Taps the physics sensor's row and waits for the connection to complete. */
    BleDevice2 connect() throws InterruptedException {
        // "1210034" is the serial of sensors[0], the physics sensor. The ecology sensor,
        // sensors[1], is connected by "1210071" further down.
        return App.connect(activity, "1210034");
    }

    @Test
    public void aConnectedSensorStreamsIntoListGraphAndTableUntilStoppedAndDisconnected() throws InterruptedException {
        DeviceListFragment bluetooth = scan();
        BleDevice2 device = connect();
        // Once connected, the first row shows the green battery and logging icons, and the
        // device's statusText reads "87".
        View row = bluetooth.recyclerView.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_battery).getVisibility());
        assertEquals(R.drawable.ic_battery_green,
                shadowOf(((ImageView) row.findViewById(R.id.image_battery)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_logging).getVisibility());
        assertEquals("87", device.statusText);

        activity.experimentButton.performClick();
        App.idle();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        // Before play the rows have no value, hence the double space between name and unit.
        assertEquals(List.of("Voltage  V", "Temperature  °C"), App.rows(list));

        activity.playButton.performClick();
        // Play starts the stream, and the rows show 0.5 V and 20 °C. Setting slot 1's reading to
        // 1400 makes the temperature row show 30 °C.
        App.until(() -> sensors[0].streaming());
        App.until(() -> App.rows(list).equals(List.of("Voltage 0.5 V", "Temperature 20 °C")));
        sensors[0].slots[1].reading = 1400;
        App.until(() -> App.rows(list).get(1).equals("Temperature 30 °C"));
        Channel temperature = device.findChannelByCode("0A06");
        // The chart series for the temperature channel is found by the channel's uuid. Its last
        // value must also be 30.
        ChartSeries series = ((MainPresenter) activity.presenter).chartController.findSeries(temperature.uuid);
        App.until(() -> series.entries.get(0).values.size() > 10);
        assertEquals(30, series.entries.get(0).values.get(series.entries.get(0).values.size() - 1).a(), 1e-9);

        // A second play click stops the stream, and slot 0's divider is 0 afterwards. The reading
        // is then changed to 1600, but after 300 ms the row still shows 30 °C, so no data arrives
        // after stopping.
        activity.playButton.performClick();
        App.until(() -> !sensors[0].streaming());
        assertEquals(0, sensors[0].slots[0].divider);
        sensors[0].slots[1].reading = 1600;
        Thread.sleep(300);
        App.idle();
        assertEquals("Temperature 30 °C", App.rows(list).get(1));

        activity.tableButton.performClick();
        App.idle();
        TableFragment table = (TableFragment) in(activity, R.id.layout_content_container);
        assertTrue(table.adapter.getItemCount() > 2);
        // The first table row holds time 0.00 and the first voltage and temperature values.
        assertEquals(List.of("0.00", "0.5", "20"), App.texts(table.tableView.getChildAt(0)));

        activity.bluetoothButton.performClick();
        App.idle();
        bluetooth = (DeviceListFragment) in(activity, R.id.layout_content_container);
        // Tapping the connected row disconnects it: state 6, the device leaves the manager's list
        // and the sensor list empties.
        bluetooth.recyclerView.getChildAt(0).performClick();
        App.idle();
        assertEquals(6, device.state);
        assertFalse(LibHelper.getBleManager().devices.contains(device));
        activity.experimentButton.performClick();
        App.idle();
        assertEquals(List.of(), App.rows((SensorListFragment) in(activity, R.id.layout_control_container)));
    }

    @Test
    public void aChannelStatusFromTheSensorShowsOnItsChannel() throws InterruptedException {
        // A sensor with the two Bio channels. reportStatus(1, 2) must show its message in the
        // sensor list.
        DeviceListFragment bluetooth = scanWith(new BleSensor("BLEU_Bio", "1210102").channel(0x0A2A, 16, 1).channel(0x0A28, 16, 1));
        BleDevice2 device = App.connect(activity, "1210102");
        activity.experimentButton.performClick();
        App.idle();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        activity.playButton.performClick();
        sensors[0].slots[0].reading = 300;
        sensors[0].reportStatus(1, 2);
        App.until(() -> App.shown(list.getView()).contains("Air leaks from the cuff"));
    }

    @Test
    public void aCuffMonitorWithoutItsStatusChannelFollowsThePressureAfterPassing140() throws InterruptedException {
        scanWith(new BleSensor("BLEU_Bio", "1210102").channel(0x0A2A, 16, 1));
        App.connect(activity, "1210102");
        activity.experimentButton.performClick();
        App.idle();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        activity.playButton.performClick();
        // Only the pressure channel is present. Once 160 mmHg is shown, above 140, the lower
        // reading of 1200 is still followed to 120 mmHg.
        sensors[0].slots[0].reading = 1600;
        App.until(() -> App.rows(list).get(0).endsWith(" 160 mmHg"));
        sensors[0].slots[0].reading = 1200;
        App.until(() -> App.rows(list).get(0).endsWith(" 120 mmHg"));
    }

    @Test
    public void theModePickerSwitchesTheSensorsModeAndTheStreamFollowsIt() throws InterruptedException {
        scan();
        connect();
        activity.desktopButton.performClick();
        App.idle();
        RecyclerView sensorsOnDesktop = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        // The second desktop row opens the sensor's settings. Its mode picker lists "±2 V" first,
        // and tapping the third child sets slot 0's mode to 1 on the sensor.
        sensorsOnDesktop.getChildAt(1).performClick();
        App.idle();
        in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_mode).performClick();
        App.idle();
        ViewGroup modes = in(activity, R.id.layout_content_container).getView().findViewById(R.id.layout_mode_container);
        assertEquals(List.of("±2 V"), App.texts(modes.getChildAt(0)));
        modes.getChildAt(2).performClick();
        App.until(() -> sensors[0].slots[0].mode == 1);

        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        // 2560 of 4096 is 2.5 V in the ±10 V range.
        App.until(() -> App.rows(list).get(0).equals("Voltage 2.5 V"));
    }

    @Test
    public void aForceSensorIsZeroedWhenMeasuringStarts() throws InterruptedException {
        // The force reading is 3000 before measuring. Play makes it the zero, so the row reads 0
        // N. Then 8000 is 5000 above that zero and reads 5 N.
        BleSensor force = new BleSensor("BLEU_Phys", "1210035").channel(0x0A0A, 16, 1);
        force.slots[0].reading = 3000;
        scanWith(force);
        App.connect(activity, "1210035");
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        App.until(() -> App.rows(list).equals(List.of("Force 0 N")));
        assertEquals(3000, force.slots[0].zero);
        force.slots[0].reading = 8000;
        App.until(() -> App.rows(list).equals(List.of("Force 5 N")));
    }

    @Test
    public void aGarbledReplyGetsItsCommandResentUntilTheReplyMatches() throws InterruptedException {
        scan();
        BleDevice2 device = connect();
        // One reply is garbled while the eight coefficients are written. The command queue must
        // still empty with all eight stored in slot 1, and the device ends in state 2.
        sensors[0].garble(1);
        device.setChannelValues(device.findChannelByCode("0A06"), new double[]{1, 2, 3, 4, 5, 6, 7, 8});
        // Without the resend, the second half (0x0D) would wait behind the first for good.
        App.until(() -> device.commandQueue.isEmpty());
        assertEquals(List.of(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f), floats(sensors[0].slots[1].coefficients[0]));
        assertEquals(2, device.state);
    }

    @Test
    public void lostPacketsAreCountedAndFilledOnALineToTheNextValue() throws InterruptedException {
        scan();
        BleDevice2 device = App.connect(activity, "1210071");
        BleSensor ecology = sensors[1];
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        Channel temperature = device.findChannelByCode("0A06");
        // More than five samples are waited for first, so that 25 °C is in the buffer before the
        // three packets are lost.
        App.until(() -> temperature.sampleCount > 5);
        ecology.lose(3);
        ecology.slots[1].reading = 1400;
        App.until(() -> temperature.lastValue == 30);
        double[] last = new double[5];
        for (int i = 0; i < 5; i++) {
            last[i] = temperature.rawBuffer[temperature.writeIndex - 5 + i];
        }
        // 25 °C before, three lost, then 30 °C.
        assertArrayEquals(new double[]{25, 26.25, 27.5, 28.75, 30}, last, 1e-9);
    }

    /**
     * Boxes the array into a List<Float>, so assertEquals can compare it with List.of float
     * literals.
     */
    static List<Float> floats(float[] values) {
        List<Float> list = new ArrayList<>();
        for (float value : values) {
            list.add(value);
        }
        return list;
    }

    @Test
    public void theCompassArrowTurnsToTheHeadingOfTheFieldSensorsXAndYReadings() throws InterruptedException {
        BleSensor field = new BleSensor("BLEU_Phys", "1210040").channel(0x0A0B, 16, 1).channel(0x0A0C, 16, 1);
        // Both axes start at 10000, which the rows show as 0 µT. Tapping the first row and then
        // the image button opens the compass.
        field.slots[0].reading = 10000;
        field.slots[1].reading = 10000;
        scanWith(field);
        App.connect(activity, "1210040");
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        App.until(() -> App.rows(list).equals(List.of("Field X 0 µT", "Field Y 0 µT")));
        list.recyclerView.getChildAt(0).performClick();
        App.idle();
        activity.imageButton.performClick();
        App.idle();
        CompassFragment compass = (CompassFragment) in(activity, R.id.layout_content_container);

        // Channel puts each axis's negated field on -1..1 of the range seen: both fields above all
        // seen so far are -1 and -1, 225°.
        field.slots[0].reading = 15000;
        field.slots[1].reading = 15000;
        App.until(() -> compass.arrowView.getRotation() == 225);
        // X below all seen (+1), Y still -1: -45°.
        field.slots[0].reading = 5000;
        App.until(() -> compass.arrowView.getRotation() == -45);
    }
}
