/*
 * Saves the experiment mode and graph type the user picks to shared preferences and mirrors each
 * choice on the fragment's highlights. onReady reads both saved values and highlights them once
 * the view exists. The mode listener hears only about a pick that differs from the stored mode.
 */
package app.settings;

import app.device.PreferencesHelper;

public class GraphSettingsPresenter implements GraphPresenter {

    //  Mode change listener.
    public ModeChangeListener listener;


    //  View showing the graph settings.
    public GraphView view;


    /**
     * The view must be a GraphSettingsFragment, since the constructor casts it to register itself
     * as that fragment's presenter.
     */
    public GraphSettingsPresenter(GraphView view) {
        this.view = view;

        ((GraphSettingsFragment) this.view).presenter = this;
    }


    //------------------------------------------------------------------------------------------------------
    //  Change experiment culmination mode: clear graph or continue experiment.
    //------------------------------------------------------------------------------------------------------
    @Override
    public void setGraphMode(PreferencesHelper.ExperimentMode mode) {
        // Compared before the write, since afterwards the stored mode would always equal mode.
        boolean modeChanged = PreferencesHelper.getInstance().getGraphMode() != mode;
        PreferencesHelper.getInstance().prefs.edit().putInt("ru.rl.rl4.PREFERENCES.GRAPH_MODE", mode.code).apply();
        ((GraphSettingsFragment) this.view).highlightMode(mode);
        if (modeChanged) {
            // No null check, so listener must be set before a different mode is picked.
            listener.onModeChanged();
        }
    }


    //------------------------------------------------------------------------------------------------------
    //  Change graph style.
    //------------------------------------------------------------------------------------------------------
    @Override
    public void setGraphType(PreferencesHelper.GraphType type) {
        // Stores the type's code and highlights it, with no change check and no listener call.
        PreferencesHelper.getInstance().prefs.edit().putInt("ru.rl.rl4.PREFERENCES.GRAPH_TYPE", type.code).apply();
        ((GraphSettingsFragment) this.view).highlightType(type);
    }


    //------------------------------------------------------------------------------------------------------
    //  Calls when view executes OnViewCreated() method and ready to load the settings.
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onReady() {
        PreferencesHelper preferences = PreferencesHelper.getInstance();

        PreferencesHelper.ExperimentMode mode = preferences.getGraphMode();

        ((GraphSettingsFragment) this.view).highlightMode(mode);

        PreferencesHelper.GraphType type = preferences.getGraphType();

        ((GraphSettingsFragment) this.view).highlightType(type);
    }
}
