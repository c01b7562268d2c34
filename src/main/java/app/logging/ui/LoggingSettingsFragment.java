/*
 * Hosts the logging settings screen and holds the view lists that the ChartView presenter fills in
 * buildSensorList and later reads back by index. The presenter must be assigned before
 * onViewCreated and onResume, since both call it without a null check; LoggingSettingsPresenter's
 * constructor does this. The frequency row, save button and start button forward their clicks to
 * the presenter, and each resume rebuilds the sensor list and sets the title on MainActivity's
 * contentTitle.
 */
package app.logging.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.base.BaseFragment;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;

public class LoggingSettingsFragment extends BaseFragment implements LoggingSettingsView {

    public static final int NO_SELECTION = 0;
    public Host activity;
    public ChartView presenter;
    public ViewGroup sensorListLayout;
    public TextView samplingFrequencyText;

    public final List<ImageView> sensorIcons = new ArrayList<>();
    /**
     * sensorModeTexts, sensorCaptions, statusIcons, sensorHeaderLayouts and headerSeparators each
     * receive one element per visible channel in the same order, so one index names the same
     * channel in all of them.
     */
    public final List<TextView> sensorModeTexts = new ArrayList<>();
    public final List<TextView> sensorCaptions = new ArrayList<>();
    public final List<ImageView> statusIcons = new ArrayList<>();

    public final List<StyleableLayout> sensorHeaderLayouts = new ArrayList<>();
    public final List<View> headerSeparators = new ArrayList<>();
    public final List<ImageView> expandButtons = new ArrayList<>();
    /**
     * Keyed by channel UUID; holds mode rows only for channels with more than one sample, in mode
     * order and without the dividers between them.
     */
    public final Map<UUID, List<StyleableLayout>> modeLayoutsBySensor = new HashMap<>();

    /** Rebuilds the sensor list and shows the title */
    @Override
    public void onResume() {
        super.onResume();
        presenter.buildSensorList();
        Host activity = this.activity;
        String title = presenter.getTitle();
        ((MainActivity) activity).contentTitle.setText(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logging_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sensorListLayout = view.findViewById(R.id.layout_sensor_list);
        samplingFrequencyText = view.findViewById(R.id.text_sampling_frequency_value);

        view.findViewById(R.id.layout_frequency).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openSamplingFrequency();
            }
        });

        view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.saveSettings();
            }
        });

        view.findViewById(R.id.button_start_logging).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startLogging();
            }
        });

        presenter.onReady();
    }
}
