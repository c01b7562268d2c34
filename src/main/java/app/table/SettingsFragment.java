/*
 * Shows the settings screen's experiment list, with a check on each experiment, and an export
 * button, and sends every click to its presenter. The presenter must be assigned before the view
 * is created. onViewCreated wires the export click to it and calls its onReady, which fills the
 * list through populateExperiments. Each list item carries its experiment UUID as a tag and is
 * also kept in experimentViews, so the presenter can restyle items later without rebuilding the
 * list.
 */
package app.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;
import app.experiment.ui.Experiment;
import app.loop.Host;

import common.factory.DividerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;

public class SettingsFragment extends BaseFragment implements  SettingsHost {

    public Host activity;
    
    public SettingsView presenter;
    
    public ViewGroup experimentsWrapper;
    public LinearLayout experimentsList;
    public Button exportButton;

    public static final int DEFAULT_FLAG = 0;
    /**
     * Holds only the item layouts, not the dividers between them, in the same order as the
     * experiments passed to populateExperiments.
     */
    public final List<StyleableLayout> experimentViews = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_table_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        experimentsWrapper = view.findViewById(R.id.layout_experiments_wrapper);
        experimentsList = view.findViewById(R.id.layout_experiments);
        exportButton = view.findViewById(R.id.button_export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.exportData();
            }
        });
        presenter.onReady();
    }

    public void populateExperiments(List<Experiment> experiments) {
        FragmentActivity manager = getActivity();
        // Without an attached activity there is no context for the dividers, so the list is left
        // as it is.
        if (manager == null) {
            return;
        }
        // Clearing both the layout and experimentViews keeps them matched when the list is rebuilt
        // after an add or a reset.
        experimentsList.removeAllViews();
        experimentViews.clear();
        for (Experiment experiment : experiments) {
            StyleableLayout experimentLayout = (StyleableLayout)getLayoutInflater()
                    .inflate(R.layout.layout_list_item_with_check, experimentsList, false);
            UUID uuid = experiment.uuid;
            experimentLayout.setSelected(experiment.active);
            experimentLayout.setTag(uuid);
            TextView numberTextView = experimentLayout.findViewById(R.id.text_title);
            numberTextView.setText(experiment.title);
            experimentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.toggleExperiment(uuid);
                }
            });
            experimentViews.add(experimentLayout);
            experimentsList.addView(experimentLayout);
            // A divider follows every item, so three experiments yield six children.
            experimentsList.addView(DividerFactory.createDivider(manager));
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the presenter from ExperimentManager before the fragment itself is torn
        // down.
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity != null) {
            ((MainActivity)activity).showControlTitle(R.string.TOP_LEFT_TABLE);
        }
    }
}
