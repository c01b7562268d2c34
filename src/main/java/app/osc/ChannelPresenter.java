/*
 * Links a chart fragment to the shared ChannelSettings of one calibrated device. The constructor
 * gives the fragment this presenter as its controller. onReady then loads the settings, sets up
 * the axes and zero line, and registers with the main loop for ticks and with the settings as
 * their listener. After that, range changes reset the axes and zero line. Setting changes redraw
 * the arrows, data line and chart, while ticks and data updates only refresh the chart data.
 */
package app.osc;

import app.device2.CalibratedDevice;
import app.loop.MainLoop;
import b.b.a.a.b.c_2;
import b.b.a.a.c.a_2;
import b.b.a.a.d.Entry;

import java.util.UUID;

public class ChannelPresenter implements OscChartContract, ChannelSettings.ChannelListener {
    public OscChartView view;
    public ChannelSettings channel;
    public CalibratedDevice config;

    /**
     * The view must be an OscChartFragment, because it is cast to one here and in every callback.
     */
    public ChannelPresenter(OscChartView view, CalibratedDevice cfg) {
        config = cfg;
        this.view = view;
        ((OscChartFragment) view).controller = this;
    }

    @Override
    public void onReady() {
        // getInstance creates the settings on the first call for a UUID, so presenters for the
        // same device share one instance.
        channel = ChannelSettings.getInstance(config.uuid);
        OscChartFragment fragment = (OscChartFragment) view;
        fragment.updateDataLine(channel);
        fragment.positionLeftArrow(channel);
        float min = channel.rangeMin;
        float max = channel.rangeMax;
        c_2 chart = fragment.chart;
        if (chart != null) {
            a_2 xAxis = chart.getXAxis();
            xAxis.f(min);
            xAxis.e(max);

            a_2 yAxis = chart.getAxisLeft();
            yAxis.f(-40000.0f);
            yAxis.e(40000.0f);

            fragment.zeroLine.m0();
            // Two points at y 0 spanning the x range form the zero line; with a time step of 50,
            // for example, they sit at -20 and 180.
            fragment.zeroLine.i0(new Entry(min, 0));
            fragment.zeroLine.i0(new Entry(max, 0));

            chart.h();
        }
        channel.mainDataSet.D();
        channel.altDataSet.D();
        fragment.updateChartData(channel, true);
        // Registration comes last because the callbacks use channel without a null check.
        MainLoop.getInstance().addTickListener(this);
        channel.listener = this;
    }

    @Override
    public UUID getDeviceId() {
        return config.uuid;
    }

    @Override
    public void onRangeChanged(float min, float max, float vMin, float vMax) {
        OscChartFragment fragment = (OscChartFragment) view;
        c_2 chart = fragment.chart;
        if (chart != null) {
            a_2 xAxis = chart.getXAxis();
            xAxis.f(min);
            xAxis.e(max);

            a_2 yAxis = chart.getAxisLeft();
            yAxis.f(vMin);
            yAxis.e(vMax);

            fragment.zeroLine.m0();
            fragment.zeroLine.i0(new Entry(min, 0));
            fragment.zeroLine.i0(new Entry(max, 0));

            chart.h();
        }
    }

    @Override
    public void onChanged() {
        OscChartFragment fragment = (OscChartFragment) view;
        ChannelSettings channel2 = channel;
        fragment.positionLeftArrow(channel2);
        fragment.positionTopArrow(channel2);
        fragment.updateDataLine(channel2);
        fragment.updateChartData(channel2, true);
    }

    @Override
    public void onTick() {
        OscChartFragment fragment = (OscChartFragment) view;
        ChannelSettings channel2 = channel;
        fragment.updateChartData(channel2, false);
    }

    @Override
    public void onDataUpdated() {
        OscChartFragment fragment = (OscChartFragment) view;
        ChannelSettings channel2 = channel;
        fragment.updateChartData(channel2, false);
    }

    @Override
    public void onGlobalLayout() {
        OscChartFragment fragment = (OscChartFragment) view;
        ChannelSettings channel2 = channel;
        fragment.positionTopArrow(channel2);
        fragment.positionLeftArrow(channel2);
    }
}
