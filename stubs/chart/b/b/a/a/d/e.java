// Stand-in for the chart library that no registry serves: a data set's values and their bounds.
package b.b.a.a.d;

import java.util.ArrayList;
import java.util.List;

public abstract class e<T extends Entry> extends b_2 {
    /** The values, in order of x. */
    public List<T> o;
    /** Largest y. */
    public float p;
    /** Smallest y. */
    public float q;
    /** Largest x. */
    public float r;
    /** Smallest x. */
    public float s;

    protected e(List<T> values, String label) {
        this.o = values == null ? new ArrayList<>() : values;
        j0();
    }

    /** Computes the bounds again from the values. */
    public void j0() {
        p = -Float.MAX_VALUE;
        q = Float.MAX_VALUE;
        r = -Float.MAX_VALUE;
        s = Float.MAX_VALUE;
        for (T entry : o) include(entry);
    }

    private void include(T entry) {
        p = Math.max(p, entry.a());
        q = Math.min(q, entry.a());
        r = Math.max(r, entry.b());
        s = Math.min(s, entry.b());
    }

    /** Returns the number of values. */
    public int z() {
        return o.size();
    }

    /** Returns the value at index. */
    public T O(int index) {
        return o.get(index);
    }

    /** Adds a value at the end. */
    public void i0(T entry) {
        o.add(entry);
        include(entry);
    }

    /** Removes the value at index. */
    public void g0(int index) {
        o.remove(index);
        j0();
    }

    /** Removes all values. */
    public void m0() {
        o.clear();
        j0();
    }
}
