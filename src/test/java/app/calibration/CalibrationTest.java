/*
 * Drives the calibration screen through the UI and checks the coefficients that reach a BLE
 * sensor's slot or a USB sensor box, and the readout that follows. The helpers run in order:
 * connect opens the desktop list, and password applies the dialog and picks up the control and
 * calibration fragments. stage and twoStages use those fragments, so they need password to have
 * run first. twoStages gets the live reading's setter as an IntConsumer, so one set of steps
 * serves both the BLE sensor and the box.
 */
package app.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.rl.rl4android.main.App.in;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.device.BleDevice2;
import app.core.Channel;

import java.util.function.IntConsumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.ble.BleSensor;
import standin.usb.SensorBox;

/**
 * The calibration screens, on a BLE sensor's channel and on one of the USB sensor box, which is
 * plugged in before the program starts (job 27).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CalibrationTest {

    MainActivity activity;
    BleSensor sensor;
    BleDevice2 device;
    CalibrationControlFragment control;
    CalibrationFragment calibration;

    @After
    public void end() {
        App.reset();
    }

    /** Connects the physics lab and shows the desktop's device list. */
    void connect() throws InterruptedException {
        // sensors[0] is the sensor connected below as 1210034. Its slots are what the tests read
        // and change: slot 0 is the voltage and slot 1 the temperature.
        BleSensor[] sensors = App.bleSensors();
        sensor = sensors[0];
        activity = App.scan(sensors);
        device = App.connect(activity, "1210034");
        activity.desktopButton.performClick();
        App.idle();
    }

    void password(AlertDialog dialog) {
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("5102");
        dialog.findViewById(R.id.button_apply).performClick();
        App.idle();
        // Both fragments are read only after apply has been handled and the looper has run, since
        // only then does the calibration screen fill the two containers.
        control = (CalibrationControlFragment) in(activity, R.id.layout_control_container);
        calibration = (CalibrationFragment) in(activity, R.id.layout_content_container);
    }

    /** The temperature's calibration, opened from the desktop with the password. */
    void openCalibration() throws InterruptedException {
        connect();
        RecyclerView desktop = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        // Row 2 of the list is the temperature row, after the device row and the voltage row.
        desktop.getChildAt(2).findViewById(R.id.image_calibration).performClick();
        App.idle();
        password(((app.desktop.sensor.DeviceListFragment) in(activity, R.id.layout_content_container)).passwordDialog);
    }

    /** Selects a stage row, types the reference value and applies it. */
    void stage(int i, String value) {
        calibration.stageViews.get(i).performClick();
        ((EditText) calibration.stageViews.get(i).findViewById(R.id.edit_new_value)).setText(value);
        calibration.stageViews.get(i).findViewById(R.id.button_apply).performClick();
        App.idle();
    }

    /**
     * The temperature calibrated in two stages against the live readout, which the reading given
     * moves from 1200 (20 °C) to 1400 (30 °C), and saved.
     */
    void twoStages(IntConsumer reading) throws InterruptedException {
        control.stepViews.get(1).performClick();
        App.idle();
        assertEquals(2, calibration.stageViews.size());

        // Stage 0 is applied only once the readout shows the starting reading of 1200 as 20 °C, so
        // the reading captured for that stage is 1200.
        App.until(() -> calibration.oldValueText.getText().toString().equals("20 °C"));
        stage(0, "25");
        // Moving the reading to 1400 and waiting for 30 °C before applying stage 1 gives the
        // second stage a different reading from the first.
        reading.accept(1400);
        App.until(() -> calibration.oldValueText.getText().toString().equals("30 °C"));
        stage(1, "35");
        // Column 2 of a stage row holds the raw reading taken when the stage was applied, not the
        // reference that was typed.
        assertEquals("1400", App.texts(calibration.stageViews.get(1)).get(2));
        // The new line through (1200, 25) and (1400, 35) shows the reading now as 35.
        App.until(() -> calibration.newValueText.getText().toString().equals("35 °C"));

        // Waiting for loadingDialog to become null lets callers check the coefficients only after
        // the save has finished.
        calibration.saveButton.performClick();
        App.until(() -> calibration.loadingDialog == null);
    }

    @Test
    public void twoStagesAgainstTheLiveReadoutAreComputedWrittenAndApplied() throws InterruptedException {
        openCalibration();
        // The consumer writes the BLE sensor's slot 1, the temperature reading.
        twoStages(reading -> sensor.slots[1].reading = reading);
        // Slope (35 - 25) / (1400 - 1200) = 0.05 and offset 25 - 0.05 × 1200 = -35 are the first
        // two coefficients in row 0 of slot 1.
        assertArrayEquals(new float[]{0.05f, -35}, java.util.Arrays.copyOf(sensor.slots[1].coefficients[0], 2), 1e-6f);
        // At 1300 the saved line gives 0.05 × 1300 - 35 = 30, while the old readout gave 25 there,
        // so seeing 30 °C shows the new coefficients are in use.
        sensor.slots[1].reading = 1300;
        App.until(() -> calibration.oldValueText.getText().toString().equals("30 °C"));
    }

    @Test
    public void aDeletedFirstStageIsLeftOutOfTheLine() throws InterruptedException {
        openCalibration();
        control.stepViews.get(1).performClick();
        App.idle();
        App.until(() -> calibration.oldValueText.getText().toString().equals("20 °C"));
        stage(0, "25");
        sensor.slots[1].reading = 1400;
        App.until(() -> calibration.oldValueText.getText().toString().equals("30 °C"));
        stage(1, "35");
        // The first stage deleted, the second moves up and a new one at 1300 takes its place:
        // the line through (1400, 35) and (1300, 40).
        calibration.stageViews.get(0).findViewById(R.id.button_delete).performClick();
        App.idle();
        sensor.slots[1].reading = 1300;
        // The readout still follows the old line, so 1300 reads 25 °C, halfway between 20 °C at
        // 1200 and 30 °C at 1400.
        App.until(() -> calibration.oldValueText.getText().toString().equals("25 °C"));
        stage(1, "40");
        calibration.saveButton.performClick();
        App.until(() -> calibration.loadingDialog == null);
        // Slope (40 - 35) / (1300 - 1400) = -0.05 and offset 35 + 0.05 × 1400 = 105; a line that
        // still used (1200, 25) would not give these numbers.
        assertArrayEquals(new float[]{-0.05f, 105}, java.util.Arrays.copyOf(sensor.slots[1].coefficients[0], 2), 1e-4f);
    }

    @Test
    public void anEmptyReferenceIsNotTakenAsAStage() throws InterruptedException {
        openCalibration();
        // An empty reference, and then one that is not a number, are both applied to stage 0.
        // Neither records a reading in column 2, and neither enables saving.
        stage(0, "");
        assertEquals("", App.texts(calibration.stageViews.get(0)).get(2));
        assertFalse(calibration.saveButton.isEnabled());
        stage(0, "x");
        assertFalse(calibration.saveButton.isEnabled());
    }

    @Test
    public void theControlPanelSwitchesModeZeroesAndRestoresTheDefaults() throws InterruptedException {
        connect();
        RecyclerView desktop = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        // Row 1 is the voltage row. Its settings screen opens the calibration through
        // layout_calibration rather than through the row's icon.
        desktop.getChildAt(1).performClick();
        App.idle();
        app.desktop.sensor.DesktopSensorFragment settings = (app.desktop.sensor.DesktopSensorFragment) in(activity, R.id.layout_content_container);
        settings.getView().findViewById(R.id.layout_calibration).performClick();
        App.idle();
        password(settings.passwordDialog);
        Channel voltage = device.findChannelByCode("0A05");

        control.modeViews.get(1).performClick();
        App.until(() -> sensor.slots[0].mode == 1);
        assertEquals(1, voltage.config.modeIndex);
        App.until(() -> calibration.oldValueText.getText().toString().equals("2.5 V"));

        control.resetButton.performClick();
        App.until(() -> calibration.oldValueText.getText().toString().equals("0 V"));
        App.until(() -> control.undoResetLayout.getVisibility() == View.VISIBLE);
        control.undoResetButton.performClick();
        App.until(() -> calibration.oldValueText.getText().toString().equals("2.5 V"));

        // Entries 0 and 4 of row 1 are set to 1 so that the default write can be seen to replace
        // them. The wait below also needs entry 4 to change, so entries 0 and 1 are checked only
        // after that row has been written.
        sensor.slots[0].coefficients[1][0] = 1;
        sensor.slots[0].coefficients[1][4] = 1;
        control.getView().findViewById(R.id.button_default_settings).performClick();
        // The loading dialog closes once both halves are written.
        App.until(() -> calibration.loadingDialog == null && sensor.slots[0].coefficients[1][4] != 1);
        assertEquals(0.0048828125f, sensor.slots[0].coefficients[1][0], 0);
        assertEquals(-10, sensor.slots[0].coefficients[1][1], 0);
    }

    @Test
    public void theSensorBoxHoldsTheNewCoefficientsAndItsValuesShowCalibrated() throws InterruptedException {
        SensorBox box = App.sensorBox();
        // There is no scan or connect here: sensorBox sets the box up before start, and the
        // desktop list finds it by itself.
        activity = App.start();
        activity.desktopButton.performClick();
        // Once found, the box and its voltage, temperature and output voltage sensors.
        App.until(() -> in(activity, R.id.layout_content_container) instanceof app.desktop.sensor.DeviceListFragment);
        app.desktop.sensor.DeviceListFragment list = (app.desktop.sensor.DeviceListFragment) in(activity, R.id.layout_content_container);
        RecyclerView desktop = list.getView().findViewById(R.id.recycler_device_list);
        App.until(() -> desktop.getChildCount() == 4);
        desktop.getChildAt(2).findViewById(R.id.image_calibration).performClick();
        App.idle();
        password(list.passwordDialog);
        // The same screen steps; below them, the box's coefficients written over HID and its
        // reader started again.
        twoStages(reading -> box.readings[2] = reading);
        // The box stores doubles, but the same two stages give the same slope of 0.05 and offset
        // of -35 as on the BLE sensor.
        assertArrayEquals(new double[]{0.05, -35}, java.util.Arrays.copyOf(box.coefficients[2], 2), 1e-6);
        box.readings[2] = 1300;
        App.until(() -> calibration.oldValueText.getText().toString().equals("30 °C"));
    }
}
