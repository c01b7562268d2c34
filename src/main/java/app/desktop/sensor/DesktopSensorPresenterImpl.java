/*
 * Presenter behind DesktopSensorFragment that turns row taps into actions on one channel.
 * Navigation goes to listener, which must be set before onReady or onReady throws. Visibility
 * changes and mode resets go to sensorController. The presenter also guards calibration:
 * toggleVisibility shows a password dialog stored on the fragment, and checkPassword opens
 * calibration only on a match. The calibration row stays visible only while the channel is visible
 * and has multiple steps; this is checked in onReady and again after each setEnabled.
 */
package app.desktop.sensor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.View;

import java.util.Objects;

import app.core.Channel;
import app.bus.DeviceType;
import app.sensor.list.SensorListListener;
import app.sensor.list.SensorListMode;
import app.touch.SwipeDirection;
import app.device.LinkManager;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.RlApp;
import ru.rl.rl4android.ui.RlEditText;

public class DesktopSensorPresenterImpl implements FrequencyScreenView {

    public SettingsCallback2 view;
    public Channel sensor;
    public SensorActionListener listener;

    public SensorListListener sensorController;

    /**
     * view must be a DesktopSensorFragment, because the constructor installs itself as that
     * fragment's presenter.
     */
    public DesktopSensorPresenterImpl(SettingsCallback2 view, Channel sensor) {
        this.sensor = sensor;
        this.view = view;
        ((DesktopSensorFragment) view).presenter = this;
    }

    @Override
    public void onReady() {
        // The check fails early because every open method below dereferences listener.
        if (listener == null) {
            throw new RuntimeException("DesktopSensorListener is null");
        }
        ((DesktopSensorFragment) view).calibrationWrapper.setVisibility(sensor.config.isVisible && sensor.hasMultipleSteps() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onShown() {
        // Throws when view is null, since casting null alone would pass silently.
        Objects.requireNonNull((DesktopSensorFragment) view);
        if (RlApp.getVersion() == 2 && sensor.device.type != DeviceType.OSC && sensor.device.type != DeviceType.MEAS) {
            sensorController.onModeSelected(SensorListMode.DEFAULT);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Hidden points are removed only when the channel is switched off; the sensor list is
        // notified in both cases.
        sensor.setVisible(enabled);
        if (!enabled) {
            LinkManager.getInstance().removeHiddenPoints();
        }
        sensorController.onSensorChanged(sensor.uuid);
        ((DesktopSensorFragment) view).calibrationWrapper.setVisibility(sensor.config.isVisible && sensor.hasMultipleSteps() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void toggleVisibility() {
        // A tap while the dialog is already showing is ignored, so only one dialog is open at a
        // time.
        if (((DesktopSensorFragment) view).passwordDialog != null && ((DesktopSensorFragment) view).passwordDialog.isShowing())
            return;

        // The dialog is built once and reused until dismissPasswordDialog clears the field.
        // Because it is not cancelable, back presses and outside taps do not close it; it closes
        // only through the buttons' handlers.
        if (((DesktopSensorFragment) view).passwordDialog == null) {
            // The layout is inflated without a parent because AlertDialog supplies its own
            // container.
            @SuppressLint("InflateParams") final View dialogContent = ((DesktopSensorFragment) view).getLayoutInflater().inflate(R.layout.layout_password_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(((DesktopSensorFragment) view).getContext());
            builder.setCancelable(false);
            builder.setView(dialogContent);
            ((DesktopSensorFragment) view).passwordDialog = builder.create();

            final RlEditText passwordField = dialogContent.findViewById(R.id.edit_password);
            passwordField.setText("");
            passwordField.requestFocus();
            dialogContent.findViewById(R.id.button_apply).setOnClickListener(new PasswordApplyListener(((DesktopSensorFragment) view), passwordField));
            dialogContent.findViewById(R.id.button_cancel).setOnClickListener(new PasswordCancelListener(((DesktopSensorFragment) view)));
        }
        ((DesktopSensorFragment) view).passwordDialog.show();
    }

    /**
     * Checks sensor calibration password
     *
     * @param password user password
     */

    @Override
    public void checkPassword(String password) {
        // Comparing from the literal side turns a null password into a mismatch rather than an
        // exception. On a match the dialog is dismissed before calibration opens; otherwise the
        // field shows an error and the dialog stays open.
        if ("5102".equals(password)) {
            ((DesktopSensorFragment) view).dismissPasswordDialog();
            listener.showSensorCalibration(sensor);
        } else {
            ((RlEditText) ((DesktopSensorFragment) view).passwordDialog.findViewById(R.id.edit_password)).setError(((DesktopSensorFragment) view).getString(R.string.MODAL_CALIBRATION_PASSWORD_ERROR));
        }
    }

    @Override
    public void openUnits() {
        listener.showSensorUnits(SwipeDirection.RIGHT_TO_LEFT, sensor);
    }

    @Override
    public void openGraphSettings() {
        listener.showSensorGraph(SwipeDirection.RIGHT_TO_LEFT, sensor);
    }

    @Override
    public void openDescription() {
        listener.showSensorDescription(sensor);
    }

    @Override
    public void openSamplingFrequency() {
        listener.showSensorFrequency(sensor);
    }

    @Override
    public Channel getSensor() {
        return sensor;
    }

    /**
     * Dismisses the calibration password dialog
     */

    @Override
    public void clearPassword() {
        ((DesktopSensorFragment) view).dismissPasswordDialog();
    }

    @Override
    public void openModes() {
        listener.showSensorModes(SwipeDirection.RIGHT_TO_LEFT, sensor);
    }

    @Override
    public void openVisibleInterval() {
        listener.showSensorInterval(sensor);
    }
}
