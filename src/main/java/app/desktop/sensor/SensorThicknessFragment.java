/*
 * Shows four size options for a sensor setting and lets the presenter label and highlight them by
 * SensorSize. onViewCreated tags each option layout and its TextView children with their
 * SensorSize, and highlightSize and setSizeLabel use those tags to find matching views. The
 * presenter must be set before the view is created; ThicknessPresenter does this in its
 * constructor, and onReady runs after wiring.
 */
package app.desktop.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.loop.Host;

import java.util.ArrayList;
import java.util.List;

import ru.rl.rl4.R;

public class SensorThicknessFragment extends BaseFragment implements SensorMarker {

    public static String canonicalName() {
        return SensorThicknessFragment.class.getCanonicalName();
    }

    public static final int NONE = 0;

    public SensorSettingsContract presenter;
    public Host activity;

    public ImageView icon;
    public TextView title;

    /**
     * Filled by onViewCreated: one entry per option layout, and one label per TextView child of
     * those layouts.
     */
    public List<View> optionViews = new ArrayList<>();
    public List<TextView> optionLabels = new ArrayList<>();

    /**
     * Selects the option whose tag equals size and deselects every other one.
     */
    public void highlightSize(SensorSize size) {
        for (int i = 0, n = optionViews.size(); i < n; i++) {
            View view = optionViews.get(i);
            view.setSelected(view.getTag().equals(size));
        }
    }

    /**
     * Walks as many indexes as there are option views, so it expects at least that many labels;
     * with one TextView per option, index i is option i's label.
     */
    public void setSizeLabel(SensorSize size, String label) {
        for (int i = 0, n = optionViews.size(); i < n; i++) {
            TextView view = optionLabels.get(i);
            if (view.getTag().equals(size)) {
                view.setText(label);
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_desktop_sensor_thickness, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedState) {
        // Parallel arrays: index i pairs a layout id with its SensorSize.
        int[] layouts = new int[]{
                R.id.layout_small,
                R.id.layout_medium,
                R.id.layout_large,
                R.id.layout_extra_large,
        };
        final SensorSize[] sizes = new SensorSize[]{
                SensorSize.SMALL,
                SensorSize.MEDIUM,
                SensorSize.LARGE,
                SensorSize.EXTRA_LARGE,
        };

        title = view.findViewById(R.id.text_title);
        icon = view.findViewById(R.id.image_icon);
        for (int i = 0; i < 4; i++) {
            final SensorSize sensorSize = sizes[i];
            View.OnClickListener listener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    presenter.setSize(sensorSize);
                }
            };
            ViewGroup parent = view.findViewById(layouts[i]);
            parent.setOnClickListener(listener);

            for (int j = 0, n = parent.getChildCount(); j < n; j++) {
                View child = parent.getChildAt(j);
                if (child instanceof TextView) {
                    optionLabels.add((TextView) child);
                    child.setTag(sensorSize);
                }
            }
            parent.setTag(sensorSize);
            optionViews.add(parent);
        }
        presenter.onReady();
    }

}
