/*
 * On each resume, clears the top-bar title, hides the back button and reports itself visible to
 * its VisibilityListener. On view creation, shows a localized label followed by a fixed version
 * string.
 */
package app.desktop.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.loop.Host;
import app.loop.VisibilityListener;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class NoSensorsFragment extends BaseFragment
{
    public Host host;
    public VisibilityListener presenter;

    public static final int ZERO = 0;

    public final void clearTopRightTitle()
    {
        if (host != null)
        {
            MainActivity activity = (MainActivity) host;
            activity.contentTitle.setText(null);
            activity.setBackButtonVisible(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        clearTopRightTitle();

        // presenter is not null-checked here, so it must be set before the first resume.
        presenter.onVisibility(true);
    }

    @Override
    public View onCreateView(
        LayoutInflater li,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        View view = li.inflate(R.layout.fragment_desktop_no_sensors, container, ZERO != ZERO);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        TextView appInfoText = view.findViewById(R.id.text_version);
        appInfoText.setText(getResources().getString(R.string.RIGHT_CONTROL_NO_SENSORS_VERSION) + " " + "4.13");
    }
}
