/*
 * Builds the general settings screen: a row that opens duration settings, three timer-format rows,
 * three update-interval rows and a GPS switch. Each control forwards its choice to the
 * GeneralPresenter. updateFormatSelection and updateIntervalSelection highlight whichever row's
 * tag matches a given value. onViewCreated wires the views and ends with presenter.onReady.
 * onResume calls loadSettings every time the screen returns, then retitles the toolbar.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.device.ContextHelper;
import app.device.PreferencesHelper.TimerFormat;
import app.loop.Host;
import app.theme.TextFormatter;
import app.util.NumberUtil;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class GeneralSettingsFragment extends BaseFragment implements Link {

    public static final int INITIAL_INDEX = 0;

    public GeneralPresenter presenter;
    public Host activity;

    public TextView durationValue;

    public SwitchCompat gpsSwitch;

    /**
     * Rows tagged with a TimerFormat or an Integer interval. They are added in onViewCreated and
     * scanned by the update methods to set the selected state.
     */
    public List<View> formatViews = new ArrayList<>();
    public List<View> intervalViews = new ArrayList<>();

    public final void updateToolbar() {
        if (null != activity) {
            ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_SETTINGS_GENERAL);
            ((MainActivity) activity).setBackButtonVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // presenter must be assigned before onResume runs, since loadSettings is called without a null
        // check.
        presenter.loadSettings();
        updateToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_general_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewGroup duration = view.findViewById(R.id.layout_experiment_duration);
        duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openDurationSettings();
            }
        });
        durationValue = view.findViewById(R.id.text_experiment_duration_value);

        int[] ids = new int[]{R.id.layout_timer_format_sec, R.id.layout_timer_format_min, R.id.layout_timer_format_hour};
        TimerFormat[] formats = new TimerFormat[]{TimerFormat.SECOND, TimerFormat.MMSS, TimerFormat.HHMM};
        // The bound is fixed at 3 and must match the length of ids and formats.
        for (int i = 0; i < 3; i++) {
            final TimerFormat format = formats[i];
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onTimerFormatSelected(format);
                }
            };
            ViewGroup layout = view.findViewById(ids[i]);
            layout.setOnClickListener(listener);
            layout.setTag(format);
            formatViews.add(layout);
        }

        // Three parallel arrays: index i joins a row id, the id of its label and an interval in
        // milliseconds.
        int[] idsLayout = new int[]{R.id.layout_timer_interval_100, R.id.layout_timer_interval_500, R.id.layout_timer_interval_1000};
        int[] idsText = new int[]{R.id.text_timer_interval_100, R.id.text_timer_interval_500, R.id.text_timer_interval_1000};
        int[] intervals = new int[]{100, 500, 1000};
        for (int i = 0; i < intervals.length; i++) {
            final int interval = intervals[i];
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onIntervalSelected(interval);
                }
            };
            ViewGroup layoutInterval = view.findViewById(idsLayout[i]);
            layoutInterval.setOnClickListener(listener);
            // The int is boxed to an Integer tag, so updateIntervalSelection's equals compares it
            // against the boxed int it receives.
            layoutInterval.setTag(interval);

            TextView timerIntervalValue = layoutInterval.findViewById(idsText[i]);
            // The label shows seconds by dividing by 1000.0: NumberUtil.format receives 0.1, 0.5
            // and 1.0, each followed by the formatted second unit.
            timerIntervalValue.setText(NumberUtil.format(intervals[i] / 1000.0) + " " + TextFormatter.formatUnit(ContextHelper.getInstance().getString(R.string.UNIT_SECOND)));

            intervalViews.add(layoutInterval);
        }

        gpsSwitch = view.findViewById(R.id.switch_gps);
        // Any later setChecked that changes the switch state also fires this listener, not only
        // user taps.
        gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.onGpsToggled(isChecked);
            }
        });

        // Called after every listener and row list is ready, so the presenter can set the initial
        // state.
        presenter.onReady();
    }

    //region View methods
    public void updateFormatSelection(TimerFormat format) {
        for (int i = 0, size = formatViews.size(); i < size; i++) {
            View item = formatViews.get(i);
            // Marks only the row whose tag equals format. While the list is empty, nothing
            // happens.
            item.setSelected(item.getTag().equals(format));
        }
    }

    public void updateIntervalSelection(int interval) {
        for (int i = 0, size = intervalViews.size(); i < size; i++) {
            View item = intervalViews.get(i);
            // Compares the boxed Integer tag, so 500 selects only the middle row, while a value
            // other than 100, 500 or 1000 clears all three.
            item.setSelected(item.getTag().equals(interval));
        }
    }
    //endregion
}
