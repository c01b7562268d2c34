/*
 * Presenter for ColorFragment that builds one tappable row for each localized color and stores the
 * picked color in the channel's config. graphType decides whether the line color or the point
 * color is shown as selected and is written on a tap. onReady rebuilds the list, then sets the
 * host title, the selection, the icon and the caption. setPosition saves the color as a hex string
 * and reports the change to sensorController, so sensorController must be assigned before any tap.
 */
package app.desktop.sensor;

import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import app.core.Channel;
import app.device.ColorHelper;
import app.device.ContextHelper;
import app.sensor.list.SensorListListener;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;

public class ColorPresenterImpl implements SensorSettingsPresenter {

    public SettingsListener view;
    public GraphMode graphType;
    public Channel sensor;

    public SensorListListener sensorController;

    /**
     * view must be a ColorFragment, because the constructor installs itself as the fragment's
     * presenter.
     */
    public ColorPresenterImpl(SettingsListener view, GraphMode graphType, Channel sensor) {
        this.view = view;
        ((ColorFragment) view).presenter = this;
        this.graphType = graphType;
        this.sensor = sensor;
    }

    @Override
    public void onReady() {
        LinkedHashMap<Integer, String> colors = ColorHelper.getInstance().getLocalizedColorNames();
        ColorFragment fragment = (ColorFragment) view;
        FragmentActivity activity = fragment.getActivity();
        // Without an attached activity the rows are not rebuilt, but the title, selection, icon
        // and caption below are still set.
        if (activity != null) {
            // Clearing both collections first keeps a repeated onReady from doubling the rows.
            fragment.colorViews.clear();
            fragment.colorsContainer.removeAllViews();
            int index = 0;
            for (Map.Entry<Integer, String> entry : colors.entrySet()) {
                int color = entry.getKey();
                StyleableLayout colorView = (StyleableLayout) fragment.getLayoutInflater()
                        .inflate(R.layout.layout_color_item, fragment.colorsContainer, false);
                ((TextView) colorView.findViewById(R.id.text_color)).setText(entry.getValue());
                colorView.setTag(color);
                // setFirst and setLast style the ends of the list; with a single color, one row
                // gets both.
                if (index == 0) {
                    colorView.setFirst(true);
                }
                if (index == colors.size() - 1) {
                    colorView.setLast(true);
                }
                GradientDrawable background = (GradientDrawable) colorView.findViewById(R.id.view_color_circle)
                        .getBackground();
                if (background != null) {
                    // Rows inflated from one layout share the drawable's state until it is mutated.
                    background.mutate();
                    background.setColor(color);
                }
                colorView.setOnClickListener(new ColorItemClickListener(fragment, color));
                fragment.colorsContainer.addView(colorView);
                fragment.colorViews.add(colorView);
                // Separator between color items
                if (index < colors.size() - 1) {
                    fragment.colorsContainer.addView(DividerFactory.createDivider(activity));
                }
                index++;
            }
        }

        // A graphType other than LINE or POINTS sets no title and no selection.
        switch (graphType) {
            case LINE:
                ((MainActivity) ((ColorFragment) view).host).contentTitle.setText(ContextHelper.getInstance().getString(R.string.TOP_RIGHT_SENSOR_GRAPH_LINE_COLOR));
                ((ColorFragment) view).selectColor(sensor.getLineColor());
                break;
            case POINTS:
                ((MainActivity) ((ColorFragment) view).host).contentTitle.setText(ContextHelper.getInstance().getString(R.string.TOP_RIGHT_SENSOR_GRAPH_POINTS_COLOR));
                ((ColorFragment) view).selectColor(sensor.getPointColor());
                break;
        }

        ((ColorFragment) view).iconView.setImageResource(ContextHelper.getInstance().getSensorDrawableId(sensor.getIcon(), 3));
        ((ColorFragment) view).titleView.setText(sensor.getCaption());
    }

    @Override
    public void setPosition(int position) {
        switch (graphType) {
            case LINE:
                // Integer.toHexString keeps the alpha byte and drops leading zeros, so opaque
                // green 0xFF00FF00 is stored as #ff00ff00.
                sensor.config.lineColor = "#" + Integer.toHexString(position);
                ((ColorFragment) view).selectColor(position);
                break;
            case POINTS:
                sensor.config.pointColor = "#" + Integer.toHexString(position);
                ((ColorFragment) view).selectColor(position);
                break;
        }
        // The sensor list is told by uuid only after the config field has been written.
        sensorController.onSensorChanged(sensor.uuid);
    }

    @Override
    public Channel getSensor() {
        return sensor;
    }

    @Override
    public GraphMode getSettings() {
        return graphType;
    }

}
