/*
 * Marker interface implemented by OscChartFragment that declares no methods.
 */
package app.osc;

public interface OscChartView {

}
