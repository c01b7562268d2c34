/*
 * Settings screen for one channel. It shows the channel's icon, caption, warning, sampling period,
 * visible interval, mode and unit, and routes each row tap through a small listener class to the
 * presenter. onViewCreated finds the views, attaches the listeners and calls the presenter's
 * onReady. onResume refills every value from the presenter's channel, chooses which sections to
 * show for the device type, and then calls onShown. presenter and host must be set before the view
 * is created. The calibration password dialog is kept in passwordDialog so it can be reused and
 * dismissed.
 */
package app.desktop.sensor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseFragment;
import app.core.Channel;
import app.bus.DeviceType;
import app.device.ContextHelper;
import app.loop.BinderReceiver;
import app.loop.Host;
import app.theme.TextFormatter;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;
import ru.rl.rl4android.ui.StyleableSwitch;

public class DesktopSensorFragment extends BaseFragment implements SettingsCallback2 {

    public static final int DEFAULT_STATE = 0;

    public ImageView iconView;
    public TextView titleView, samplingFrequencyView, visibleIntervalView, descriptionView;
    public ViewGroup detailsLayout, modeSiWrapper;
    public ViewGroup warningWrapper, descriptionLayout;
    public StyleableLayout modeLayout, siLayout;
    public View activeSeparator, modeSeparator, samplingFrequencySeparator;
    public TextView modeValueView, siValueView;
    public StyleableSwitch activeSwitch;
    public LinearLayout samplingFrequencyLayout, visibleIntervalLayout;
    public ViewGroup generalSettingsWrapper, calibrationWrapper, graphSettingsWrapper;
    public TextView warningView;
    /**
     * Set by the DesktopSensorPresenterImpl constructor; every row listener below calls through
     * this field.
     */
    public FrequencyScreenView presenter;
    public Host host;
    /**
     * Created lazily by the presenter's toggleVisibility and reset to null on dismissal, so the
     * next request builds a fresh dialog.
     */
    public AlertDialog passwordDialog;

    public final void setHostTitle() {
        // Does nothing until host is set. host is cast to MainActivity, so any other Host
        // implementation fails here.
        if (host != null) {
            ((MainActivity) host).contentTitle.setText(R.string.TOP_RIGHT_SENSOR);
            ((MainActivity) host).setBackButtonVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_desktop_sensor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        iconView = view.findViewById(R.id.image_icon);
        titleView = view.findViewById(R.id.text_title);
        samplingFrequencyView = view.findViewById(R.id.text_sampling_frequency_value);
        visibleIntervalView = view.findViewById(R.id.text_visible_interval_value);
        descriptionView = view.findViewById(R.id.text_description);
        warningView = view.findViewById(R.id.text_warning);
        warningWrapper = view.findViewById(R.id.layout_warning_wrapper);
        descriptionLayout = view.findViewById(R.id.layout_description);
        detailsLayout = view.findViewById(R.id.layout_details);
        detailsLayout.setOnClickListener(new DetailsClickListener(this));
        generalSettingsWrapper = view.findViewById(R.id.layout_general_settings_wrapper);
        modeSiWrapper = view.findViewById(R.id.layout_mode_si_wrapper);
        calibrationWrapper = view.findViewById(R.id.layout_calibration_wrapper);
        graphSettingsWrapper = view.findViewById(R.id.layout_graph_settings_wrapper);
        modeLayout = view.findViewById(R.id.layout_mode);
        modeLayout.setOnClickListener(new SensorClickListener(this));
        modeSeparator = view.findViewById(R.id.view_mode_separator);
        modeValueView = view.findViewById(R.id.text_mode_value);
        siLayout = view.findViewById(R.id.layout_si);
        siLayout.setOnClickListener(new SiClickListener(this));
        siValueView = view.findViewById(R.id.text_si_value);
        activeSeparator = view.findViewById(R.id.view_is_active_separator);
        samplingFrequencyLayout = view.findViewById(R.id.layout_sampling_frequency);
        samplingFrequencyLayout.setOnClickListener(new SamplingFrequencyClickListener(this));
        samplingFrequencySeparator = view.findViewById(R.id.view_sampling_frequency_separator);
        view.findViewById(R.id.layout_calibration).setOnClickListener(new CalibrationClickListener(this));
        view.findViewById(R.id.layout_graph_settings).setOnClickListener(new GraphSettingsClickListener(this));
        visibleIntervalLayout = view.findViewById(R.id.layout_visible_interval);
        visibleIntervalLayout.setOnClickListener(new VisibleIntervalClickListener(this));
        activeSwitch = view.findViewById(R.id.switch_is_active);
        activeSwitch.setOnCheckedChangeListener(new ActiveSwitchListener(this));
        // Called only after every listener is attached and calibrationWrapper is found, because
        // onReady changes that wrapper's visibility.
        presenter.onReady();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onResume() {
        super.onResume();
        setHostTitle();
        // The channel is read again on each resume, so the rows show its current config every time
        // the screen returns.
        Channel sensor = presenter.getSensor();
        iconView.setImageResource(ContextHelper.getInstance().getSensorDrawableId(sensor.getIcon(), 3));
        titleView.setText(sensor.getCaption());

        // The warning appears only for non-OSC devices with non-empty warning text; OSC devices
        // show the additional text in the description instead.
        if (sensor.device.type != DeviceType.OSC &&
                sensor.getWarningText() != null &&
                !sensor.getWarningText().isEmpty()
        ) {
            warningWrapper.setVisibility(View.VISIBLE);
            warningView.setText(sensor.getWarningText());
        } else {
            warningWrapper.setVisibility(View.GONE);
        }
        // OSC devices hide every settings section and show only the description.
        if (sensor.device.type == DeviceType.OSC) {
            detailsLayout.setVisibility(View.GONE);
            generalSettingsWrapper.setVisibility(View.GONE);
            modeSiWrapper.setVisibility(View.GONE);
            calibrationWrapper.setVisibility(View.GONE);
            graphSettingsWrapper.setVisibility(View.GONE);
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionView.setText(sensor.getAdditionalText());
        } else if (sensor.deviceCode.equals("CD01")) {
            modeSiWrapper.setVisibility(View.GONE);
            calibrationWrapper.setVisibility(View.GONE);
            graphSettingsWrapper.setVisibility(View.GONE);
            descriptionLayout.setVisibility(View.GONE);
            activeSwitch.setLast(true);
            activeSeparator.setVisibility(View.GONE);
            samplingFrequencyLayout.setVisibility(View.GONE);
            samplingFrequencySeparator.setVisibility(View.GONE);
            visibleIntervalLayout.setVisibility(View.GONE);
        } else {
            descriptionLayout.setVisibility(View.GONE);
        }
        activeSwitch.setChecked(sensor.config.isVisible);
        samplingFrequencyView.setText(ContextHelper.getInstance().formatSamplePeriod(sensor.getSamplingFrequency()));
        // If the interval is fractional, the int cast truncates it, so 2.9 is shown as 2 followed
        // by the seconds unit.
        visibleIntervalView.setText((int) sensor.getVisibleInterval() + " " + getString(R.string.UNIT_SECOND));
        // The mode row appears only when more than one mode is enabled. The unit row becomes the
        // first row only when the mode row is hidden.
        if (sensor.countEnabledModes() > 1) {
            modeLayout.setVisibility(View.VISIBLE);
            modeValueView.setText(sensor.getModeName(sensor.config.modeIndex));
            modeSeparator.setVisibility(View.VISIBLE);
            siLayout.setFirst(false);
        } else {
            modeLayout.setVisibility(View.GONE);
            modeSeparator.setVisibility(View.GONE);
            siLayout.setFirst(true);
        }
        siValueView.setText(TextFormatter.formatUnit(sensor.getSiUnitName()));
        // Runs last, after every row has been filled for this resume.
        presenter.onShown();
    }

    /**
     * Dismisses password dialog
     */

    public void dismissPasswordDialog() {
        // Nothing happens unless the dialog exists and is showing.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            if (getActivity() instanceof BinderReceiver) {
                // Focus is cleared and the window token is taken while the dialog window still
                // exists; both are done before dismiss, and only when the activity is a
                // BinderReceiver.
                passwordDialog.findViewById(R.id.edit_password).clearFocus();
                ((BinderReceiver) getActivity()).attachBinder(passwordDialog.findViewById(R.id.edit_password).getWindowToken());
            }
            passwordDialog.dismiss();
            // Dropping the reference makes the next toggleVisibility build a new dialog with fresh
            // listeners.
            passwordDialog = null;
        }
    }
}
