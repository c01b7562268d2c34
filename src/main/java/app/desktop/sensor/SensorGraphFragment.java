/*
 * Builds the graph settings screen for one sensor. The header shows the presenter's sensor icon
 * and caption, and a switch toggles points visibility. Four tappable rows each forward to their
 * own presenter handler: line color, line thickness, points color and points size. The presenter
 * must be assigned before the view is created, because onViewCreated and onResume use it without a
 * null check. After wiring, onReady hands control to the presenter, and each resume refreshes it
 * and resets the host title.
 */
package app.desktop.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.core.Channel;
import app.device.ContextHelper;
import app.loop.Host;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableSwitch;

public class SensorGraphFragment extends BaseFragment implements SensorGraphView {

    public static final int NONE = 0;

    public SensorGraphPresenter presenter;
    /**
     * May be null, in which case updateTitle does nothing; when set, it is cast to MainActivity.
     */
    public Host activity;

    /**
     * The value labels and points wrapper are kept as fields, unlike the row layouts, which are
     * only given click listeners.
     */
    public View pointsWrapper;
    public TextView lineColorValue;
    public TextView lineThicknessValue;
    public TextView pointsColorValue;
    public TextView pointsSizeValue;
    public StyleableSwitch showPointsSwitch;

    public final void updateTitle() {
        if (activity != null) {
            ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_SENSOR_GRAPH);
            ((MainActivity) activity).setBackButtonVisible(true);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_desktop_sensor_graph, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedState) {
        Channel sensor = presenter.getSensor();
        final ImageView icon = view.findViewById(R.id.image_icon);
        // Icon variant argument 3, the same one the thickness screen uses for its header.
        icon.setImageResource(ContextHelper.getInstance().getSensorDrawableId(sensor.getIcon(), 3));

        final TextView title = view.findViewById(R.id.text_title);
        title.setText(sensor.getCaption());

        pointsWrapper = view.findViewById(R.id.layout_points_wrapper);
        lineColorValue = view.findViewById(R.id.text_line_color_value);
        lineThicknessValue = view.findViewById(R.id.text_line_thickness_value);
        pointsColorValue = view.findViewById(R.id.text_points_color_value);
        pointsSizeValue = view.findViewById(R.id.text_points_size_value);

        showPointsSwitch = view.findViewById(R.id.switch_show_points);
        // The switch's checked state goes straight to the presenter, with no local state kept.
        showPointsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                presenter.setPointsVisible(isChecked);
            }
        });

        View.OnClickListener lineColorListen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onLineColorClicked();
            }
        };

        ViewGroup lineColor = view.findViewById(R.id.layout_line_color);
        lineColor.setOnClickListener(lineColorListen);

        View.OnClickListener lineThicknessListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onLineThicknessClicked();
            }
        };

        ViewGroup lineThickness = view.findViewById(R.id.layout_line_thickness);
        lineThickness.setOnClickListener(lineThicknessListener);

        View.OnClickListener colorsListen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onPointsColorClicked();
            }
        };

        ViewGroup colorsPoints = view.findViewById(R.id.layout_points_color);
        colorsPoints.setOnClickListener(colorsListen);

        View.OnClickListener pointsSizeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onPointsSizeClicked();
            }
        };

        ViewGroup pointsSize = view.findViewById(R.id.layout_points_size);
        pointsSize.setOnClickListener(pointsSizeListener);

        // Called last, after every field is looked up and every listener attached.
        presenter.onReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh runs before the title update on every resume, not just the first.
        presenter.refresh();
        updateTitle();
    }
}
