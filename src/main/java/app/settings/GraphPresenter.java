/*
 * Callbacks the graph settings screen uses to report a chosen experiment mode or graph type.
 */
package app.settings;

import app.base.LifecycleCallback;
import app.device.PreferencesHelper;

public interface GraphPresenter extends LifecycleCallback {


    void setGraphMode(PreferencesHelper.ExperimentMode mode);


    void setGraphType(PreferencesHelper.GraphType type);
}
