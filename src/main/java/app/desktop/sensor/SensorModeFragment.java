/*
 * Shows a sensor's mode and unit choices as checkable rows in two containers, with the sensor's
 * icon and caption on top. Its presenter, a SensorModeController, must be set through setPresenter
 * before the view is created, since onViewCreated calls its onReady after binding the views and
 * onResume calls openModeSettings. The presenter builds the mode rows into modeContainer and
 * modeItems, while showSiUnits builds the unit rows. Both lists hold only item rows and no
 * dividers, so a list index equals the position in the names passed in, and clicks report that
 * index back to the presenter.
 */
package app.desktop.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.base.LifecycleCallback;
import app.core.Channel;
import app.device.ContextHelper;
import app.loop.Host;
import app.theme.TextFormatter;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;

/**
 * Sensor's mode settings view on desktop
 */
public class SensorModeFragment extends BaseFragment implements SensorModeView
{
    public static final int DEFAULT_INDEX = 0;

    public ImageView iconView;
    public TextView titleView;
    public TextView modeTextView;
    public LinearLayout siContainer;

    public LinearLayout modeContainer;
    public View placeFiller;

    public Host activity;
    public SensorModeController presenter;

    public List<StyleableLayout> modeItems = new ArrayList<>();
    public List<StyleableLayout> siItems = new ArrayList<>();

    public void setPresenter(final LifecycleCallback presenter)
    {
        // The cast fails for any callback that is not a SensorModeController.
        this.presenter = (SensorModeController) presenter;
        updateActionBar();
    }

    public final void updateActionBar()
    {
        // The back button is shown whenever activity is set, but the title only once a presenter
        // exists; activity must be a MainActivity.
        if (activity != null)
        {
            ((MainActivity) activity).setBackButtonVisible(true);
            if (presenter != null)
            {
                ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_SENSOR_MODE_SI);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // openModeSettings runs before the action bar update, and a null presenter here throws a
        // NullPointerException.
        presenter.openModeSettings();
        updateActionBar();
    }

    public static String getTagName()
    {
        // Canonical class name, usable as a stable fragment tag.
        return SensorModeFragment.class.getCanonicalName();
    }

    /**
     * Marks mode list item as selected
     *
     * @param highlightIndex mode index
     */
    public void selectModeItem(int highlightIndex)
    {
        // Only the row at highlightIndex ends up selected; an index outside the list, such as -1,
        // deselects every row.
        final int size = modeItems.size();
        for (int index = 0; index < size; ++index)
        {
            View item = modeItems.get(index);
            item.setSelected(index == highlightIndex);
        }
    }

    public void selectSiItem(int highlightIndex)
    {
        final int size = siItems.size();
        for (int index = 0; index < size; ++index)
        {
            siItems.get(index).setSelected(index == highlightIndex);
        }
    }

    /***
     * Creates items for all units that can be selected for sensor
     * @param siElementNames - units
     */
    public void showSiUnits(final List<String> siElementNames)
    {
        final FragmentActivity context = getActivity();
        if (context == null)
        {
            // Without an activity, the previous unit rows stay in place.
            return;
        }
        // Old rows are dropped first, so repeated calls replace the unit list rather than extend
        // it; an empty name list leaves the container empty.
        siContainer.removeAllViews();
        siItems.clear();

        final int size = siElementNames.size();

        for (int index = 0; index < size; ++index)
        {
            final LayoutInflater inflater = getLayoutInflater();
            final StyleableLayout siItem = (StyleableLayout) inflater.inflate(R.layout.layout_list_item_with_check, siContainer, false);

            if (index == 0)
            {
                siItem.setFirst(true);
            }

            if (index == size - 1)
            {
                siItem.setLast(true);
            }

            // A final copy of the loop index for the click handler, which reports the unit's
            // position to onModeIndexSelected.
            final int Index = index;
            ((TextView) siItem.findViewById(R.id.text_title)).setText(TextFormatter.format(siElementNames.get(index)));
            siItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    presenter.onModeIndexSelected(Index);
                }
            });

            siContainer.addView(siItem);

            siItems.add(siItem);

            if (index < size - 1)
            {
                // add divider between items
                siContainer.addView(DividerFactory.createDivider(context));
            }
        }
    }

    /**
     * Shows sensor icon and name
     * @param sensor app.core.Channel to show info for
     */
    public void showSensorInfo(Channel sensor)
    {
        // The size argument 3 is the same one IntervalPresenter passes for its header icon.
        iconView.setImageResource(ContextHelper.getInstance().getSensorDrawableId(sensor.getIcon(), 3));
        titleView.setText(sensor.getCaption());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_desktop_sensor_mode, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        iconView = view.findViewById(R.id.image_icon);
        titleView = view.findViewById(R.id.text_title);
        modeTextView = view.findViewById(R.id.text_mode);
        modeContainer = view.findViewById(R.id.layout_mode_container);
        placeFiller = view.findViewById(R.id.view_mode_place_filler);
        siContainer = view.findViewById(R.id.layout_si_container);

        // Called after every view is bound, since the presenter's onReady fills modeContainer and
        // siContainer.
        this.presenter.onReady();
    }
}
