/*
 * Callbacks from the link settings screen to its presenter, plus main-loop tick and state updates.
 */
package app.experiment.ui;

import app.base.LifecycleCallback;
import app.loop.MainLoop;

public interface LinkSettingsPresenter extends LifecycleCallback, MainLoop.TickListener, MainLoop.StateListener {
    /**
     * Receives the raw field text as typed, including a comma as the decimal separator.
     */
    void onMinY1Changed(String toString);

    void onMinY2Changed(String toString);

    void onAxisAutoChanged(boolean checked);

    void onResume();

    void onPause();

    void onMaxY2Changed(String toString);

    void onMaxY1Changed(String toString);

    void onExportGraphClicked();

    void onExperimentNumberClick();
}
