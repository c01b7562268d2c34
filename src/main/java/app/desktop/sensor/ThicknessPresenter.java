/*
 * Drives SensorThicknessFragment for one sensor in either line or points mode. onReady sets the
 * host title, labels the four options with mode-specific strings, highlights the option matching
 * the sensor's current config value, then fills in the icon and caption. setSize writes the mapped
 * value into the sensor's config, re-highlights, and reports the change by uuid to
 * sensorListListener. The constructor injects itself into the fragment, so the marker passed in
 * must be a SensorThicknessFragment.
 */
package app.desktop.sensor;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

import app.core.Channel;
import app.device.ContextHelper;
import app.sensor.list.SensorListListener;

public class ThicknessPresenter implements SensorSettingsContract {

    public Channel sensor;
    public GraphMode mode;
    /**
     * Not set by the constructor; setSize uses it without a null check, so it must be assigned
     * before a size is tapped.
     */
    public SensorListListener sensorListListener;

    public SensorMarker sensorMarker;


    public ThicknessPresenter(SensorMarker sensorMarker, GraphMode mode, Channel sensor) {
        this.sensorMarker = sensorMarker;
        ((SensorThicknessFragment) sensorMarker).presenter = this;
        this.mode = mode;
        this.sensor = sensor;
    }

    /**
     * Uses fragment.icon and title, which onViewCreated assigns just before calling onReady.
     */
    @Override public void onReady() {
        SensorSize size1 = SensorSize.SMALL;
        SensorSize size2 = SensorSize.MEDIUM;
        SensorSize size3 = SensorSize.LARGE;
        SensorSize size4 = SensorSize.EXTRA_LARGE;

        ContextHelper contextHelper = ContextHelper.getInstance();
        SensorThicknessFragment fragment = (SensorThicknessFragment) sensorMarker;

        // A null mode makes this switch throw a NullPointerException.
        switch (mode) {
            case POINTS:
                String pointsTitle = contextHelper.getString(R.string.TOP_RIGHT_SENSOR_GRAPH_POINTS_SIZE);
                if (fragment.activity != null) {
                    ((MainActivity) fragment.activity).contentTitle.setText(pointsTitle);
                    ((MainActivity) fragment.activity).setBackButtonVisible(true);
                }
                fragment.setSizeLabel(size1, contextHelper.getString(R.string.RIGHT_SENSOR_GRAPH_POINTS_SIZE_SMALL));
                fragment.setSizeLabel(size2, contextHelper.getString(R.string.RIGHT_SENSOR_GRAPH_POINTS_SIZE_MEDIUM));
                fragment.setSizeLabel(size3, contextHelper.getString(R.string.RIGHT_SENSOR_GRAPH_POINTS_SIZE_BIG));
                fragment.setSizeLabel(size4, contextHelper.getString(R.string.RIGHT_SENSOR_GRAPH_POINTS_SIZE_VERY_BIG));

                // Point sizes map in pairs: 6–7 small, 8–9 medium, 10–11 large, 12–13 extra large;
                // example: 9 highlights MEDIUM, and any value outside 6–13 highlights nothing.
                switch (sensor.config.pointSize) {
                    case 6:
                    case 7:
                        fragment.highlightSize(size1);
                        break;
                    case 8:
                    case 9:
                        fragment.highlightSize(size2);
                        break;
                    case 10:
                    case 11:
                        fragment.highlightSize(size3);
                        break;
                    case 12:
                    case 13:
                        fragment.highlightSize(size4);
                        break;
                }

                // Without this break, the points case would fall through and overwrite the title
                // and labels with the line ones.
                break;
            case LINE:
                String lineTitle = contextHelper.getString(R.string.TOP_RIGHT_SENSOR_GRAPH_LINE_THICKNESS);
                if (fragment.activity != null) {
                    ((MainActivity) fragment.activity).contentTitle.setText(lineTitle);
                    ((MainActivity) fragment.activity).setBackButtonVisible(true);
                }
                fragment.setSizeLabel(size1, contextHelper.getString(R.string.RIGHT_SENSOR_GRAPH_LINE_THICKNESS_THIN));
                fragment.setSizeLabel(size2, contextHelper.getString(R.string.RIGHT_SENSOR_GRAPH_LINE_THICKNESS_MEDIUM));
                fragment.setSizeLabel(size3, contextHelper.getString(R.string.RIGHT_SENSOR_GRAPH_LINE_THICKNESS_THICK));
                fragment.setSizeLabel(size4, contextHelper.getString(R.string.RIGHT_SENSOR_GRAPH_LINE_THICKNESS_VERY_THICK));
                // Thickness 1–2 is small, 3–4 medium, 5–6 large, and any other value, including 0
                // or 8, falls to extra large.
                switch (sensor.config.lineThickness) {
                    case 1:
                    case 2:
                        fragment.highlightSize(size1);
                        break;
                    case 3:
                    case 4:
                        fragment.highlightSize(size2);
                        break;
                    case 5:
                    case 6:
                        fragment.highlightSize(size3);
                        break;
                    default:
                        fragment.highlightSize(size4);
                        break;
                }
        }
        // Runs for both modes, after the mode switch.
        fragment.icon.setImageResource(ContextHelper.getInstance().getSensorDrawableId(sensor.getIcon(), 3));
        fragment.title.setText(sensor.getCaption());
    }

    /**
     * For points, each size writes the lower bound of its onReady range (6, 8, 10, 12). For line,
     * it writes the upper bound (2, 4, 6, 8), where 8 hits the default. A stored value therefore
     * reads back as the same option; example: LARGE in line mode stores 6, which onReady
     * highlights as LARGE.
     */
    @Override
    public void setSize(SensorSize size) {
        switch (mode) {
            case POINTS:
                switch (size) {
                    case SMALL:
                        sensor.config.pointSize = 6;
                        break;
                    case MEDIUM:
                        sensor.config.pointSize = 8;
                        break;
                    case LARGE:
                        sensor.config.pointSize = 10;
                        break;
                    case EXTRA_LARGE:
                        sensor.config.pointSize = 12;
                        break;
                }
                break;
            case LINE:
                switch (size) {
                    case SMALL:
                        sensor.config.lineThickness = 2;
                        break;
                    case MEDIUM:
                        sensor.config.lineThickness = 4;
                        break;
                    case LARGE:
                        sensor.config.lineThickness = 6;
                        break;
                    case EXTRA_LARGE:
                        sensor.config.lineThickness = 8;
                        break;
                }
        }
        ((SensorThicknessFragment) sensorMarker).highlightSize(size);
        sensorListListener.onSensorChanged(sensor.uuid);
    }


    @Override
    public Channel getSensor() {
        return sensor;
    }

    @Override
    public GraphMode getGraphType() {
        return mode;
    }
}
