/*
 * Lets the user pick how the graph is drawn (manual, line, points, or line and points) and whether
 * an experiment continues or restarts. onViewCreated looks up four type containers and two mode
 * containers, tags each with its enum value, routes its clicks to the presenter, then calls
 * presenter.onReady so the saved choices are highlighted. The presenter answers through
 * highlightType and highlightMode, which select the container whose tag equals the value given.
 * The presenter field must be set before the view is created, because onViewCreated calls it
 * without a null check.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.device.PreferencesHelper;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class GraphSettingsFragment extends BaseFragment implements GraphView {

    //  Presenter holding view logic.
    public GraphPresenter presenter;


    /**
     * Graph type containers in the order manual, line, points, line and points, each tagged with
     * its GraphType by onViewCreated.
     */
    public List<View> typeViews = new ArrayList<>();

    /**
     * Continue and restart containers, each tagged with its ExperimentMode by onViewCreated.
     */
    public List<View> modeViews = new ArrayList<>();


    //  Activity.
    public Host activity;


    /**
     * Start index for the highlight loops and the mode setup loop.
     */
    public static final int INITIAL = 0;


    //------------------------------------------------------------------------------------------------------
    //  Updates the content title in the activity.
    //------------------------------------------------------------------------------------------------------
    public final void updateTitle() {
        // Does nothing while no host is set; a set host must be a MainActivity or the casts throw
        // ClassCastException.
        if (activity != null) {
            ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_SETTINGS_GRAPH);
            ((MainActivity) activity).setBackButtonVisible(false);
        }
    }


    //------------------------------------------------------------------------------------------------------
    //  Life-cycle methods.
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the title is restored whenever this screen returns to the
        // front.
        updateTitle();
    }

    //------------------------------------------------------------------------------------------------------
    //  Marks the view of the given mode as selected.
    //------------------------------------------------------------------------------------------------------
    public void highlightMode(PreferencesHelper.ExperimentMode mode) {
        for (int i = INITIAL; i < modeViews.size(); i++) {
            // Only a container whose tag equals mode is selected; a null or unmatched mode clears
            // every selection, since equals returns false for it.
            modeViews.get(i).setSelected(modeViews.
                    get(i).getTag().equals(mode));
        }
    }


    //------------------------------------------------------------------------------------------------------
    //  Marks the view of the given graph type as selected.
    //------------------------------------------------------------------------------------------------------
    public void highlightType(PreferencesHelper.GraphType type) {
        for (int i = INITIAL; i < typeViews.size(); i++) {
            // Same rule as highlightMode: for example LINE selects only the second container and
            // deselects the other three.
            typeViews.get(i).setSelected(typeViews.
                    get(i).getTag().equals(type));
        }
    }


    //------------------------------------------------------------------------------------------------------
    //  Life-cycle method. Inflating the layout.
    //------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_settings_graph, container, false);
    }


    //------------------------------------------------------------------------------------------------------
    //  Sets up the graph type and mode items.
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // Index-aligned with graphTypes: layoutId[i] is the container for graphTypes[i].
        int[] layoutId = {R.id.layout_graph_type_manual, R.id.layout_graph_type_line,
                R.id.layout_graph_type_points, R.id.layout_graph_type_line_and_points};

        PreferencesHelper.GraphType[] graphTypes = {PreferencesHelper.GraphType.MANUAL,
                PreferencesHelper.GraphType.LINE, PreferencesHelper.GraphType.POINT,
                PreferencesHelper.GraphType.LINE_AND_POINT};

        //  Initializing the views.
        for (int i = 0; i < 4; i ++) {
            // Final local so each anonymous listener captures its own type rather than the loop
            // index.
            final PreferencesHelper.GraphType graphType = graphTypes[i];
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.setGraphType(graphType);
                }
            };
            ViewGroup container = view.findViewById(layoutId[i]);
            container.setOnClickListener(clickListener);
            // This tag is what highlightType compares, so it must be the same value the click
            // passes to setGraphType.
            container.setTag(graphType);
            typeViews.add(container);
        }

        int[] modeId = {R.id.layout_graph_mode_continue, R.id.layout_graph_mode_restart};
        PreferencesHelper.ExperimentMode[] modes = {PreferencesHelper.ExperimentMode.CONTINUE,
                PreferencesHelper.ExperimentMode.NEW};
        // Bound 2 matches the length of modeId and modes.
        for (int i = INITIAL; i < 2; i ++) {
            final PreferencesHelper.ExperimentMode mode = modes[i];
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.setGraphMode(mode);
                }
            };
            ViewGroup container = view.findViewById(modeId[i]);
            container.setOnClickListener(clickListener);
            // Tagged with the mode the click sends, letting highlightMode find it by equality.
            container.setTag(mode);
            modeViews.add(container);
        }

        //  Calling for presenter to highlight selected menu item.
        presenter.onReady();
    }
}
