/*
 * Drives the mode picker. The constructor binds this object as the fragment's presenter, and
 * onReady rebuilds one row per mode name when more than one mode is enabled, then highlights the
 * configured mode. A row tap reaches onModeSelected through ModeItemClickListener, which switches
 * the channel's mode, moves the highlight and passes the channel's uuid to the settings store and
 * navigator; both fields are set from outside before any tap.
 */
package app.experiment.ui;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.Channel;
import app.sensor.list.SensorListListener;
import common.factory.DividerFactory;

import java.util.List;

import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class ExperimentModePresenterImpl implements ExperimentModePresenter {

    public ExperimentModeView view;

    public Channel experiment;

    public ExperimentNavigator navigator;

    public SensorListListener settingsStore;

    /**
     * The view must be an ExperimentModeFragment; the cast makes any other ExperimentModeView fail
     * here.
     */
    public ExperimentModePresenterImpl(ExperimentModeView view, Channel experiment) {
        this.view = view;
        ((ExperimentModeFragment) view).presenter = this;

        this.experiment = experiment;
    }

    @Override
    public void onReady() {
        // With zero or one enabled mode nothing is rebuilt or highlighted, so the container stays
        // as inflated.
        if (experiment.countEnabledModes() > 1) {
            List<String> modeNames = experiment
                    .getModeNames();
            ExperimentModeFragment fragment = (ExperimentModeFragment) view;
            FragmentActivity activity = fragment.getActivity();
            // When getActivity() is null, rows are not rebuilt, but the highlight below still runs
            // over any existing rows.
            if (activity != null) {
                fragment.modeContainer.removeAllViews();
                fragment.modeViews.clear();
                int size = modeNames.size();
                for (int i = 0; i < size; i++) {
                    StyleableLayout modeLayout = (StyleableLayout) fragment.getLayoutInflater()
                            .inflate(R.layout.layout_list_item_with_check, fragment.modeContainer, false);
                    ((TextView) modeLayout.findViewById(R.id.text_title)).setText(modeNames.get(i));
                    modeLayout.setOnClickListener(new ModeItemClickListener(fragment, i));
                    // A single name makes row 0 both first and last; three names mark row 0 first
                    // and row 2 last.
                    if (i == 0) {
                        modeLayout.setFirst(true);
                    }
                    int lastIndex = size - 1;
                    if (i == lastIndex) {
                        modeLayout.setLast(true);
                    }
                    // Row list and container grow together, but only the container gets dividers:
                    // three names give row, divider, row, divider, row, while modeViews holds just
                    // the three rows.
                    fragment.modeViews.add(modeLayout);
                    fragment.modeContainer.addView(modeLayout);
                    // dividers only between rows
                    if (i < lastIndex) {
                        fragment.modeContainer.addView(DividerFactory.createDivider(activity));
                    }
                }
            }

            ((ExperimentModeFragment) view).highlightSelected(experiment.config.modeIndex);
        }
    }

    @Override
    public void onModeSelected (int index) {
        // The mode is switched first, so the highlight, store and navigator calls that follow all
        // run against the switched channel.
        experiment.switchMode(index);
        ((ExperimentModeFragment) view).highlightSelected(index);

        settingsStore.onSensorChanged(experiment.uuid);

        navigator.clearSensorPoints(experiment);
        navigator.onSettingsChanged(experiment.uuid);
    }
}
