package app.logging.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

/**
 * Sampling period screen; the listener is set by SamplingOptionsPresenter's constructor.
 */
public class SamplingFragment extends BaseFragment implements SamplingView {
    public SamplingOptionListener listener;
    public Host activity;

    public LinearLayout container;

    public final List<View> optionViews = new ArrayList<>();

    @Override
    public void onViewCreated(View root, Bundle args) {
        container = root.findViewById(R.id.layout_container);
        // container is assigned first because onReady fills it; a null listener here throws
        // NullPointerException.
        listener.onReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View root = inflater.inflate(R.layout.fragment_logging_device_sampling, container, false);
        return root;
    }

    public static String getLogTag() {
        return SamplingFragment.class.getCanonicalName();
    }

    /**
     * Visually select the option at position {@code index} safely, which is to say that
     * passing an invalid {@code index} or having {@code optionViews} empty will not throw anything.
     * @param index the option to select
     */
    public void selectOption(int index) {
        // Any index outside the list, such as -1, deselects every option.
        for (int i = 0, size = optionViews.size(); i < size; ++i) {
            optionViews.get(i).setSelected(i == index);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Host activity = this.activity;
        // Assumes the host is a MainActivity; any other host throws ClassCastException.
        MainActivity main = (MainActivity) activity;
        main.contentTitle.setText(R.string.TOP_RIGHT_LOGGING_SETTINGS_FREQUENCY);
    }
}
