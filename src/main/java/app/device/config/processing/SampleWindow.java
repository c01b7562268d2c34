/*
 * Holds three time and level pairs in two fixed-size parallel arrays.
 */
package app.device.config.processing;

public class SampleWindow {
    public double[] times = new double[3];
    public double[] levels = new double[3];

}
