/*
 * Actions the sensor settings screen sends to its presenter, which also listens for main-loop
 * ticks and state changes; numeric settings arrive as the raw text of their fields.
 */
package app.experiment.ui;

import app.base.LifecycleCallback;
import app.loop.MainLoop;

public interface SensorSettingsPresenter extends LifecycleCallback, MainLoop.TickListener, MainLoop.StateListener {

    void onSiClicked ();

    void onModeClicked ();

    void onRefToggled (boolean toggled);

    void onAxisAutoToggled (boolean toggled);

    void onExperimentNumberClicked ();

    void resetToDefault ();

    void undoReset ();

    void onResume ();

    void onPause ();

    void exportGraph ();

    void setRefValue (String value);

    void setMinY (String value);

    void setMaxY (String value);
}
