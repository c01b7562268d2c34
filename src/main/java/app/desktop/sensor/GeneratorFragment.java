/*
 * Shows a generator sensor's icon, caption and description. onViewCreated binds the three views
 * and then calls presenter.onReady, which fills in the description. On every resume, onResume
 * updates the top bar and, if a presenter is attached, sets the icon and caption from
 * presenter.getSensor().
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
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class GeneratorFragment extends BaseFragment implements GeneratorView
{
    public GeneratorPresenter presenter;
    public Host host;

    public ImageView iconView;

    public TextView titleView;
    public TextView descriptionView;

    public static final int ZERO = 0;

    public final void setTopRightTitle()
    {
        // host is cast to MainActivity, so it must be one; with no host the top bar stays as it
        // was.
        if (host != null)
        {
            MainActivity activity = (MainActivity)host;
            activity.contentTitle.setText(R.string.TOP_RIGHT_SENSOR);
            activity.setBackButtonVisible(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setTopRightTitle();

        // With no presenter, the icon and caption keep whatever they showed before.
        if (presenter == null)
        {
            return;
        }

        Channel sensor = presenter.getSensor();

        int drawableId = ContextHelper.getInstance().getSensorDrawableId(sensor.getIcon(), 3);
        iconView.setImageResource(drawableId);

        titleView.setText(sensor.getCaption());
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState)
    {
        // ZERO != ZERO is false, so inflation does not attach the layout to container; the
        // fragment system adds the returned view itself.
        View view = li.inflate(R.layout.fragment_desktop_generator, container, ZERO != ZERO);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        descriptionView = view.findViewById(R.id.text_description);
        titleView = view.findViewById(R.id.text_title);
        iconView = view.findViewById(R.id.image_icon);

        presenter.onReady();
    }
}
