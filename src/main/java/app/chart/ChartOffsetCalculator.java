package app.chart;

import ru.rl.rl4android.graph.RlGraph;

/**
 * The offsets listener that GraphController hands its RlGraph: after each offsets step RlGraph
 * sizes outer's axis touch views to the widths of the axes.
 */
public class ChartOffsetCalculator implements RlGraph.OffsetListener {
    public final GraphController outer;

    public ChartOffsetCalculator(GraphController outer) {
        this.outer = outer;
    }
}
