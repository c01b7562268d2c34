// Stand-in for the chart library that no registry serves: the base of a chart value.
package b.b.a.a.d;

public class c_2 {
    /** The y value. */
    public float b_4;

    public c_2(float y) {
        this.b_4 = y;
    }

    /** Returns the y value. */
    public float a() {
        return b_4;
    }
}
