/*
 * Marker interface with no methods, implemented by the experiment list fragment.
 */
package app.logging.ui;

public interface ExperimentListContract {
}
