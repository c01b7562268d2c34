/*
 * Read-only details screen for one channel, filled entirely in onViewCreated from the presenter's
 * channel: the icon, caption, general text and warning. presenter must be assigned before the view
 * is created, and its onReady is called last.
 */
package app.desktop.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.core.Channel;
import app.device.ContextHelper;
import ru.rl.rl4.R;

public class SensorDetailsFragment extends BaseFragment implements SensorDetailsView {

    public static String getClassName() {
        return SensorDetailsFragment.class.getCanonicalName();
    }

    public static final int DEFAULT_STATE = 0;

    public SensorDetailsPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_desktop_sensor_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        Channel sensor = presenter.getSensor();

        ((ImageView) view.findViewById(R.id.image_icon)).setImageResource(
                ContextHelper.getInstance().getSensorDrawableId(sensor.getIcon(), 3)
        );
        ((TextView) view.findViewById(R.id.text_title)).setText(sensor.getCaption());

        // Null or empty general text hides the description rather than leaving a blank area.
        if (sensor.getGeneralText() != null && !sensor.getGeneralText().isEmpty()) {
            view.findViewById(R.id.text_description).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.text_description)).setText(sensor.getGeneralText());
        } else {
            view.findViewById(R.id.text_description).setVisibility(View.GONE);
        }

        // The warning wrapper is never made visible here, so for a channel with a warning it shows
        // only if the layout declares it visible.
        if (sensor.getWarningText() != null && !sensor.getWarningText().isEmpty()) {
            ((TextView) view.findViewById(R.id.text_warning)).setText(sensor.getWarningText());
        } else {
            view.findViewById(R.id.layout_warning_wrapper).setVisibility(View.GONE);
        }
        presenter.onReady();
    }
}
