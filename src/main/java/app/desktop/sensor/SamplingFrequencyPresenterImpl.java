/*
 * Drives the sampling-frequency screen for one Channel. onReady turns the channel's frequency list
 * into selectable rows in the fragment and marks the current value, and selectFrequency applies a
 * tapped row. Rows follow the order of getSamplingFrequencies, so a row index is also a frequency
 * index. The constructor registers this object as the fragment's presenter; repository is not set
 * here and must be assigned before selectFrequency or openFrequencySettings runs.
 */
package app.desktop.sensor;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import app.core.Channel;
import app.device.ContextHelper;
import app.sensor.list.SensorListListener;
import app.sensor.list.SensorListMode;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class SamplingFrequencyPresenterImpl implements SamplingFrequencyPresenter
{
    public SamplingFrequencyView view;
    public SensorListListener repository;

    public Channel sensor;

    public SamplingFrequencyPresenterImpl(SamplingFrequencyView view, Channel sensor)
    {
        this.sensor = sensor;
        this.view = view;

        SamplingFrequencyFragment fragment = (SamplingFrequencyFragment)view;
        fragment.presenter = this;
    }

    @Override
    public void selectFrequency(int index)
    {
        List<Double> frequencies = sensor.getSamplingFrequencies();

        // Out-of-range indices are ignored; for example, index 3 with three frequencies changes
        // nothing.
        if (index < 0 || index >= frequencies.size())
        {
            return;
        }

        double frequency = frequencies.get(index);
        sensor.setSamplingFrequency(frequency);

        // Steps run in order: the channel takes the new value, the row highlight follows, and only
        // then is the repository notified with the channel's uuid.
        SamplingFrequencyFragment fragment = (SamplingFrequencyFragment)view;
        fragment.selectFrequencyItem(index);

        repository.onSensorChanged(sensor.uuid);
    }

    @Override
    public void onReady()
    {
        List<Double> frequencies = this.sensor.getSamplingFrequencies();

        List<String> frequencyStrings = new ArrayList<>();
        for (Double value : frequencies)
        {
            String formattedText = ContextHelper.getInstance().formatSamplePeriod(value);
            frequencyStrings.add(formattedText);
        }

        SamplingFrequencyFragment fragment = (SamplingFrequencyFragment)this.view;
        FragmentActivity activity = fragment.getActivity();

        // Rows are rebuilt only when fragment.getActivity() returns non-null. Otherwise
        // frequencyItems stays as it was.
        if (activity != null)
        {
            // Both collections are cleared together so that frequencyItems and the visible rows
            // cannot drift apart.
            fragment.frequencyItems.clear();
            fragment.frequencyContainer.removeAllViews();

            int size = frequencyStrings.size();
            for (int i = 0; i < size; i++)
            {
                String item = frequencyStrings.get(i);

                StyleableLayout frequencyView = (StyleableLayout)fragment.getLayoutInflater().inflate(R.layout.layout_list_item_with_check, fragment.frequencyContainer, false);

                TextView textFrequency = frequencyView.findViewById(R.id.text_title);
                textFrequency.setText(item);

                // A list with a single frequency makes its one row both first and last.
                if (i == 0)
                {
                    frequencyView.setFirst(true);
                }
                if (i == size - 1)
                {
                    frequencyView.setLast(true);
                }

                frequencyView.setOnClickListener(new FrequencyClickListener(fragment, i));

                fragment.frequencyContainer.addView(frequencyView);
                fragment.frequencyItems.add(frequencyView);

                // Dividers go only between rows and are not added to frequencyItems; for example,
                // three frequencies give five container children but three items.
                if (i < size - 1)
                {
                    fragment.frequencyContainer.addView(DividerFactory.createDivider(activity));
                }
            }
        }

        int size = frequencies.size();
        for (int i = 0; i < size; i++)
        {
            // Uses exact Double equality; if the current value is not in the list, no row gets
            // selected by this loop.
            if (frequencies.get(i).equals(this.sensor.getSamplingFrequency()))
            {
                fragment.selectFrequencyItem(i);
                break;
            }
        }

        fragment.iconView.setImageResource(ContextHelper.getInstance().getSensorDrawableId(sensor.getIcon(), 3));
        fragment.titleView.setText(sensor.getCaption());
    }

    @Override
    public void openFrequencySettings()
    {
        // The fragment calls this on every resume to tell the repository that this screen's mode
        // is active.
        repository.onModeSelected(SensorListMode.SAMPLING_FREQUENCY);
    }

    @Override public Channel getSensor()
    {
        return sensor;
    }
}
