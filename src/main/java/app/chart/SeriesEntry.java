/*
 * Holds one experiment's line for a channel: its data set, a value buffer trimmed to maxValues by
 * ChartSeries.addValues, and two colors.
 */
package app.chart;

import app.experiment.ui.Experiment;

import b.b.a.a.d.Entry;
import b.b.a.a.d.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class SeriesEntry {

    public final Experiment source; // Link to source experiment
    public final LineDataSet dataSet;

    public final List<Entry> values;

    public int lowValue;
    public int highValue;
    public final int maxValues;

    public SeriesEntry(Experiment source, LineDataSet dataSet, int maxValues) {
        this.values = new ArrayList<>();
        this.maxValues = maxValues;
        this.source = source;
        this.dataSet = dataSet;
    }

    /**
     * Passes highValue to h0 when true, lowValue when false.
     */
    public void setHighlighted(boolean value) {
        dataSet.h0(value ? highValue : lowValue);
    }
}
