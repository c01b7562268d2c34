// Stand-in for the chart library that no registry serves: what the x and y axes share (range,
// labels, switches).
package b.b.a.a.c;

import android.graphics.Color;

import java.util.Locale;

public abstract class a_2 {
    /** Label colour. */
    public int e = Color.BLACK;
    /** Whether the axis is drawn. */
    public boolean a = true;
    /** Whether grid lines are drawn at the labels. */
    public boolean r = true;
    /** Whether the labels are drawn. */
    public boolean t = true;
    /** Axis maximum and minimum. */
    public float A, B;
    /** Whether the minimum, and the maximum, were set by hand rather than from the data. */
    public boolean y, z;

    private int labelCount = 6;
    private boolean forceLabelCount;

    /** Label values from the last computeLabels, and the decimals they are written with. */
    public float[] labels = new float[0];
    private int decimals;

    /** Sets the minimum by hand. */
    public void f(float min) {
        y = true;
        B = min;
    }

    /** Sets the maximum by hand. */
    public void e(float max) {
        z = true;
        A = max;
    }

    /** Sets how many labels to show; with force, exactly that many, evenly from min to max. */
    public void g(int count, boolean force) {
        labelCount = count;
        forceLabelCount = force;
    }

    /** Takes the range from the data, widened by below and above, where not set by hand. */
    protected void calculate(float min, float max, float below, float above) {
        if (!y) B = min - below;
        if (!z) A = max + above;
        if (A == B) {
            if (!z) A += 1f;
            if (!y) B -= 1f;
        }
    }

    /** Computes the label values between min and max. */
    public void computeLabels(float min, float max) {
        float range = max - min;
        if (!(range > 0)) {
            labels = new float[] {min};
            decimals = 0;
            return;
        }
        double step;
        if (forceLabelCount) {
            step = range / (labelCount - 1);
            labels = new float[labelCount];
            for (int i = 0; i < labelCount; i++) labels[i] = (float) (min + i * step);
        } else {
            // a round step: 1, 2 or 5 times a power of ten
            double raw = range / labelCount;
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double m = raw / magnitude;
            step = (m > 5 ? 10 : m > 2 ? 5 : m > 1 ? 2 : 1) * magnitude;
            double first = Math.ceil(min / step) * step;
            int count = (int) Math.floor((max - first) / step + 1e-6) + 1;
            labels = new float[Math.max(0, count)];
            for (int i = 0; i < labels.length; i++) labels[i] = (float) (first + i * step);
        }
        for (int i = 0; i < labels.length; i++)
            if (Math.abs(labels[i]) < step * 1e-3) labels[i] = 0f;
        decimals = 0;
        // enough decimals to write the step within 1% of it, e.g. 2 for 0.05
        for (double p = step; decimals < 4 && Math.abs(Math.rint(p) - p) > 0.01 * p; p *= 10) decimals++;
    }

    /** Returns the text of label index. */
    public String label(int index) {
        return String.format(Locale.getDefault(), "%." + decimals + "f", labels[index]);
    }
}
