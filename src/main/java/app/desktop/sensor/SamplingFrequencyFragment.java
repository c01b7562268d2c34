/*
 * Holds the sampling-frequency rows that its presenter builds and highlights. onViewCreated binds
 * the icon, title and container, then calls presenter.onReady, which fills frequencyItems.
 * onResume sets the top bar and reports the mode through openFrequencySettings. The presenter's
 * constructor must attach it before the view is created, because both callbacks use it without a
 * check.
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
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;

public class SamplingFrequencyFragment extends BaseFragment implements SamplingFrequencyView
{
    public SamplingFrequencyPresenter presenter;
    public Host host;

    public ImageView iconView;

    public TextView titleView;

    public LinearLayout frequencyContainer;
    /**
     * Holds one entry per frequency row, in display order; dividers added to the container are not
     * in this list, so a position here equals a frequency index.
     */
    public List<StyleableLayout> frequencyItems;

    public static final int ZERO = 0;

    public SamplingFrequencyFragment()
    {
        this.frequencyItems = new ArrayList<>();
    }

    public final void setTopRightFrequencyTitle()
    {
        if (host != null)
        {
            MainActivity activity = (MainActivity) host;
            activity.contentTitle.setText(R.string.TOP_RIGHT_SENSOR_FREQUENCY);
            activity.setBackButtonVisible(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTopRightFrequencyTitle();

        presenter.openFrequencySettings();
    }

    public void selectFrequencyItem(int index)
    {
        int size = this.frequencyItems.size();
        // Selects the row at index and clears the selected state of every other row; an index
        // outside the list leaves no row selected.
        for (int i = 0; i < size; i++)
        {
            StyleableLayout frequencyItem = this.frequencyItems.get(i);
            frequencyItem.setSelected(i == index);
        }
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState)
    {
        // ZERO != ZERO is false, so the layout is not attached to container here; the fragment
        // system adds the returned view.
        View view = li.inflate(R.layout.fragment_desktop_sensor_sampling_frequency, container, ZERO != ZERO);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        iconView = view.findViewById(R.id.image_icon);
        titleView = view.findViewById(R.id.text_title);
        frequencyContainer = view.findViewById(R.id.layout_container);

        presenter.onReady();
    }
}
