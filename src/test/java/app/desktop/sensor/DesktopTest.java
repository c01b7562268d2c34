/*
 * Drives the desktop tab's device list through the UI with BLE sensors connected, and checks how
 * its rows follow the devices. desktop and bothConnected scan, connect and open the tab, then
 * return the list. captions turns the rows into text, one per row, so tests can compare the order
 * of device and sensor rows. Tests then act on rows by position: for the physics sensor, row 0 is
 * the device, row 1 the voltage and row 2 the temperature. Most checks wait with App.until,
 * because rows change after events such as a sensor going out of reach.
 */
package app.desktop.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.device.BleDevice2;
import app.calibration.CalibrationFragment;
import app.chart.ChartSeries;
import app.core.Channel;
import app.logging.ui.LoggingDeviceFragment;
import app.loop.MainPresenter;
import app.sensor.list.SensorListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.RlEditText;
import standin.ble.BleSensor;

/**
 * The desktop tab with a BLE sensor connected: its device list (job 19).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class DesktopTest {

    MainActivity activity;
    BleSensor[] sensors;
    BleDevice2 device;

    @After
    public void end() {
        App.reset();
    }

    /** The physics sensor connected, then the desktop tab. */
    RecyclerView desktop() throws InterruptedException {
        sensors = App.bleSensors();
        activity = App.scan(sensors);
        device = App.connect(activity, "1210034");
        activity.desktopButton.performClick();
        App.idle();
        return in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
    }

    /**
     * Device rows carry text_device_caption and sensor rows carry text_sensor_caption; a row with
     * neither would throw. A new list is built on each call, so a caller can keep one as a
     * snapshot.
     */
    static List<String> captions(RecyclerView list) {
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView device = list.getChildAt(i).findViewById(R.id.text_device_caption);
            TextView sensor = list.getChildAt(i).findViewById(R.id.text_sensor_caption);
            captions.add((device != null ? device : sensor).getText().toString());
        }
        return captions;
    }

    /** The password dialog that the calibration icon opened, with the text typed and applied. */
    static void typePassword(String password) {
        // Takes whichever dialog was shown last, so it relies on the calibration icon's click
        // having just shown the password dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RlEditText) dialog.findViewById(R.id.edit_password)).setText(password);
        dialog.findViewById(R.id.button_apply).performClick();
        App.idle();
    }

    @Test
    public void theDeviceListShowsHidesCalibratesAndOpensTheSensorsAndTheLogger() throws InterruptedException {
        RecyclerView list = desktop();
        assertEquals(List.of(device.getCaption(), "Voltage", "Temperature"), captions(list));

        // The status icon hides the temperature: the sensor list drops it and the graph gets no points.
        list.getChildAt(2).findViewById(R.id.image_status).performClick();
        App.idle();
        Channel temperature = device.findChannelByCode("0A06");
        assertFalse(temperature.config.isVisible);
        // Once its channel is hidden, the row's container is no longer selected.
        assertFalse(list.getChildAt(2).findViewById(R.id.layout_container).isSelected());
        activity.experimentButton.performClick();
        App.idle();
        SensorListFragment sensorList = (SensorListFragment) in(activity, R.id.layout_control_container);
        // Only the voltage is left in the experiment's sensor list.
        assertEquals(1, sensorList.recyclerView.getChildCount());
        activity.playButton.performClick();
        ChartSeries voltage = ((MainPresenter) activity.presenter).chartController.findSeries(device.findChannelByCode("0A05").uuid);
        // Waiting for more than five voltage points makes sure measuring has run. The temperature
        // series' zero points then mean it was skipped, not that nothing had been sampled yet.
        App.until(() -> voltage.entries.get(0).values.size() > 5);
        assertEquals(0, ((MainPresenter) activity.presenter).chartController.findSeries(temperature.uuid).entries.get(0).values.size());
        activity.playButton.performClick();
        App.idle();

        // Shown again.
        activity.desktopButton.performClick();
        App.idle();
        // The list is looked up again rather than reused, since the tab was left and then shown
        // anew.
        list = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        list.getChildAt(2).findViewById(R.id.image_status).performClick();
        App.idle();
        assertTrue(temperature.config.isVisible);
        // With the temperature visible again, the sensor list is back to two rows.
        assertEquals(2, ((SensorListFragment) in(activity, R.id.layout_control_container)).recyclerView.getChildCount());

        // The calibration icon asks for the password: a wrong one is refused, the right one opens the calibration.
        list.getChildAt(2).findViewById(R.id.image_calibration).performClick();
        App.idle();
        typePassword("1234");
        // After the wrong entry, the same dialog stays open with the error set on its field. The
        // right entry then closes it, and the calibration screen takes over the content container.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.MODAL_CALIBRATION_PASSWORD_ERROR),
                ((RlEditText) dialog.findViewById(R.id.edit_password)).getError().toString());
        typePassword("5102");
        assertFalse(dialog.isShowing());
        assertTrue(in(activity, R.id.layout_content_container) instanceof CalibrationFragment);

        // A row opens its sensor's settings.
        activity.desktopButton.performClick();
        App.idle();
        list = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        // Row 1 is the voltage row, so its settings screen is titled Voltage.
        list.getChildAt(1).performClick();
        App.idle();
        DesktopSensorFragment settings = (DesktopSensorFragment) in(activity, R.id.layout_content_container);
        assertEquals("Voltage", ((TextView) settings.getView().findViewById(R.id.text_title)).getText().toString());

        // The logger icon opens the device's logger.
        activity.desktopButton.performClick();
        App.idle();
        list = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        // The logger icon sits on row 0, the device row, and is checked to be visible before the
        // click.
        View logger = list.getChildAt(0).findViewById(R.id.image_logging);
        assertEquals(View.VISIBLE, logger.getVisibility());
        logger.performClick();
        App.idle();
        assertTrue(in(activity, R.id.layout_control_container) instanceof LoggingDeviceFragment);
    }

    @Test
    public void aPasswordTypedOnAKeyboardReachesTheField() throws InterruptedException {
        desktop().getChildAt(2).findViewById(R.id.image_calibration).performClick();
        App.idle();
        View field = ShadowDialog.getLatestDialog().findViewById(R.id.edit_password);
        // Keys from a hardware keyboard come through the focused window, before the input method.
        field.requestFocus();
        ((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
        // These four key codes, each sent as a down event and an up event, spell the text checked
        // below.
        for (int key : new int[]{KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2}) {
            field.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        App.idle();
        assertEquals("5102", ((TextView) field).getText().toString());
    }

    @Test
    public void anOscilloscopePluggedInWhileTheListShowsGetsItsRowOnTop() throws InterruptedException {
        RecyclerView list = desktop();
        // The oscilloscope is added while the desktop list is showing, and startImage is then
        // clicked. The list grows from three rows to four, with the oscilloscope's Channel 1 ahead
        // of the rows already there.
        App.oscilloscope();
        activity.startImage.performClick();
        App.until(() -> captions(list).size() == 4);
        assertEquals(List.of("Channel 1", device.getCaption(), "Voltage", "Temperature"), captions(list));
    }

    /** Both sensors connected, then the desktop tab. */
    RecyclerView bothConnected() throws InterruptedException {
        sensors = App.bleSensors();
        activity = App.scan(sensors);
        device = App.connect(activity, "1210034");
        App.connect(activity, "1210071");
        activity.desktopButton.performClick();
        App.idle();
        return in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
    }

    @Test
    public void afterAPauseTheListStillFollowsTheSensorsUntilNoneIsLeft() throws InterruptedException {
        RecyclerView list = bothConnected();
        // Seven rows: the physics device with its two sensors, then four rows for the second
        // device.
        assertEquals(7, list.getChildCount());

        // App.away runs with an empty action, so only the pause itself, and nothing done during
        // it, comes before the sensor changes.
        App.away(() -> { });
        // Losing the second sensor takes away its four rows and leaves two rows in the sensor
        // list.
        sensors[1].outOfReach();
        App.until(() -> captions(list).equals(List.of(device.getCaption(), "Voltage", "Temperature")));
        assertEquals(2, ((SensorListFragment) in(activity, R.id.layout_control_container)).recyclerView.getChildCount());

        // The last sensor gone, the desktop shows its placeholder.
        sensors[0].outOfReach();
        App.until(() -> in(activity, R.id.layout_content_container) instanceof NoSensorsFragment);
    }

    @Test
    public void theFirstDeviceGoneTakesItsRowWithItsSensors() throws InterruptedException {
        RecyclerView list = bothConnected();
        // The second device's four rows are captured before the first device goes. Since captions
        // returned a new list, this view does not change with later calls.
        List<String> ecology = captions(list).subList(3, 7);

        sensors[0].outOfReach();
        App.until(() -> captions(list).equals(ecology));
    }
}
