/*
 * Presenter behind the calibration side panel; the constructor makes it the fragment's listener.
 * onReady builds the mode and stage-count rows, registers for device events and sets up the reset
 * row, and detach unregisters. Reset and calibrate run on background threads that poll
 * calibration.busy and then post to the main thread: RefreshRunnable after a reset,
 * presenter.showSuccess after a calibration. The presenter field must be set before rows are
 * clicked or a refresh runs; activity is optional and checked for null.
 */
package app.calibration;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.core.Channel;
import app.device.ContextHelper;
import app.loop.BackPressListener;
import app.sync.DeviceEntry;
import app.sync.DeviceListener;
import app.sync.DeviceManager;
import app.theme.TextFormatter;
import app.util.NumberUtil;
import common.factory.DividerFactory;
import ru.rl.rl4.R;

public class CalibrationControlPresenter implements CalibrationControls, DeviceListener {
    public Channel calibration;
    public CalibrationControlView view;
    public CalibrationPresenter presenter;
    public BackPressListener activity;

    public CalibrationControlPresenter(CalibrationControlView view, Channel calibration) {
        this.calibration = calibration;

        // The view must be a CalibrationControlFragment, since this cast and every later cast fail
        // otherwise.
        this.view = view;
        ((CalibrationControlFragment)view).listener = this;
    }

    @Override
    public void detach() {
        DeviceManager.getInstance().removeListener(this);
    }

    @Override
    public void selectMode(int position) {
        // Restarts the calibration screen before the mode switch, then re-evaluates the reset row
        // against the channel in its new mode.
        presenter.resetCalibration();
        calibration.switchMode(position);
        ((CalibrationControlFragment) view).selectModeView(position);
        updateResetVisibility();
    }

    @Override
    public void resetValues() {
        ((CalibrationControlFragment) view).hideUndoReset();

        // Polls busy every 50 ms off the main thread so the sleeps never block the UI. It then
        // applies the pending zero and waits for the channel to go idle again before refreshing.
        // An interrupt is only logged and the loop goes on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (calibration.busy) {
                    try { Thread.sleep(50); } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                calibration.applyPendingZero();
                waitUntilIdle(CalibrationControlPresenter.this);
            }
        }).start();
    }

    /**
     * Always waits at least 300 ms, even when the channel is not busy, because of the do-while.
     * The delay shrinks by 50 ms per round: 300, 250, 200, 150, 100, then 50 for every later
     * round. The refresh is posted to the main looper because it touches views.
     */
    public static void waitUntilIdle(CalibrationControlPresenter presenter) {
        final int INTERVAL = 50;
        int delay = 300;
        do {
            try { Thread.sleep(delay); } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (delay>INTERVAL) {
                delay -= INTERVAL;
            }
        } while (presenter.calibration.busy);
        new Handler(Looper.getMainLooper()).post(new RefreshRunnable(presenter));
    }

    @Override
    public void startCalibration(){
        // Shows the loading dialog and stops measuring before the device calibrates. The finally
        // block posts showSuccess even if calibrate throws, so the dialog is dismissed and
        // measuring restarts either way.
        presenter.showReadyState();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    calibration.device.calibrate(calibration);
                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            presenter.showSuccess();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void selectStep(int position) {
        // Stage rows are zero-based but the calibration presenter takes a count, so the first row
        // gives 1 stage and the third gives 3.
        presenter.onStageSelected(position+1);
        ((CalibrationControlFragment) view).selectStepView(position);
        updateResetVisibility();
    }

    @Override
    public void undoReset() {
        calibration.clearResetToValue();
        ((CalibrationControlFragment) view).hideUndoReset();
    }

    @Override
    public void onEntryAdded(DeviceEntry entry) {

    }

    @Override
    public void onEntryRemoved(DeviceEntry entry) {
        // If the device that went away is the one this channel belongs to, the screen is left
        // through a back press; with no activity set, nothing happens.
        if (entry.deviceId.equals(calibration.uuid)) {
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onEntryUpdated(DeviceEntry entry) {

    }

    @Override
    public void onEntryHidden(DeviceEntry entry) {

    }

    @Override
    public void onReady() {
        // The mode list appears only when more than one mode is enabled. In that case a row is
        // built for every name getModeNames returns, and otherwise the whole mode section is
        // hidden.
        if (calibration.countEnabledModes() > 1) {
            List<String> modeNames = calibration.getModeNames();
            CalibrationControlFragment fragment = (CalibrationControlFragment) view;
            fragment.modeContainer.removeAllViews();
            fragment.modeViews.clear();
            int size = modeNames.size();
            for (int i = 0; i < size; i++) {
                ViewGroup item = (ViewGroup) fragment.getLayoutInflater().inflate(R.layout.layout_list_item_with_check, fragment.modeContainer, false);
                ((TextView) item.findViewById(R.id.text_title)).setText(modeNames.get(i));
                item.setOnClickListener(new ModeClickListener(fragment, i));
                fragment.modeContainer.addView(item);
                fragment.modeViews.add(item);
                fragment.modeContainer.addView(DividerFactory.createDivider(fragment.getActivity()));
            }
            ((CalibrationControlFragment) view).selectModeView(calibration.config.modeIndex);
        } else {
            ((CalibrationControlFragment) view).modeWrapper.setVisibility(View.GONE);
        }

        // Registration happens on every onReady; detach from the fragment's onDestroy removes it.
        DeviceManager.getInstance().addListener(this);

        // Rows are labelled 1 to stageCount and the first is selected, which matches the single
        // stage the calibration presenter starts with.
        int stageCount = calibration.getCalibrateStageCount();
        CalibrationControlFragment fragment = (CalibrationControlFragment) view;
        fragment.stepContainer.removeAllViews();
        fragment.stepViews.clear();
        for (int i = 0; i < stageCount; i++) {
            ViewGroup item = (ViewGroup) fragment.getLayoutInflater().inflate(R.layout.layout_list_item_with_check, fragment.stepContainer, false);
            TextView title = item.findViewById(R.id.text_title);
            title.setText(String.valueOf(i + 1));
            item.setOnClickListener(new StepClickListener(fragment, i));
            fragment.stepViews.add(item);
            fragment.stepContainer.addView(item);
            fragment.stepContainer.addView(DividerFactory.createDivider(fragment.getActivity()));
        }
        ((CalibrationControlFragment) view).selectStepView(0);

        updateResetVisibility();
    }

    /**
     * The reset row is shown only when the zero setting is finite. While the channel is busy, the
     * undo row is collapsed and a background wait hands the decision to RefreshRunnable. Otherwise
     * the undo row opens when the reset-to-value flag is set.
     */
    public final void updateResetVisibility() {
        if (NumberUtil.isFinite(calibration.getZeroSetting())) {
            ((CalibrationControlFragment) view).resetWrapper.setVisibility(View.VISIBLE);
            String text = ContextHelper.getInstance().getString(R.string.RESET_TO_ZERO_WITH_VALUE)
                    + " " + TextFormatter.formatValue(calibration.getZeroSettingText());
            ((CalibrationControlFragment) view).resetText.setText(text);
            if (calibration.busy) {
                ((CalibrationControlFragment) view).hideUndoReset();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        waitUntilIdle(CalibrationControlPresenter.this);
                    }
                }).start();
            } else if (calibration.getResetToValue()) {
                ((CalibrationControlFragment) view).showUndoReset();
            } else {
                ((CalibrationControlFragment) view).hideUndoReset();
            }
        } else {
            ((CalibrationControlFragment) view).resetWrapper.setVisibility(View.GONE);
        }
    }
}
