/*
 * Drives the visible-interval settings screen for one sensor. It offers fixed choices of 5, 10, 20
 * and 50 seconds plus free text entry, and writes the chosen value into the sensor's active mode.
 * The constructor attaches itself to the view, which must be a VisibleIntervalFragment. The list
 * listener field must be assigned before onReady, because onReady ends by calling
 * setVisibleInterval, which notifies that listener.
 */
package app.desktop.sensor;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import app.core.Channel;
import app.core.SensorConfig;
import app.device.ContextHelper;
import app.log.Logger;
import app.sensor.list.SensorListListener;
import app.sensor.list.SensorListMode;
import app.theme.TextFormatter;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class IntervalPresenter implements VisibleIntervalPresenter
{
    public VisibleIntervalView view;
    public Channel sensor;
    public SensorListListener presenter;
    public final List<Double> intervalOptions = new ArrayList<>();

    public IntervalPresenter(VisibleIntervalView view, Channel sensor)
    {
        intervalOptions.add(5.0);
        intervalOptions.add(10.0);
        intervalOptions.add(20.0);
        intervalOptions.add(50.0);

        this.sensor = sensor;
        this.view = view;
        ((VisibleIntervalFragment) this.view).presenter = this;
    }

    @Override
    public void onReady()
    {
        final VisibleIntervalFragment fragment = (VisibleIntervalFragment) view;
        final FragmentActivity activity = fragment.getActivity();
        if (activity != null)
        {
            fragment.container.removeAllViews();
            final int size = intervalOptions.size();
            for (int index = 0; index < size; ++index)
            {
                // Options are shown as whole seconds, truncated by the int cast, and each row's
                // click handler gets that int value.
                final int interval = (int) intervalOptions.get(index).doubleValue();
                final StyleableLayout item = (StyleableLayout) fragment.getLayoutInflater()
                        .inflate(R.layout.layout_list_item_with_check, fragment.container, false);
                ((TextView) item.findViewById(R.id.text_title))
                        .setText(interval + " " + TextFormatter.format(fragment.getString(R.string.UNIT_SECOND)));

                if (index == 0)
                {
                    item.setFirst(true);
                }

                if (index == size - 1)
                {
                    item.setLast(true);
                }

                item.setOnClickListener(new ValueClickListener(fragment, interval));
                fragment.container.addView(item);

                if (index < size - 1)
                {
                    // add divider between items
                    fragment.container.addView(DividerFactory.createDivider(activity));
                }
            }
        }
        // Runs even without an activity, so the edit field and the active mode are synced to the
        // sensor's stored interval and the list listener is notified.
        setVisibleInterval(sensor.getVisibleInterval());
        if (fragment.getActivity() != null)
        {
            fragment.icon.setImageResource(ContextHelper.getInstance().getSensorDrawableId(sensor.getIcon(), 3));
            fragment.title.setText(sensor.getCaption());
        }
    }

    @Override
    public Channel getSensor()
    {
        return sensor;
    }

    @Override
    public void onIntervalEntered(final String entry)
    {
        try
        {
            double interval = Double.parseDouble(entry);
            // Zero or negative input, such as "-3", falls back to the last option, 50 seconds.
            if (interval <= 0)
            {
                interval = intervalOptions.get(intervalOptions.size() - 1);
            }
            setVisibleInterval(interval);
        }
        catch (final NumberFormatException ex)
        {
            // Unparsable text re-applies the sensor's stored interval, which rewrites the edit
            // field to that value.
            Logger.logDebugThrowable(ex);
            setVisibleInterval(sensor.getVisibleInterval());
        }
    }

    @Override
    public void onIntervalChanged(final double interval)
    {
        setVisibleInterval(interval);
    }

    /**
     * Writes to the mode at config.modeIndex only when the value differs, but always rewrites the
     * field and notifies the listener. The field shows the truncated integer, so an entry of 7.9
     * is stored as 7.9 and displayed as 7.
     */
    public final void setVisibleInterval(final double visibleInterval)
    {
        final SensorConfig config = sensor.config;
        if (visibleInterval != config.modeArray.get(config.modeIndex).visibleInterval)
        {
            config.modeArray.get(config.modeIndex).visibleInterval = visibleInterval;
        }
        ((VisibleIntervalFragment) view).intervalEdit.setText(String.valueOf((int) visibleInterval));
        presenter.onSensorChanged(sensor.uuid);
    }

    @Override
    public void refresh()
    {
        // Refreshing means re-selecting VISIBLE_INTERVAL on the list listener; the rows built in
        // onReady are not rebuilt here.
        presenter.onModeSelected(SensorListMode.VISIBLE_INTERVAL);
    }
}
