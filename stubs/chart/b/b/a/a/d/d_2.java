// Stand-in for the chart library that no registry serves: the data sets of a chart and their
// bounds per y axis.
package b.b.a.a.d;

import b.b.a.a.c.YAxis;
import b.b.a.a.g.b.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class d_2<T extends ILineDataSet> {
    /** The data sets, drawn in this order. */
    public final List<T> i = new ArrayList<>();

    public float xMin, xMax;
    private float leftMin, leftMax, rightMin, rightMax;

    public d_2() {
        b();
    }

    /** Sets the value label colour of the sets held now. */
    public void k(int color) {
        for (T set : i) {
            List<Integer> colors = new ArrayList<>();
            colors.add(color);
            ((b_2) set).b_4 = colors;
        }
    }

    /** Adds a data set. */
    public void a(T set) {
        i.add(set);
        b();
    }

    /** Computes the bounds again from the sets' bounds. */
    public void b() {
        xMin = leftMin = rightMin = Float.MAX_VALUE;
        xMax = leftMax = rightMax = -Float.MAX_VALUE;
        for (T t : i) {
            e<?> set = (e<?>) t;
            xMin = Math.min(xMin, set.s);
            xMax = Math.max(xMax, set.r);
            if (set.d == YAxis.AxisDependency.LEFT) {
                leftMin = Math.min(leftMin, set.q);
                leftMax = Math.max(leftMax, set.p);
            } else {
                rightMin = Math.min(rightMin, set.q);
                rightMax = Math.max(rightMax, set.p);
            }
        }
    }

    /** Returns the index of the set, or -1. */
    public int h(T set) {
        return i.indexOf(set);
    }

    /** Smallest y of the sets on the axis. */
    public float yMin(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftMin : rightMin;
    }

    /** Largest y of the sets on the axis. */
    public float yMax(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftMax : rightMax;
    }
}
