// Stand-in for the chart library that no registry serves: sets fixed offsets of a chart's content
// area (in pixels) when run, e.g. posted once the chart is attached.
package b.b.a.a.b;

public class a_2 implements Runnable {
    private final c_2 chart;
    private final float left, top, right, bottom;

    public a_2(c_2 chart, float left, float top, float right, float bottom) {
        this.chart = chart;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void run() {
        chart.setViewPortOffsets(left, top, right, bottom);
    }
}
