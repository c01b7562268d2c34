// Stand-in for the chart library that no registry serves: a y axis (left or right).
package b.b.a.a.c;

import android.graphics.Paint;

import b.b.a.a.k.Utils;

public class YAxis extends a_2 {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    /** Least width of the axis in dp. */
    public float N = 10f;
    /** Room above the largest and below the smallest value, in percent of the range. */
    public float J = 10f, K = 10f;

    public void calculate(float dataMin, float dataMax) {
        if (dataMin > dataMax) dataMin = dataMax = 0f;
        float range = dataMax - dataMin;
        if (range == 0f) range = 2f;
        calculate(dataMin, dataMax, range * K / 100f, range * J / 100f);
    }

    /** Width the axis needs beside the chart: its widest label, written with paint, and margins. */
    public float h(Paint paint) {
        computeLabels(B, A);
        float width = 0f;
        for (int i = 0; i < labels.length; i++) width = Math.max(width, paint.measureText(label(i)));
        return Math.max(width + 2 * Utils.d(5f), Utils.d(N));
    }
}
