/*
 * Pairs a value with a time and an integer index, all set by the constructor.
 */
package app.device.config.processing;

public class TimedValue {
    public double value;
    public double time;
    public int index;

    public TimedValue(double value, double time, int index) {
        this.value = value;
        this.time = time;
        this.index = index;
    }
}
