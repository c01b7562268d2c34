// Stand-in for the chart library that no registry serves: the x axis.
package b.b.a.a.c;

public class XAxis extends a_2 {
    /** Where the labels go: 1 top, 2 bottom. */
    public int J = 1;
    /** Whether the first and last labels are kept inside the chart. */
    public boolean I;
    /** Room left below the smallest and above the largest x. */
    public float w, x;
    /** Height the labels take, set by the chart's offsets step. */
    public float F;

    public void calculate(float dataMin, float dataMax) {
        if (dataMin > dataMax) dataMin = dataMax = 0f;
        calculate(dataMin, dataMax, w, x);
    }
}
