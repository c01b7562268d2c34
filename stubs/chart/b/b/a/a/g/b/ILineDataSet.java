// Stand-in for the chart library that no registry serves: the type the line chart data holds.
// LineDataSet is its one kind, and the chart reads the sets as LineDataSet.
package b.b.a.a.g.b;

public interface ILineDataSet {
}
