// Stand-in for the chart library that no registry serves: one (x, y) value of a data set.
package b.b.a.a.d;

public class Entry extends c_2 {
    private float x;

    public Entry(float x, float y) {
        super(y);
        this.x = x;
    }

    /** Returns the x value. */
    public float b() {
        return x;
    }

    /** Sets the x value. */
    public void c(float x) {
        this.x = x;
    }
}
