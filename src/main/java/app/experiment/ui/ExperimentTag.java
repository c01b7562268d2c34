/*
 * Marker interface with no methods.
 */
package app.experiment.ui;

public interface ExperimentTag {
}
