package app.gps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;

import ru.rl.rl4.R;

public class GpsFragment extends BaseFragment implements GpsView {
    public static final int DEFAULT_VALUE = 0;
    public GpsPresenter presenter;
    public TextView latitudeOld;
    public TextView latitudeModern;
    public TextView longitudeOld;
    public TextView longitudeModern;

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    /** Starts, and after a pause restarts, the tick callbacks that fill the coordinates. */
    @Override
    public void onResume() {
        super.onResume();
        presenter.onReady();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        latitudeOld = view.findViewById(R.id.text_latitude_old);
        latitudeModern = view.findViewById(R.id.text_latitude_modern);
        longitudeOld = view.findViewById(R.id.text_longitude_old);
        longitudeModern = view.findViewById(R.id.text_longitude_modern);
        // onReady in onResume runs a tick immediately, so the four text views have to be looked up
        // before it.
    }
}
