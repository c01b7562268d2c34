// Stand-in for the chart library that no registry serves: a data set drawn as a line with points.
package b.b.a.a.d;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import b.b.a.a.g.b.ILineDataSet;
import b.b.a.a.k.Utils;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet extends e<Entry> implements ILineDataSet {
    /** Point colours, used in turn; with none, the line colour. */
    public List<Integer> B = new ArrayList<>();
    /** Colour of the hole in each point. */
    public int C = Color.WHITE;
    /** Point radius in pixels. */
    public float D = Utils.d(4f);
    /** Dash of the line, or null for a solid line. */
    public DashPathEffect G;
    /** Whether the points are drawn. */
    public boolean I = true;
    /** Line width in pixels. */
    public float lineWidth = Utils.d(1f);

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    /** Sets the line width in dp. */
    public void o0(float width) {
        lineWidth = Utils.d(width);
    }
}
