package app.compass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.base.BaseFragment;
import ru.rl.rl4.R;

/**
 * Shows the compass arrow; the presenter must be assigned before the view is created, since
 * onViewCreated calls it directly.
 */
public class CompassFragment extends BaseFragment implements CompassView {

    public static final int DEFAULT_STATE = 0;

    public CompassPresenter presenter;

    public ImageView arrowView;

    /** Starts, and after a pause restarts, the tick callbacks that rotate the arrow. */
    @Override
    public void onResume() {
        super.onResume();
        presenter.onReady();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops tick callbacks so the presenter no longer rotates the arrow while the fragment is
        // paused.
        presenter.stopUpdates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_compass, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        // arrowView must be found before onReady in onResume, because onReady runs onTick at once
        // and rotates this view.
        arrowView = view.findViewById(R.id.image_compass_arrow);
    }
}
