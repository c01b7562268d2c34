/*
 * Fills the sampling screen with one checkable row per period in the current device's data set and
 * marks the row whose period equals the manager's loggingPeriod. Choosing a row marks it and
 * writes that period back to loggingPeriod, so row indices and period indices must stay aligned.
 * Nothing is built or stored unless the current device exists and is ready.
 */
package app.logging.ui;

import androidx.fragment.app.FragmentActivity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.core.Device;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.device.manager.DeviceManager;
import app.session.MeasureSession;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

/**
 * Presenter that lists the sampling periods of the current device and marks the last
 * selected one.
 */
public class SamplingOptionsPresenter implements SamplingOptionListener {
    /** The view. */
    public SamplingView view;

    /**
     * The view must be a SamplingFragment, whose listener is pointed at this presenter.
     */
    public SamplingOptionsPresenter(SamplingView view) {
        this.view = view;
        ((SamplingFragment)view).listener = this;
    }

    @Override
    public void onReady() {
        DeviceManager manager = LibHelper.getManager();
        Device device = manager.currentDevice;
        if (device == null || !device.isReady()) {
            return;
        }
        MeasureSession result = device.dataSet;
        List<String> items = new ArrayList<>();
        for (double value : result.periods) {
            items.add(ContextHelper.getInstance().formatSamplePeriod(value));
        }
        SamplingFragment fragment = (SamplingFragment)view;
        FragmentActivity activity = fragment.getActivity();
        // Rows are rebuilt only while the fragment has an activity, but the matching below runs
        // either way.
        if (activity != null) {
            fragment.container.removeAllViews();
            fragment.optionViews.clear();
            for (int i = 0, size = items.size(); i < size; ++i) {
                StyleableLayout sampleItem = (StyleableLayout) fragment.getLayoutInflater().inflate(
                        R.layout.layout_list_item_with_check, fragment.container, false);
                TextView titleText = sampleItem.findViewById(R.id.text_title);
                titleText.setText(items.get(i));
                sampleItem.setOnClickListener(new SamplingOptionClickListener(fragment, i));
                fragment.container.addView(sampleItem);
                fragment.optionViews.add(sampleItem);
                if (i < size - 1) {
                    fragment.container.addView(
                            ((DividerFactory) null).createDivider(activity));
                }
                if (i == size - 1) {
                    sampleItem.setLast(true);
                }
            }
        }
        double desired = LibHelper.getManager().loggingPeriod;
        int index = -1;
        for (int i = 0, size = result.periods.size(); i < size; ++i) {
            // Periods are doubles, so a match allows a difference below 1e-05. With periods 0.01,
            // 0.1 and 1.0 and loggingPeriod 0.1, index is 1; no match leaves -1, which clears
            // every selection.
            if (Math.abs(desired - result.periods.get(i)) < 1e-05) {
                // The period matches.
                index = i;
                break;
            }
        }
        ((SamplingFragment)view).selectOption(index);
    }

    @Override
    public void onSamplingRateSelected(int index) {
        ((SamplingFragment)view).selectOption(index);
        DeviceManager manager = LibHelper.getManager();
        Device current = manager.currentDevice;
        if (current == null || !current.isReady()) {
            return;
        }
        MeasureSession result = current.dataSet;
        double newVal = result.periods.get(index);
        manager.loggingPeriod = newVal;
    }
}
