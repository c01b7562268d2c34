/*
 * Builds a line chart with two marker arrows laid over it and updates them from ChannelSettings.
 * onViewCreated configures the RlGraph and adds three data sets: a line at y 0, a line at x 0 and
 * a dashed line. It then stores the chart and calls controller.onReady, and after the first layout
 * it calls controller.onGlobalLayout once. updateChartData adds the channel data sets and
 * updateDataLine rebuilds the dashed line. The two arrow methods set arrow margins from the
 * chart's pixel size, so they need a laid-out chart. All four return early while the views they
 * need are null.
 */
package app.osc;

import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ru.rl.rl4.R;
import ru.rl.rl4android.graph.RlGraph;

import app.base.BaseFragment;
import b.b.a.a.b.a_2;
import b.b.a.a.c.XAxis;
import b.b.a.a.c.YAxis;
import b.b.a.a.d.d_2;
import b.b.a.a.d.e;
import b.b.a.a.d.Entry;
import b.b.a.a.d.LineData;
import b.b.a.a.d.LineDataSet;

public class OscChartFragment extends BaseFragment implements OscChartView {

    public View leftArrow;
    public View topArrow;
    public RlGraph chart;
    public LineDataSet centerLine;
    public LineDataSet zeroLine;
    public LineDataSet dataLine;

    /**
     * Must be set before onViewCreated, which calls controller.onReady and later
     * controller.onGlobalLayout.
     */
    public OscChartContract controller;

    /**
     * Each of the two channel sets is added only when its z() is positive and it is not already in
     * the data's list i, so repeated calls never add a set twice. Both sets must be LineDataSet
     * instances because of the casts.
     */
    public void updateChartData(final ChannelSettings settings, boolean resetData)
    {
        if (chart == null)
            return;
        e mainSet = settings.mainDataSet;
        if (mainSet != null && mainSet.z() > 0 && ((LineData)chart.getData()).i.indexOf(mainSet) == -1) {
            ((LineData)chart.getData()).a((LineDataSet) mainSet);
        }
        e altSet = settings.altDataSet;
        if (altSet != null && altSet.z() > 0 && ((LineData)chart.getData()).i.indexOf(altSet) == -1) {
            ((LineData)chart.getData()).a((LineDataSet) altSet);
        }
        // With resetData, runs the same b() then h() pair that onViewCreated runs after setData.
        if (resetData) {
            ((LineData)chart.getData()).b();
            chart.h();
        }
        chart.invalidate();
    }

    /**
     * Needs a laid-out chart, because it reads getWidth. The range cancels out: offsetPix = (width
     * - 2) * offset / (10 * timePerDiv). With width 1002, timePerDiv 2, offset 5 and an arrow
     * width of 20, that gives 250 + 100.2 - 10 + 1, so a margin of 341.
     */
    public void positionTopArrow(final ChannelSettings settings)
    {
        if (chart == null || topArrow == null)
            return;
        double fullScaleDivider = settings.timePerDiv;
        double v = (settings.rangeMax - settings.rangeMin) / 10.f / fullScaleDivider;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)topArrow.getLayoutParams();
        double w = (settings.rangeMax - settings.rangeMin);
        double offset = chart.getWidth() - 1.f - 1.f;
        double offsetPix = offset / w * settings.offset * v;
        double centerPix = chart.getWidth() / 10.;
        int arrowLeft = (int)(centerPix + offsetPix - layoutParams.width / 2. + 1.);
        int offsetThreshold = 1;
        // The clamps test only the arrow's left edge. With an arrow width of 20, integer division
        // gives width / 3 = 6, so an overflow puts the arrow at chart width minus 6 and an
        // underflow puts it at -20 / 3 * 2 = -12.
        if (arrowLeft > chart.getWidth()) {
            arrowLeft = chart.getWidth() - layoutParams.width / 3;
        }
        else if (arrowLeft < 0) {
            arrowLeft = -layoutParams.width / 3 * 2;
        }

        layoutParams.setMargins(arrowLeft, offsetThreshold, 0, 0);
        topArrow.setLayoutParams(layoutParams);
    }

    public void updateDataLine(final ChannelSettings settings)
    {
        if (dataLine == null) {
            return;
        }

        int channel = settings.activeChannel;
        // Channels 2 and 3 only clear n and return, leaving the line's entries as they were.
        if (channel == 2 || channel == 3) {
            dataLine.n = false;
            return;
        }

        dataLine.n = true;

        // Even channels read voltsPerDiv and position. Odd channels read the Alt fields.
        double devScale = channel % 2 == 0 ? settings.voltsPerDiv : settings.voltsPerDivAlt;
        double pos = channel % 2 == 0 ? settings.position : settings.positionAlt;
        // top and bottom are equal, so both points share y = 10000 * (pos + triggerLevel) / devScale.
        // This must stay equal to the level used in positionLeftArrow.
        double top = 10000. / devScale;
        double bottom = 10000. / devScale;
        double y = 10000. * pos / devScale;

        dataLine.m0();
        // With voltsPerDiv 2, position 1 and triggerLevel 0.5, y and top are both 5000, so the
        // entries at rangeMin and rangeMax both get 7500.
        dataLine.i0(new Entry(settings.rangeMin, (float)(y + settings.triggerLevel * top)));
        dataLine.i0(new Entry(settings.rangeMax, (float)(y + settings.triggerLevel * bottom)));
    }

    /**
     * Chart height spans 80000 units, matching centerLine's -40000 to 40000. With height 802,
     * devScale 1, pos 0, triggerLevel 2 and an arrow height of 20, the level is 20000, which is 200
     * px. The margin is then 401 - 200 - 10 = 191.
     */
    public void positionLeftArrow(final ChannelSettings settings)
    {
        if (chart == null || leftArrow == null)
            return;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)leftArrow.getLayoutParams();

        // Every channel positions the arrow, including 2 and 3. Even values read voltsPerDiv and
        // position, and odd values read the Alt fields.
        int currentChannel = settings.activeChannel % 2;
        double devScale = currentChannel == 0 ? settings.voltsPerDiv : settings.voltsPerDivAlt;
        double pos = currentChannel == 0 ? settings.position : settings.positionAlt;
        double y = 10000. * pos / devScale;

        double range = 10000. / devScale;
        double levelInVoltage = y + range * settings.triggerLevel;
        double height = chart.getHeight() - 1.f - 1.f;
        double levelInPix = height / (8.f * 10000.f) * levelInVoltage;
        // Subtracting from the vertical center raises the arrow as the level grows, since view y
        // grows downward.
        double pixelCorrection = chart.getHeight() / 2. - levelInPix;
        int levelCentered = (int)(pixelCorrection - layoutParams.height / 2.);

        layoutParams.setMargins(1, levelCentered, 0, 0);
        leftArrow.setLayoutParams(layoutParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_osc, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        leftArrow = view.findViewById(R.id.view_osc_chart_left_arrow);
        topArrow = view.findViewById(R.id.view_osc_chart_top_arrow);

        RlGraph plotView = view.findViewById(R.id.osc_graph);
        plotView.o0 = true;
        plotView.post(new a_2(plotView, 1.f, 1.f, 1.f, 1.f));
        plotView.setDrawGridBackground(false);
        plotView.setDragEnabled(false);
        plotView.setScaleEnabled(false);
        plotView.setPinchZoom(false);
        // disable the description text
        plotView.setDescription(null);
        // no legend
        plotView.getLegend().a = false;
        plotView.setAutoScaleMinMaxEnabled(false);

        d_2 data = new LineData();
        data.k(0xFFFFFFFF);
        XAxis vAxis = plotView.getXAxis();
        vAxis.r = true;
        vAxis.J = 2;
        vAxis.g(11, true);
        vAxis.a = true;
        vAxis.t = false;
        vAxis.w = 0.f;
        vAxis.x = 0.f;

        YAxis hAxis = plotView.getAxisLeft();
        hAxis.e = 0xFFFFFFFF;
        hAxis.r = true;
        hAxis.g(9, true);
        hAxis.t = false;
        hAxis.K = 0.f;
        hAxis.J = 0.f;
        plotView.getAxisRight().a = false;

        // zeroLine gets two points at y 0 (x -100 and 900). centerLine gets two points at x 0 (y
        // -40000 and 40000), which is the 80000-unit span that positionLeftArrow assumes.
        zeroLine = new LineDataSet(null, "");
        zeroLine.i0(new Entry(-100.f, 0.f));
        zeroLine.i0(new Entry(900.f, 0.f));
        zeroLine.h0(0xffffffff);
        zeroLine.I = false;
        zeroLine.o0(3.f);
        zeroLine.j_2 = false;

        centerLine = new LineDataSet(null, "");
        centerLine.i0(new Entry(0.f, -40000.f));
        centerLine.i0(new Entry(0.f, 40000.f));
        centerLine.h0(0xffffffff);
        centerLine.I = false;
        centerLine.o0(3.f);
        centerLine.j_2 = false;

        // Sets are added in the order zeroLine, centerLine, dataLine, and updateChartData appends
        // channel sets after them.
        data.a(zeroLine);
        data.a(centerLine);

        dataLine = new LineDataSet(null, "");
        // Android DashPathEffect with 10 px dashes and 10 px gaps.
        dataLine.G = new DashPathEffect(new float[] {10.f, 10.f}, 0.f);
        dataLine.h0(0xffffffff);
        dataLine.I = false;
        dataLine.e_3 = false;
        dataLine.o0(3.f);
        dataLine.j_2 = false;
        data.a(dataLine);

        plotView.setData(data);
        // Assigning chart here ends the early returns in updateChartData and the arrow methods.
        chart = plotView;
        data.b();
        chart.h();

        chart.postInvalidate();

        // Add layout listener to access proper measures
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                OscChartFragment.this.controller.onGlobalLayout();
                // Remove listener after the first layout
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // This runs before the first layout, so chart sizes are still zero when onReady sees them.
        controller.onReady();
    }

    /**
     * Returns "app.osc.OscChartFragment".
     */
    public static String getFragmentName() {
        return OscChartFragment.class.getCanonicalName();
    }
}
