/*
 * Holds one block of sample values together with start, end, interval and a reversed flag, plus
 * any labeled counts attached to it.
 */
package app.core;

import device.usb.LabeledCount;

import java.util.ArrayList;

public class Measurement {

    public ArrayList<LabeledCount> extraDataList = new ArrayList<>();
    public double[] values;
    public double start;
    public double end;
    public double interval;
    public boolean reversed;

    public Measurement(double[] values, double start, double end, double interval, boolean reversed) {
        this.values = values;
        this.start = start;
        this.end = end;
        this.interval = interval;
        this.reversed = reversed;
    }

}
