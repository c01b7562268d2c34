/*
 * Drives the graph settings screen for one sensor. refresh fills the line and point colour,
 * thickness and size labels from the sensor's config, and the click handlers hand the choice of
 * line or points back to a SettingsCallback. The constructor attaches itself to the view, which
 * must be a SensorGraphFragment. Both listener and presenter must be assigned before use, and
 * onReady fails fast when listener is missing.
 */
package app.desktop.sensor;

import android.view.View;

import app.core.Channel;
import app.device.ColorHelper;
import app.device.ContextHelper;
import app.sensor.list.SensorListListener;
import app.sensor.list.SensorListMode;
import app.touch.SwipeDirection;
import ru.rl.rl4.R;

public class SensorGraphPresenter2 implements SensorGraphPresenter
{
    public SensorGraphView view;
    public Channel sensor;
    public SettingsCallback listener;
    public SensorListListener presenter;


    public SensorGraphPresenter2(SensorGraphView view, Channel sensor)
    {
        this.view = view;
        ((SensorGraphFragment) this.view).presenter = this;
        this.sensor = sensor;
    }

    @Override
    public void onReady()
    {
        if (listener == null)
        {
            // Thrown here so that a missing callback surfaces when the screen opens, not on the
            // first row click.
            throw new RuntimeException("DesktopSensorGraphListener is null");
        }

        // showPoints controls the points section: when false, the container is hidden and the
        // switch is styled as the last row.
        final boolean pointsVisible = sensor.config.showPoints;
        final SensorGraphFragment fragment = (SensorGraphFragment) view;
        fragment.pointsWrapper.setVisibility(pointsVisible ? View.VISIBLE : View.GONE);
        fragment.showPointsSwitch.setLast(!pointsVisible);
    }

    @Override
    public void refresh()
    {
        presenter.onModeSelected(SensorListMode.GRAPH_SETTINGS);
        final SensorGraphFragment fragment = (SensorGraphFragment) view;
        fragment.lineColorValue.setText(ContextHelper.getInstance().getString(
                ColorHelper.getInstance().getColorResource(sensor.getLineColor())));
        // Thickness maps to four labels: below 3 is thin, 3 to 4 medium, 5 to 6 thick, and 7 and
        // up very thick. A thickness of 4 reads medium.
        final int lineThickness = sensor.config.lineThickness;
        fragment.lineThicknessValue.setText(ContextHelper.getInstance().getString(
                lineThickness < 3 ? R.string.RIGHT_SENSOR_GRAPH_LINE_THICKNESS_THIN
                        : lineThickness < 5 ? R.string.RIGHT_SENSOR_GRAPH_LINE_THICKNESS_MEDIUM
                        : lineThickness < 7 ? R.string.RIGHT_SENSOR_GRAPH_LINE_THICKNESS_THICK
                        : R.string.RIGHT_SENSOR_GRAPH_LINE_THICKNESS_VERY_THICK));
        fragment.pointsColorValue.setText(ContextHelper.getInstance().getString(
                ColorHelper.getInstance().getColorResource(sensor.getPointColor())));
        // Point size uses the same scheme with bounds 7, 9 and 11: a size of 8 reads medium, and
        // 11 reads very big.
        final int pointSize = sensor.config.pointSize;
        fragment.pointsSizeValue.setText(ContextHelper.getInstance().getString(
                pointSize < 7 ? R.string.RIGHT_SENSOR_GRAPH_POINTS_SIZE_SMALL
                        : pointSize < 9 ? R.string.RIGHT_SENSOR_GRAPH_POINTS_SIZE_MEDIUM
                        : pointSize < 11 ? R.string.RIGHT_SENSOR_GRAPH_POINTS_SIZE_BIG
                        : R.string.RIGHT_SENSOR_GRAPH_POINTS_SIZE_VERY_BIG));
        fragment.showPointsSwitch.setChecked(sensor.config.showPoints);
    }

    @Override
    public Channel getSensor()
    {
        return sensor;
    }

    @Override
    public void setPointsVisible(boolean checked)
    {
        // Stores the flag and notifies the list listener, then applies the same visibility and
        // last-row styling as onReady so the screen matches the new value.
        sensor.config.showPoints = checked;
        presenter.onSensorChanged(sensor.uuid);
        final boolean pointsVisible = sensor.config.showPoints;
        final SensorGraphFragment fragment = (SensorGraphFragment) view;
        fragment.pointsWrapper.setVisibility(pointsVisible ? View.VISIBLE : View.GONE);
        fragment.showPointsSwitch.setLast(!pointsVisible);
    }

    @Override
    public void onLineColorClicked()
    {
        // Colour rows go through onModeChanged and size or thickness rows through onModeClicked,
        // each with RIGHT_TO_LEFT and the LINE or POINTS mode.
        listener.onModeChanged(SwipeDirection.RIGHT_TO_LEFT, GraphMode.LINE, sensor);
    }

    @Override
    public void onLineThicknessClicked()
    {
        listener.onModeClicked(SwipeDirection.RIGHT_TO_LEFT, GraphMode.LINE, sensor);
    }

    @Override
    public void onPointsColorClicked()
    {
        listener.onModeChanged(SwipeDirection.RIGHT_TO_LEFT, GraphMode.POINTS, sensor);
    }

    @Override
    public void onPointsSizeClicked()
    {
        listener.onModeClicked(SwipeDirection.RIGHT_TO_LEFT, GraphMode.POINTS, sensor);
    }
}
