/*
 * Drives a line chart from channel data: one ChartSeries per non-slave channel is created as
 * devices appear, buffers are filled from main-loop export callbacks, and each tick or data change
 * redraws for selectedId. register subscribes to the main loop, device and experiment managers;
 * unregister undoes it. The selected id may name a link, whose sensors share left and right axes
 * and a combined legend, or a channel, drawn alone on the left axis. A cursor data set receives a
 * new Entry at the computed window width on each redraw, and its r feeds the visible-range step.
 */
package app.chart;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import app.core.Channel;
import app.device.LibHelper;
import app.device.LinkManager;
import app.device.PreferencesHelper;
import app.experiment.ui.Experiment;
import app.experiment.ui.ExperimentManager;
import app.links.Link;
import app.links.SensorEntry;
import app.links.SensorState;
import app.loop.Host;
import app.loop.MainLoop;
import app.loop.Marker;
import app.sync.DeviceEntry;
import app.sync.DeviceListener;
import app.sync.DeviceManager;
import app.theme.TextFormatter;

import b.b.a.a.c.XAxis;
import b.b.a.a.c.YAxis;
import b.b.a.a.d.Entry;
import b.b.a.a.d.LineData;
import b.b.a.a.d.LineDataSet;
import b.b.a.a.g.b.ILineDataSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.rl.rl4.R;
import ru.rl.rl4android.graph.RlGraph;
import ru.rl.rl4android.main.MainActivity;

public class GraphController implements MainLoop.ExportListener, MainLoop.TickListener,
        MainLoop.StateListener, DeviceListener, ExperimentManager.ExperimentListener {

    /**
     * One series per channel, added by addSeries and emptied by reset; looked up by channel uuid
     * through findSeries.
     */
    public final List<ChartSeries> series;

    public final View leftTouchView;
    public final View rightTouchView;
    public final RlGraph chart;
    public Host host;
    public Marker panelHost;

    /**
     * Passed to updateForSeries on every tick; it may match a link uuid, a channel uuid or both.
     * The first series added becomes the selection while this is null.
     */
    public UUID selectedId;

    /**
     * Multiplied by the number of 50-unit steps to size a link's window; also the initial cursor
     * width.
     */
    public int interval;

    /**
     * Built once; reset, onExperimentAdded and updateForSeries call g0(1) and i0 with a new Entry
     * on it, and updateForSeries reads its r to place the view.
     */
    public final LineDataSet cursorDataSet;

    /**
     * Drag and scale switched off during setup are switched back on by the final
     * setInteractionEnabled(true).
     */
    public GraphController(RlGraph chart, View leftTouchView, View rightTouchView, int interval,
                           Host host, Marker panelHost) {
        this.series = new ArrayList<>();
        this.interval = interval;
        this.host = host;
        this.panelHost = panelHost;
        this.leftTouchView = leftTouchView;
        this.rightTouchView = rightTouchView;
        this.chart = chart;

        this.chart.setMarker(new GraphMarkerView(this.chart.getContext(), R.layout.layout_marker));
        this.chart.setDrawGridBackground(false);
        this.chart.setDragEnabled(false);
        this.chart.setScaleEnabled(false);
        this.chart.setPinchZoom(false);
        this.chart.setDescription(null);

        this.chart.getLegend().a = false;
        this.chart.setExtraLeftOffset(16);
        this.chart.setExtraTopOffset(0);
        this.chart.setExtraRightOffset(16);
        this.chart.setExtraBottomOffset(16);

        b.b.a.a.d.d_2<ILineDataSet> data = new LineData();
        data.k(Color.WHITE);
        // The cursor starts one interval wide, before any series has data.
        int minWindow = this.interval;
        cursorDataSet = new LineDataSet(null, "");
        cursorDataSet.i0(new Entry(0, 0.0f));
        cursorDataSet.i0(new Entry(minWindow, 0.0f));
        cursorDataSet.h0(Color.TRANSPARENT);
        cursorDataSet.I = false;
        cursorDataSet.b_4.clear();
        cursorDataSet.b_4.add(Color.TRANSPARENT);
        cursorDataSet.e_3 = false;
        data.a(cursorDataSet);

        XAxis xAxis = this.chart.getXAxis();
        xAxis.e = Color.WHITE;
        xAxis.r = true;
        xAxis.I = true;
        xAxis.J = 2;
        xAxis.g(11, true);
        xAxis.a = true;

        YAxis yAxisLeft = this.chart.getAxisLeft();
        yAxisLeft.e = Color.WHITE;
        yAxisLeft.N = 40.0f;
        yAxisLeft.a = true;
        yAxisLeft.r = true;

        YAxis yAxisRight = this.chart.getAxisRight();
        yAxisRight.e = Color.WHITE;
        yAxisRight.N = 40.0f;
        yAxisRight.a = true;
        yAxisRight.r = false;

        this.chart.setData(data);
        this.chart.h();

        // Both touch views get a listener on the same chart, true for the left view and false for
        // the right.
        this.leftTouchView.setOnTouchListener(new GraphTouchListener(true, this.chart));
        this.rightTouchView.setOnTouchListener(new GraphTouchListener(false, this.chart));

        this.chart.setOnCalculateOffsetsListener(new ChartOffsetCalculator(this));

        setInteractionEnabled(true);
    }

    @Override
    public void onExperimentAdded(Experiment experiment) {
        // Every existing series gets an entry for the new experiment, styled from its channel and
        // capped at 40,000 values; series whose channel is no longer found are skipped. The cursor
        // then returns to one interval.
        for (ChartSeries cs : series) {
            Channel c = LibHelper.getManager().findSensorByUuid(cs.id);
            if (c == null) continue;
            cs.createEntry(experiment, c.getLineColor(), c.config.lineThickness, c.getPointColor(),
                    c.config.pointSize, 40000);
        }
        cursorDataSet.g0(1);
        cursorDataSet.i0(new Entry(interval, 0.0f));
    }

    @Override
    public void onEntryRemoved(DeviceEntry entry) {
        // The title is cleared only when no series remain and the entry's role is 4.
        if (series.size() == 0 && entry.role == 4) {
            ((MainActivity) host).graphTitle.setText("");
        }
    }

    @Override
    public void onEntryUpdated(DeviceEntry entry) {
        // Role 4 entries never become series; for others addSeries ignores a channel that is
        // missing, slave or already charted.
        if (entry.role == 4) return;
        Channel c = LibHelper.getManager().findSensorByUuid(entry.deviceId);
        addSeries(c);
    }

    @Override
    public void onEntryAdded(DeviceEntry entry) {
        if (entry.role == 4) return;
        Channel c = LibHelper.getManager().findSensorByUuid(entry.deviceId);
        addSeries(c);
    }

    @Override
    public void onExportItem(Experiment experiment, UUID channelId, List<Entry> entries) {
        ChartSeries cs = findSeries(channelId);
        if (cs == null) return;
        for (SeriesEntry se : cs.entries) {
            if (se.source.equals(experiment)) {
                se.values.clear();
                break;
            }
        }
        cs.addValues(entries, experiment);
    }

    public void addSeries(Channel channel) {
        // Null, slave and already charted channels are ignored, so repeated device updates never
        // duplicate a series.
        if (channel == null || channel.config.isSlave) return;
        ChartSeries cs = findSeries(channel.uuid);
        if (cs != null) return;
        // The new series starts with one entry, for the most recent experiment; later experiments
        // get theirs from onExperimentAdded.
        Experiment e = ExperimentManager.getInstance().getLastExperiment();
        ChartSeries chartSeries = new ChartSeries(channel);
        chartSeries.createEntry(e, channel.getLineColor(), channel.config.lineThickness,
                channel.getPointColor(), channel.config.pointSize, 40000);
        series.add(chartSeries);
        if (selectedId == null) selectedId = channel.uuid;
    }

    /**
     * Linear search by uuid; null when the channel has no series.
     */
    public final ChartSeries findSeries(UUID id) {
        for (ChartSeries cs : series) {
            if (cs.id.equals(id)) return cs;
        }
        return null;
    }

    public void register() {
        MainLoop loop = MainLoop.getInstance();
        // The export listener list is changed under the loop's lock; the other listeners go
        // through add methods.
        synchronized (loop.lock) {
            loop.exportListeners.add(this);
        }
        MainLoop.getInstance().addTickListener(this);
        MainLoop.getInstance().addStateListener(this);
        DeviceManager.getInstance().addListener(this);
        ExperimentManager.getInstance().addListener(this);
    }

    public void reset() {
        // Empties i on the chart data and re-adds the cursor data set with a, then clears the
        // title and both unit labels and hides the Y2 label; selectedId is kept.
        series.clear();

        chart.f(null, false);
        ((MainActivity) panelHost).hideLegend();

        // Reset cursors
        cursorDataSet.g0(1);
        cursorDataSet.i0(new Entry(interval, 0.0f));
        ((LineData) chart.getData()).i.clear();
        ((LineData) chart.getData()).a(cursorDataSet);

        // Redraw
        chart.invalidate();

        ((MainActivity) host).graphTitle.setText("");
        ((MainActivity) host).siY1Text.setText("");
        ((MainActivity) host).siY2Text.setText("");
        ((MainActivity) host).setSiY2Visible(false);
    }

    @Override
    public void onReset() {
        reset();
    }

    public void selectId(UUID id) {
        // Clears n and e_3 on every entry, the flags syncVisibility sets from each experiment's
        // active flag; the redraw then sets them again only for series of the new selection, so
        // the rest stay cleared.
        chart.f(null, false);

        for (ChartSeries cs : series) {
            for (SeriesEntry se : cs.entries) {
                se.dataSet.n = false;
                se.dataSet.e_3 = false;
            }
        }

        selectedId = id;
        updateForSeries(selectedId);
    }

    public void unregister() {
        MainLoop loop = MainLoop.getInstance();
        synchronized (loop.lock) {
            loop.exportListeners.remove(this);
        }
        MainLoop.getInstance().removeTickListener(this);
        MainLoop.getInstance().removeStateListener(this);
        DeviceManager.getInstance().removeListener(this);
        ExperimentManager.getInstance().removeListener(this);
    }

    @Override
    public void onTick() {
        updateForSeries(selectedId);
    }

    @Override
    public void onState(MainLoop.LoopState state) {
        // Ordinal 0 enables drag and scale, 1 disables them; other states leave them as they are.
        switch (state.ordinal()) {
            case 0:
                setInteractionEnabled(true);
                break;
            case 1:
                setInteractionEnabled(false);
                break;
        }
    }

    @Override
    public void onExportData(Experiment experiment, Map<UUID, List<Entry>> map) {
        // Appends each channel's values to its series; ids without a series are skipped.
        for (Map.Entry<UUID, List<Entry>> entry : map.entrySet()) {
            ChartSeries cs = findSeries(entry.getKey());
            if (cs == null) continue;
            cs.addValues(entry.getValue(), experiment);
        }
    }

    @Override
    public void onEntryHidden(DeviceEntry entry) {

    }

    @Override
    public void onDataChanged() {
        updateForSeries(selectedId);
    }

    /**
     * Redraws for id in two independent passes, first as a link, then as a channel; if id matches
     * neither, nothing changes.
     */
    public final void updateForSeries(UUID id) {
        for (Link l : LinkManager.getInstance().copyLinks()) {
            // Only the first link with this uuid is drawn; the loop breaks after it.
            if (!l.uuid.equals(id)) continue;

            Experiment e = ExperimentManager.getInstance().getLastExperiment();

            Map<UUID, List<Pair<Integer, String>>> legend = new LinkedHashMap<>();

            boolean hasLeftScale = false;
            // Min starts at Float.MAX_VALUE and max at -Float.MAX_VALUE so the first value
            // replaces both; a bound still at its start value means no sensor fed that side.
            float l_min = Float.MAX_VALUE;
            float l_max = -Float.MAX_VALUE;
            boolean hasRightScale = false;
            float r_min = Float.MAX_VALUE;
            float r_max = -Float.MAX_VALUE;

            int minWindow = 0;
            // The link's minX and maxX hold the left-axis range and minY and maxY the right-axis
            // range; a pair is widened by each channel's getMinY and getMaxY only while one of its
            // bounds is still at the start value.
            boolean recalculateLeft = l.minX == Float.MAX_VALUE || l.maxX == -Float.MAX_VALUE;
            boolean recalculateRight = l.minY == Float.MAX_VALUE || l.maxY == -Float.MAX_VALUE;

            boolean isNewMode = PreferencesHelper.getInstance().getGraphMode() ==
                    PreferencesHelper.ExperimentMode.NEW;
            PreferencesHelper.GraphType type = PreferencesHelper.getInstance().getGraphType();
            for (SensorEntry se : l.sensors) {
                ChartSeries cs = findSeries(se.sensorId);
                Channel c = LibHelper.getManager().findSensorByUuid(se.sensorId);
                // Sensors whose series or channel is missing are skipped here, so they add nothing
                // to the window, legend or axis ranges.
                if (cs != null && c != null) {
                    cs.updateEntry(e, c.getMinY(), c.getMaxY());
                    cs.syncVisibility();
                    for (SeriesEntry entry : cs.entries) {
                        LineDataSet dataSet = entry.dataSet;
                        switch (type.ordinal()) {
                            case 0:
                                dataSet.I = c.config.showPoints;
                                entry.setHighlighted(true);
                                break;
                            case 1:
                                dataSet.I = false;
                                entry.setHighlighted(true);
                                break;
                            case 2:
                                dataSet.I = true;
                                dataSet.h0(Color.TRANSPARENT);
                                break;
                            case 3:
                                dataSet.I = true;
                                entry.setHighlighted(true);
                                break;
                        }
                        // Added only when h gives -1, mirroring the i.indexOf test in the channel
                        // pass, so repeated ticks do not add it again.
                        if (((LineData) chart.getData()).h(dataSet) == -1)
                            ((LineData) chart.getData()).a(dataSet);

                        // The window rounds r/50 up to whole steps times interval: r 120 gives
                        // 2.4, rounded to 3, so with interval 1000 the window is 3000; r 100 gives
                        // exactly 2000. The widest data set wins.
                        float window = dataSet.r / 50.0f;
                        int step = (int) window;
                        float s = window - step;
                        if (Math.abs(s) > 1e-6) step++;
                        int wnd = step * interval;
                        if (wnd > minWindow) minWindow = wnd;

                        // Only active experiments get legend items, grouped by experiment uuid in
                        // first-seen order; in NEW mode the label adds the experiment's title.
                        if (entry.source.active) {
                            List<Pair<Integer, String>> items = legend.get(entry.source.uuid);
                            if (items == null) {
                                items = new ArrayList<>();
                                legend.put(entry.source.uuid, items);
                            }
                            items.add(isNewMode ? new Pair<>(entry.dataSet.D(),
                                    c.getCaption() + ". " + entry.source.title) :
                                    new Pair<>(dataSet.D(), c.getCaption()));
                        }
                    }
                    // A Y1 sensor moves its whole series to the left axis and a Y2 sensor to the
                    // right; sensors in any other state leave axes and ranges unchanged.
                    if (se.state == SensorState.Y1) {
                        hasLeftScale = true;
                        if (recalculateLeft) {
                            if (l.minX > c.getMinY()) l.minX = c.getMinY();
                            if (l.maxX < c.getMaxY()) l.maxX = c.getMaxY();
                        }
                        // For a link with auto axes, the axes follow the values actually seen, not
                        // the configured ranges.
                        if (l.autoAxis) {
                            if (c.minSeen < l_min) l_min = c.minSeen;
                            if (c.maxSeen > l_max) l_max = c.maxSeen;
                        }
                        cs.setAxis(YAxis.AxisDependency.LEFT);
                    } else if (se.state == SensorState.Y2) {
                        hasRightScale = true;
                        if (recalculateRight) {
                            if (l.minY > c.getMinY()) l.minY = c.getMinY();
                            if (l.maxY < c.getMaxY()) l.maxY = c.getMaxY();
                        }
                        if (l.autoAxis) {
                            if (c.minSeen < r_min) r_min = c.minSeen;
                            if (c.maxSeen > r_max) r_max = c.maxSeen;
                        }
                        cs.setAxis(YAxis.AxisDependency.RIGHT);
                    }
                }
            }

            // With no data sets in the link the window stays 0, so the cursor's new Entry sits at
            // 0.
            cursorDataSet.g0(1);
            cursorDataSet.i0(new Entry(minWindow, 0.0f));

            // With no scaled sensor the left axis is shown. Otherwise each side's a follows
            // whether it has sensors, and the right axis's r is set only when the left has none.
            if (!hasLeftScale && !hasRightScale) {
                chart.getAxisLeft().a = true;
                chart.getAxisLeft().r = true;
            } else {
                chart.getAxisLeft().a = hasLeftScale;
                chart.getAxisLeft().r = hasLeftScale;
                chart.getAxisRight().a = hasRightScale;
                chart.getAxisRight().r = !hasLeftScale;
            }

            // Apply bounds
            if (l.autoAxis) {
                // Bounds get 2.5% padding on each side: a seen range of 10 to 50 gives dp 1, so
                // the axis spans 9 to 51. An empty or zero-width range clears y and z instead.
                if (l_min != l_max && l_min != Float.MAX_VALUE &&
                        l_max != -Float.MAX_VALUE) {
                    // Set left axis limits
                    float dp = (l_max - l_min) * 0.025f;
                    chart.getAxisLeft().f(l_min - dp);
                    chart.getAxisLeft().e(l_max + dp);
                } else {
                    chart.getAxisLeft().y = false;
                    chart.getAxisLeft().z = false;
                }
                if (r_min != r_max && r_min != Float.MAX_VALUE &&
                        r_max != -Float.MAX_VALUE) {
                    // Set right axis limits
                    float dp = (r_max - r_min) * 0.025f;
                    chart.getAxisRight().f(r_min - dp);
                    chart.getAxisRight().e(r_max + dp);
                } else {
                    chart.getAxisRight().y = false;
                    chart.getAxisRight().z = false;
                }
            } else {
                // Set left axis limits
                if (l.minX != l.maxX && l.minX != Float.MAX_VALUE &&
                        l.maxX != -Float.MAX_VALUE) {
                    // Same padding on the link's stored range: 0 to 100 becomes -2.5 to 102.5.
                    float dp = (l.maxX - l.minX) * 0.025f;
                    chart.getAxisLeft().f(l.minX - dp);
                    chart.getAxisLeft().e(l.maxX + dp);
                } else {
                    chart.getAxisLeft().y = false;
                    chart.getAxisLeft().z = false;
                }
                // Set right axis limits
                if (l.minY != l.maxY && l.minY != Float.MAX_VALUE &&
                        l.maxY != -Float.MAX_VALUE) {
                    float dp = (l.maxY - l.minY) * 0.025f;
                    chart.getAxisRight().f(l.minY - dp);
                    chart.getAxisRight().e(l.maxY + dp);
                } else {
                    chart.getAxisRight().y = false;
                    chart.getAxisRight().z = false;
                }
            }

            // The right offset adds getAxisRight().h(...) only when a right scale is present; the
            // bottom offset adds the x axis's F.
            float offsetRight = chart.getExtraRightOffset();
            if (hasRightScale)
                offsetRight += chart.getAxisRight().h(chart.getRendererRightYAxis().e);
            float offsetBottom = chart.getExtraBottomOffset() + chart.getXAxis().F;

            // Legend items from all experiments are flattened in grouping order before showing;
            // with none the legend is hidden.
            if (legend.size() > 0) {
                List<Pair<Integer, String>> legendItems = new ArrayList<>();
                for (List<Pair<Integer, String>> nl : legend.values())
                    legendItems.addAll(nl);

                ((MainActivity) panelHost).showLegend(legendItems, (int) offsetRight,
                        (int) offsetBottom);
                ((MainActivity) panelHost).legendContainer.setVisibility(View.VISIBLE);
            } else {
                ((MainActivity) panelHost).hideLegend();
            }

            ((MainActivity) host).graphTitle.setText(l.title);
            // null means no sensor on that axis and an empty string means mixed units: Y1 sensors
            // in V and A show "Y1"; Y2 is hidden when null and shows "Y2" when mixed.
            String unitY1 = null, unitY2 = null;
            for (SensorEntry se : l.sensors) {
                Channel c = LibHelper.getManager().findSensorByUuid(se.sensorId);
                if (c == null) continue;
                if (se.state == SensorState.Y1) {
                    if (unitY1 == null) unitY1 = c.getSiUnitName();
                    else if (!unitY1.equals(c.getSiUnitName())) unitY1 = "";
                } else if (se.state == SensorState.Y2) {
                    if (unitY2 == null) unitY2 = c.getSiUnitName();
                    else if (!unitY2.equals(c.getSiUnitName())) unitY2 = "";
                }
            }
            if (unitY1 == null || unitY1.isEmpty()) unitY1 = "Y1";
            if (unitY2 == null) ((MainActivity) host).setSiY2Visible(false);
            else {
                ((MainActivity) host).setSiY2Visible(true);
                if (unitY2.isEmpty()) unitY2 = "Y2";
            }
            ((MainActivity) host).siY1Text.setText(TextFormatter.formatUnit(unitY1));
            ((MainActivity) host).siY2Text.setText(TextFormatter.formatUnit(unitY2));

            // A synthetic ACTION_DOWN at 0,0 stamped with the current uptime goes to the chart
            // before the data refresh.
            chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            ((LineData) chart.getData()).b();
            chart.h();

            // m() runs only when the x scale differs from r/50, or the y scale from 1, by more
            // than 1e-6.
            if (Math.abs(chart.getScaleX() - cursorDataSet.r / 50.0f)
                    > 1e-6 || Math.abs(chart.getScaleY() - 1.0f) > 1e-6)
                chart.m();

            // Minimum and maximum are both pinned to 50 before o is called with r - 50, then
            // loosened to the x axis's A and to 0.
            chart.setVisibleXRangeMinimum(50.0f);
            chart.setVisibleXRangeMaximum(50.0f);
            chart.o(cursorDataSet.r - 50.0f);
            chart.setVisibleXRangeMaximum(chart.getXAxis().A);
            chart.setVisibleXRangeMinimum(0f);

            break;
        }

        // Channel pass: the channel is drawn alone on the left axis, with the right axis and the
        // Y2 label hidden.
        Channel c = LibHelper.getManager().findSensorByUuid(id);
        if (c != null) {
            Experiment e = ExperimentManager.getInstance().getLastExperiment();
            ChartSeries cs = findSeries(c.uuid);
            if (cs != null) {
                cs.updateEntry(e, c.getMinY(), c.getMaxY());
                cs.syncVisibility();
                boolean isNewMode = PreferencesHelper.getInstance().getGraphMode() ==
                        PreferencesHelper.ExperimentMode.NEW;
                for (SeriesEntry entry : cs.entries) {
                    LineDataSet dataSet = entry.dataSet;
                    // A data set joins the chart data only when z() is positive and it is not
                    // already listed in i.
                    if (dataSet.z() > 0) {
                        if (((LineData) chart.getData()).
                                i.indexOf(dataSet) == -1)
                            ((LineData) chart.getData()).a(dataSet);
                    }

                    // Here ordinals 0, 1 and 3 highlight only in NEW mode, so h0 gets each
                    // experiment's palette color then and the channel's line color otherwise;
                    // ordinal 2 again passes Color.TRANSPARENT to h0.
                    switch (PreferencesHelper.getInstance().getGraphType().ordinal()) {
                        case 0:
                            dataSet.I = c.config.showPoints;
                            entry.setHighlighted(isNewMode);
                            break;
                        case 1:
                            dataSet.I = false;
                            entry.setHighlighted(isNewMode);
                            break;
                        case 2:
                            dataSet.I = true;
                            dataSet.h0(Color.TRANSPARENT);
                            break;
                        case 3:
                            dataSet.I = true;
                            entry.setHighlighted(isNewMode);
                            break;
                    }
                }
                cs.setAxis(YAxis.AxisDependency.LEFT);

                chart.getAxisLeft().a = true;
                chart.getAxisLeft().r = true;
                chart.getAxisRight().a = false;
                chart.getAxisRight().r = false;

                // Round the elapsed time up to a whole number of visible intervals
                double time = MainLoop.getInstance().time;
                // Example: time 125 with a visible interval of 50 gives 2.5, bumped to 3, so the
                // cursor ends at 150; time 100 stays at 100.
                int window = (int) c.getVisibleInterval();
                double cw = time / window;
                int win = (int) cw;
                if (Math.abs(cw - win) > 1e-6) win++;
                int wnd = win * window;
                cursorDataSet.g0(1);
                cursorDataSet.i0(new Entry(wnd, 0.0f));

                // When isFixedY is true the seen range sets the axis, otherwise the configured
                // one, padded by 2.5% per side.
                boolean fixedY = c.isFixedY();
                float dataY1 = fixedY ? c.minSeen : c.getMinY();
                float dataY2 = fixedY ? c.maxSeen : c.getMaxY();
                // Set left axis limits
                if (dataY1 != dataY2 && dataY1 != Float.MAX_VALUE &&
                        dataY2 != -Float.MAX_VALUE) {
                    float dp = (dataY2 - dataY1) * 0.025f;
                    chart.getAxisLeft().f(dataY1 - dp);
                    chart.getAxisLeft().e(dataY2 + dp);
                } else {
                    chart.getAxisLeft().y = false;
                    chart.getAxisLeft().z = false;
                }

                // The legend appears only in NEW mode with at least one active experiment; its
                // offsets are the bare extra offsets with no axis width added.
                if (isNewMode) {
                    List<Pair<Integer, String>> items = new ArrayList<>();
                    for (SeriesEntry entry : cs.entries) {
                        if (entry.source.active)
                            items.add(new Pair<>(entry.dataSet.D(),
                                    c.getCaption() + ". " + entry.source.title));
                    }
                    if (items.size() > 0) {
                        ((MainActivity) panelHost).showLegend(items,
                                (int) chart.getExtraRightOffset(),
                                (int) chart.getExtraBottomOffset());
                        ((MainActivity) panelHost).legendContainer.setVisibility(View.VISIBLE);
                    } else {
                        ((MainActivity) panelHost).hideLegend();
                    }
                } else {
                    ((MainActivity) panelHost).hideLegend();
                }
            }
            ((MainActivity) host).graphTitle.setText(c.getCaption());
            ((MainActivity) host).siY1Text.setText(TextFormatter.formatUnit(c.getSiUnitName()));
            ((MainActivity) host).setSiY2Visible(false);

            chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            ((LineData) chart.getData()).b();
            chart.h();

            // Same scale check and range pinning as the link pass, with the channel's visible
            // interval in place of 50.
            if (Math.abs(chart.getScaleX() - cursorDataSet.r / c.getVisibleInterval())
                    > 1e-6 || Math.abs(chart.getScaleY() - 1.0f) > 1e-6)
                chart.m();

            chart.setVisibleXRangeMinimum((float) c.getVisibleInterval());
            chart.setVisibleXRangeMaximum((float) c.getVisibleInterval());
            chart.o((float) (cursorDataSet.r - c.getVisibleInterval()));
            chart.setVisibleXRangeMaximum(chart.getXAxis().A);
            chart.setVisibleXRangeMinimum(0f);
        }
    }

    /**
     * Drag and scale always change together; the constructor and onState call this.
     */
    public final void setInteractionEnabled(boolean enabled) {
        chart.setDragEnabled(enabled);
        chart.setScaleEnabled(enabled);
    }

}
