// Stand-in for the chart library that no registry serves: what every data set has besides its
// values (colour, axis, visibility, value labels).
package b.b.a.a.d;

import android.graphics.Color;

import b.b.a.a.c.YAxis;

import java.util.ArrayList;
import java.util.List;

public abstract class b_2 {
    private int color = Color.GRAY;

    /** Colours of the value labels, used in turn. */
    public List<Integer> b_4 = new ArrayList<>();
    /** Whether the values are written next to their points. */
    public boolean j_2 = true;
    /** Whether the set is drawn. */
    public boolean n = true;
    /** Whether a tap can highlight the set's values. */
    public boolean e_3 = true;
    /** The y axis the set is drawn against. */
    public YAxis.AxisDependency d = YAxis.AxisDependency.LEFT;

    protected b_2() {
        b_4.add(Color.BLACK);
    }

    /** Sets the line colour. */
    public void h0(int color) {
        this.color = color;
    }

    /** Returns the line colour. */
    public int D() {
        return color;
    }
}
