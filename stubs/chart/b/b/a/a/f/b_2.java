// Stand-in for the chart library that no registry serves: the highlighted value that the marker
// shows.
package b.b.a.a.f;

import b.b.a.a.d.Entry;

public class b_2 {
    public final Entry entry;
    /** Index of the entry's data set in the chart data. */
    public final int dataSetIndex;

    public b_2(Entry entry, int dataSetIndex) {
        this.entry = entry;
        this.dataSetIndex = dataSetIndex;
    }
}
