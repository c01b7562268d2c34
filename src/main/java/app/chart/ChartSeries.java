/*
 * Keeps one chart line per experiment for a single channel, each a SeriesEntry pairing the
 * experiment with its LineDataSet and a capped value buffer. createEntry must run for an
 * experiment before addValues or updateEntry can reach it; syncVisibility and setAxis apply one
 * setting to every entry at once.
 */
package app.chart;

import android.util.Log;

import app.core.Channel;
import app.device.ColorHelper;
import app.experiment.ui.Experiment;

import b.b.a.a.c.YAxis;
import b.b.a.a.d.Entry;
import b.b.a.a.d.LineDataSet;
import b.b.a.a.k.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChartSeries {

    /**
     * Taken from the channel's uuid; GraphController.findSeries matches series on it.
     */
    public final UUID id;
    public final List<SeriesEntry> entries;

    public ChartSeries(Channel channel) {
        this.entries = new ArrayList<>();
        this.id = channel.uuid;
    }

    /**
     * Appends to the first entry whose experiment uuid matches, then drops the oldest values above
     * maxValues; with no matching entry the values are not stored. Example: 39,950 stored plus 100
     * added with a cap of 40,000 removes the first 50.
     */
    public void addValues(List<Entry> entries, Experiment experiment) {
        for (SeriesEntry entry : this.entries) {
            if (!entry.source.uuid.equals(experiment.uuid))
                continue;
            entry.values.addAll(entries);
            if (entry.values.size() > entry.maxValues) {
                int n = entry.values.size() - entry.maxValues;
                entry.values.subList(0, n).clear();
            }
            break;
        }
    }

    /**
     * n and e_3 start false until syncVisibility sets them; lowValue keeps the channel's line
     * color and highValue the next palette color, for setHighlighted.
     */
    public void createEntry(Experiment experiment, int lineColor, int lineThickness, int pointColor,
                            int pointSize, int maxValues) {
        LineDataSet set = new LineDataSet(null, "");
        set.d = YAxis.AxisDependency.LEFT;
        set.o0(lineThickness);
        if (set.B == null) set.B = new ArrayList<>();
        set.B.clear();
        set.B.add(pointColor);
        set.C = pointColor;
        if (pointSize >= 1.0f) set.D = Utils.d(pointSize);
        else Log.e("LineDataSet", "Circle radius cannot be < 1");
        set.j_2 = false;
        set.n = false;
        set.e_3 = false;
        SeriesEntry entry = new SeriesEntry(experiment, set, maxValues);
        entry.lowValue = lineColor;
        // Take the next color from the palette, wrapping around at the end
        ColorHelper colorHelper = ColorHelper.getInstance();
        // With four palette colors and lastIndex 3, the increment reaches 4, so index 0 is used.
        if (++colorHelper.lastIndex >= colorHelper.colorResources.size()) colorHelper.lastIndex = 0;
        Object colorKey = colorHelper.colorResources.keySet().toArray()[colorHelper.lastIndex];
        // The palette's keys are the colors; its values are the color names' string ids.
        entry.highValue = (Integer) colorKey;
        entries.add(entry);
    }

    /**
     * For the given experiment's non-empty entry, r comes from the newest stored value and q, p
     * from min and max.
     */
    public void updateEntry(Experiment experiment, float min, float max) {
        for (SeriesEntry entry : entries) {
            // Point the data set at the stored values
            if (entry.source.equals(experiment)) {
                if (entry.values.size() < 1) continue;
                b.b.a.a.d.e dataSet = entry.dataSet;
                List<Entry> values = entry.values;
                float r = values.get(values.size() - 1).b();
                dataSet.o = values;
                dataSet.s = 0.0f;
                dataSet.r = r;
                dataSet.q = min;
                dataSet.p = max;
            } else if (entry.values.size() >= 1 &&
                    entry.dataSet.o != entry.values) {
                entry.dataSet.o = entry.values;
                entry.dataSet.j0();
            }
        }
    }

    public void setAxis(YAxis.AxisDependency axis) {
        for (SeriesEntry entry : entries) entry.dataSet.d = axis;
    }

    public void syncVisibility() {
        for (SeriesEntry entry : entries) {
            boolean visible = entry.source.active;
            b.b.a.a.d.b_2 dataSet = entry.dataSet;
            dataSet.n = visible;
            dataSet.e_3 = visible;
        }
    }
}
