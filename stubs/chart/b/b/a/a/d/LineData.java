// Stand-in for the chart library that no registry serves: the data of a line chart.
package b.b.a.a.d;

import b.b.a.a.g.b.ILineDataSet;

public class LineData extends d_2<ILineDataSet> {
}
