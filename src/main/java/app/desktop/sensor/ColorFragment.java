/*
 * Lists the selectable colors for a channel's graph line or points. The fragment only finds its
 * views and then hands off to the presenter's onReady, which fills colorsContainer and colorViews.
 * selectColor then marks the row whose tag matches a color. presenter and host must be set before
 * the view is created.
 */
package app.desktop.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class ColorFragment extends BaseFragment implements SettingsListener {

    public static String getClassName() {
        return ColorFragment.class.getCanonicalName();
    }

    public static final int DEFAULT_STATE = 0;

    public TextView titleView;
    public ImageView iconView;
    public LinearLayout colorsContainer;

    /**
     * Holds only the color rows and not the dividers between them, so every entry carries an
     * Integer color tag.
     */
    public final List<StyleableLayout> colorViews = new ArrayList<>();

    public SensorSettingsPresenter presenter;
    public Host host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_desktop_sensor_color, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        colorsContainer = view.findViewById(R.id.layout_colors_container);
        titleView = view.findViewById(R.id.text_title);
        iconView = view.findViewById(R.id.image_icon);
        presenter.onReady();
    }

    public void selectColor(int color) {
        for (int iterator = 0, size = colorViews.size(); iterator < size; iterator++) {
            View colorView = colorViews.get(iterator);
            // Tags are boxed Integer colors, so equals with the boxed int compares by value; the
            // matching row is selected and every other row is cleared, and if no row matches, none
            // stays selected.
            colorView.setSelected(colorView.getTag().equals(color));
        }
    }

}
