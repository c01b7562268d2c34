/*
 * Shows the settings menu with five section rows: general, graph, language, theme and about. A tap
 * forwards the row's section to the SettingsPresenter, which picks a transition and calls back
 * updateSelection to highlight the row. On each resume, the host activity, if set, is given the
 * settings title. A missing presenter at view creation leaves no row highlighted.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class SettingsMenuFragment extends BaseFragment implements SettingsMenuView {

    public static final int INITIAL_INDEX = 0;

    public SettingsPresenter presenter;
    public Host activity;

    /**
     * Section rows in menu order, each tagged with its SettingsSection; updateSelection scans
     * them.
     */
    public List<View> optionViews = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        if (null != activity) {
            ((MainActivity) activity).showControlTitle(R.string.TOP_LEFT_SETTINGS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // ids and sections are parallel: row i must carry section i, or a tap would open the wrong
        // section.
        int[] ids = new int[]{R.id.layout_general_settings, R.id.layout_graph_settings, R.id.layout_language, R.id.layout_theme, R.id.layout_about};
        SettingsSection[] sections = new SettingsSection[]{SettingsSection.GENERAL, SettingsSection.GRAPH, SettingsSection.LANGUAGE, SettingsSection.THEME, SettingsSection.ABOUT};
        for (int i = 0; i < sections.length; i++) {
            final SettingsSection section = sections[i];
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.showSection(section);
                }
            };
            ViewGroup layout = view.findViewById(ids[i]);
            layout.setOnClickListener(listener);
            layout.setTag(section);
            optionViews.add(layout);
        }

        // When no presenter is set yet, no row is highlighted until updateSelection is called.
        if (null != presenter) {
            presenter.onReady();
        }
    }

    //region View methods
    public void updateSelection(SettingsSection section) {
        // Highlights only the row tagged with section; this does nothing before onViewCreated has filled
        // optionViews.
        for (int i = 0, size = optionViews.size(); i < size; i++) {
            View item = optionViews.get(i);
            item.setSelected(item.getTag().equals(section));
        }
    }
    //endregion
}
