/*
 * A chart view that, each time the inherited step b runs, resizes two spacer views to the widths
 * of the chart's left and right axes plus 40 pixels. The sizes come from a listener that must be a
 * ChartOffsetCalculator, through which the chart and both spacer views are reached.
 */
package ru.rl.rl4android.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.chart.ChartOffsetCalculator;

import b.b.a.a.b.d_2;

public class RlGraph extends d_2 {

    /**
     * Declares no methods; b casts the stored listener to ChartOffsetCalculator.
     */
    public interface OffsetListener {

    }

    public OffsetListener listener;

    public RlGraph(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Passing null turns the resizing in b off.
     */
    public void setOnCalculateOffsetsListener(OffsetListener listener) {
        this.listener = listener;
    }

    @Override
    public void b() {
        super.b();
        if(listener != null) {
            // Any listener other than a ChartOffsetCalculator throws ClassCastException here.
            ChartOffsetCalculator chartOffsetCalculator = (ChartOffsetCalculator)listener;

            // spacers take the width of the left and right axes plus a margin

            int leftOffset = (int) chartOffsetCalculator.outer.chart.getAxisLeft().h(chartOffsetCalculator.outer.chart.getRendererLeftYAxis().e) + 40;
            // The cast truncates the axis width before the margin is added: for a width of 52.7
            // the spacer is 52 + 40 = 92 pixels wide.
            int rightOffset = (int) chartOffsetCalculator.outer.chart.getAxisRight().h(chartOffsetCalculator.outer.chart.getRendererRightYAxis().e) + 40;

            // A height of -1 is MATCH_PARENT, so each spacer fills the layout's full height.
            RelativeLayout.LayoutParams leftParamS = new RelativeLayout.LayoutParams(leftOffset,  -1);
            chartOffsetCalculator.outer.leftTouchView.setLayoutParams(leftParamS);

            RelativeLayout.LayoutParams rightParamS = new RelativeLayout.LayoutParams(rightOffset,  -1);
            chartOffsetCalculator.outer.rightTouchView.setLayoutParams(rightParamS);
        }
    }

}
