/*
 * Drives the mode and unit settings screen for one sensor through a SensorModeFragment, which the
 * constructor links to this presenter via setPresenter. onReady builds the mode rows only when
 * more than one mode is enabled and otherwise hides that section, then shows the unit rows and the
 * sensor header. Row clicks come back as onModeSelected and onModeIndexSelected, which change the
 * sensor and report to the list listener. That listener field must be assigned before any click or
 * openModeSettings call.
 */
package app.desktop.sensor;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import app.core.Channel;
import app.sensor.list.SensorListListener;
import app.sensor.list.SensorListMode;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class SensorModePresenter implements SensorModeController
{
    public SensorModeView view;
    public Channel sensor;
    public SensorListListener presenter;
    public SensorListMode mode = SensorListMode.MODE;

    public SensorModePresenter(SensorModeView view, Channel sensor,
                               SensorListMode mode)
    {
        this.sensor = sensor;
        // Replaces the MODE default; openModeSettings later passes this value to the list
        // listener.
        this.mode = mode;
        this.view = view;
        ((SensorModeFragment) this.view).setPresenter(this);
    }

    @Override
    public void onReady()
    {
        // Show mode selector
        if (sensor.countEnabledModes() > 1)
        {
            final List<String> modeNames = sensor.getModeNames();
            final SensorModeFragment fragment = (SensorModeFragment) view;
            final FragmentActivity activity = fragment.getActivity();
            // Without an activity, the rows are not rebuilt, but the highlight below still runs
            // against any existing rows.
            if (activity != null)
            {
                fragment.modeContainer.removeAllViews();
                fragment.modeItems.clear();

                final int size = modeNames.size();
                for (int index = 0; index < size; ++index)
                {
                    final StyleableLayout modeItem = (StyleableLayout) fragment.getLayoutInflater()
                            .inflate(R.layout.layout_list_item_with_check, fragment.modeContainer, false);

                    if (index == 0)
                    {
                        modeItem.setFirst(true);
                    }

                    if (index == size - 1)
                    {
                        modeItem.setLast(true);
                    }

                    ((TextView) modeItem.findViewById(R.id.text_title)).setText(modeNames.get(index));
                    modeItem.setOnClickListener(new ModeItemClickListener(fragment, index));
                    fragment.modeContainer.addView(modeItem);
                    fragment.modeItems.add(modeItem);

                    if (index < size - 1)
                    {
                        // add divider between items
                        fragment.modeContainer.addView(DividerFactory.createDivider(activity));
                    }
                }
            }
            // config.modeIndex is used as a row index, so it has to match a position in
            // getModeNames.
            final int modeIndex = sensor.config.modeIndex;
            ((SensorModeFragment)view).selectModeItem(modeIndex);
        }
        else
        {
            final SensorModeFragment fragment = (SensorModeFragment) view;
            // With one enabled mode or none, the label, mode container and filler are all hidden.
            fragment.modeTextView.setVisibility(View.GONE);
            fragment.modeContainer.setVisibility(View.GONE);
            fragment.placeFiller.setVisibility(View.GONE);
        }

        // Show SI unit selector
        ((SensorModeFragment)view).showSiUnits(sensor.getSiElementNames());
        // The current unit is highlighted only after the rows are rebuilt, since showSiUnits
        // replaces siItems.
        final int siIndex = sensor.getSiCurrent();
        ((SensorModeFragment)view).selectSiItem(siIndex);
        ((SensorModeFragment)view).showSensorInfo(sensor);
    }

    @Override
    public Channel getSensor()
    {
        return sensor;
    }

    @Override
    public void onModeIndexSelected(final int sensorIndex)
    {
        // Changes the unit only; the mode rows are left untouched.
        sensor.switchSi(sensorIndex);

        ((SensorModeFragment)view).selectSiItem(sensorIndex);
        presenter.onSensorChanged(sensor.uuid);
    }

    @Override
    public void onModeSelected(final int modeIndex)
    {
        sensor.switchMode(modeIndex);
        ((SensorModeFragment)view).selectModeItem(modeIndex);
        ((SensorModeFragment)view).showSiUnits(sensor.getSiElementNames());
        final int siIndex = sensor.getSiCurrent();
        ((SensorModeFragment)view).selectSiItem(siIndex);
        ((SensorModeFragment)view).showSensorInfo(sensor);
        // A mode change notifies the list through refreshSensorList, whereas a unit change uses
        // onSensorChanged.
        presenter.refreshSensorList();
    }

    @Override
    public void openModeSettings()
    {
        // Forwards the mode given at construction, which is MODE unless replaced.
        presenter.onModeSelected(mode);
    }
}
