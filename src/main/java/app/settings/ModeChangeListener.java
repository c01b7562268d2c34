/*
 * Callback the graph presenter invokes when the saved experiment mode changes.
 */
package app.settings;

public interface ModeChangeListener {

    void onModeChanged();
}
