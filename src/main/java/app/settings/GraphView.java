/*
 * Marker interface for the graph settings view; declares no methods.
 */
package app.settings;

public interface GraphView {


}
