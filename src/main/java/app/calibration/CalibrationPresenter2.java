/*
 * Runs multi-stage calibration: for each stage row the user enters a reference value, and it is
 * paired with raw readouts from the channel. restart stops the timer and device acquisition,
 * rebuilds stepCount rows and starts measuring again, with a DisplayTimerTask refreshing live
 * readings every 500 ms. Entered and measured groups build up per stage on the Channel, and
 * computeStats turns them into an 8-element params array that saveCalibration writes to the device
 * on a background thread. enteredCount counts the leading stages that hold values, and the next
 * empty stage unlocks once the one before it is applied.
 */
package app.calibration;

import androidx.fragment.app.FragmentActivity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import app.bus.MeasureMode;
import app.core.Channel;
import app.device.LibHelper;
import app.log.Logger;
import common.util.Clock;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class CalibrationPresenter2 implements CalibrationPresenter {
    public Channel calibration;
    public CalibrationView view;

    /**
     * Written by DisplayTimerTask on the timer thread as a multiple of timeStep measured from
     * startTime.
     */
    public double elapsed;
    public long startTime;

    public double timeStep;
    /**
     * -1 means no stage row is highlighted.
     */
    public int selectedStep = -1;
    /**
     * Number of leading stages applied so far; stepCount is the number of stage rows.
     */
    public int enteredCount = 0;
    public int stepCount = 1;

    public Timer timer;
    public TimerTask timerTask;

    public CalibrationPresenter2(CalibrationView fragment, Channel fl) {
        calibration = fl;
        view = fragment;
        ((CalibrationFragment) fragment).presenter = this;
    }

    public final void restart() {
        // Stops first so the old timer cannot post readings while the rows are being rebuilt.
        stopMeasuring();
        rebuildSteps();

        ((CalibrationFragment) view).newValueText.setText("");
        ((CalibrationFragment) view).oldValueText.setText("");

        startMeasuring();
    }

    /**
     * Clears all entered and measured data and recreates one row per stage. The 5-element calibrationParams
     * array never has the length of 8 that DisplayTimerTask.computeValue needs, so the computed
     * value stays empty until a stage is applied.
     */
    public final void rebuildSteps() {
        selectedStep = -1;
        enteredCount = 0;

        calibration.measuredGroups = new ArrayList<>();
        calibration.enteredGroups = new ArrayList<>();
        calibration.calibrationParams = new double[5];

        CalibrationFragment fragment = (CalibrationFragment) view;
        FragmentActivity activity = fragment.getActivity();
        // If the fragment has no activity, the rows are left as they are, but counters and channel
        // data are still cleared.
        if (activity != null) {
            fragment.stagesContainer.removeAllViews();
            fragment.stageViews.clear();
            FocusChangeListener focusListener = new FocusChangeListener(fragment);
            for (int i = 0; i < stepCount; i++) {
                StyleableLayout layout = (StyleableLayout) fragment.getLayoutInflater().inflate(R.layout.layout_calibration_step, fragment.stagesContainer, false);
                // The row index is stored as a tag on the row, the edit field and both buttons so
                // the shared listeners can tell which stage was used.
                layout.setTag(i);
                layout.setOnClickListener(new StageClickListener(fragment));
                // Flags the first and last rows for styling; with a single stage, that one row
                // gets both.
                if (i == 0) {
                    layout.setFirst(true);
                }
                if (i == stepCount - 1) {
                    layout.setLast(true);
                }
                TextView stepText = layout.findViewById(R.id.text_step);
                stepText.setText(String.valueOf(i + 1));
                EditText valueEdit = layout.findViewById(R.id.edit_new_value);
                valueEdit.setTag(i);
                valueEdit.setOnFocusChangeListener(focusListener);
                valueEdit.setOnEditorActionListener(new EditorActionListener(fragment, valueEdit));
                valueEdit.addTextChangedListener(new ValueInputWatcher(fragment, valueEdit));
                Button applyButton = layout.findViewById(R.id.button_apply);
                applyButton.setTag(i);
                applyButton.setOnClickListener(new ApplyClickListener(fragment, valueEdit));
                Button deleteButton = layout.findViewById(R.id.button_delete);
                deleteButton.setTag(i);
                deleteButton.setOnClickListener(new DeleteClickListener(fragment));
                fragment.stageViews.add(layout);
                fragment.stagesContainer.addView(layout);
                // Dividers go only between rows: 3 stages give 3 rows and 2 dividers.
                if (i < stepCount - 1) {
                    fragment.stagesContainer.addView(DividerFactory.createDivider(activity));
                }
            }
        }
        // With enteredCount reset to 0, only stage 0 is editable.
        for (int i=0; i<stepCount; i++) {
            ((CalibrationFragment) view).setStageEditable(i, i<enteredCount+1);
        }
        ((CalibrationFragment) view).highlightStage(selectedStep, false);
        ((CalibrationFragment) view).saveButton.setEnabled(false);
        ((CalibrationFragment) view).newValueText.setText("");
    }

    public final void startMeasuring() {
        timerTask = new DisplayTimerTask(this);
        startTime = Clock.now();
        // A new Timer is made each time because a cancelled Timer cannot schedule tasks again. The
        // first tick comes after 500 ms and then every 500 ms.
        timer = new Timer();

        calibration.reset();

        elapsed = 0;
        timeStep = calibration.getSamplingFrequency();
        LibHelper.getManager().startAll(elapsed, MeasureMode.Continuation);
        timer.scheduleAtFixedRate(timerTask, 500, 500);
    }

    public final void stopMeasuring() {
        // Null checks are needed because restart calls this before the first startMeasuring has
        // run. Device acquisition is stopped in every case.
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        LibHelper.getManager().stopAll(MeasureMode.Continuation);
    }

    @Override
    public void requestSensorRead() {
        stopMeasuring();
        // The sensor goes back to the loop's run, read again from its start.
        calibration.reset();
    }

    @Override
    public void showSuccess() {
        CalibrationFragment fragment = (CalibrationFragment) view;
        AlertDialog dialog = fragment.loadingDialog;
        if (dialog != null && dialog.isShowing()) {
            fragment.loadingDialog.dismiss();
            fragment.loadingDialog = null;
        }
        startMeasuring();
    }

    @Override
    public void removeStage(int position) {
        // Only applied stages can be removed: position must be in the range 0 to enteredCount-1.
        if (position < 0) {
            return;
        }
        if (position + 1 > enteredCount) {
            return;
        }

        if (position >= 0 && position < enteredCount) {
            if (calibration.enteredGroups.size() > position) {
                calibration.enteredGroups.remove(position);
            }
            if (calibration.measuredGroups.size() > position) {
                calibration.measuredGroups.remove(position);
            }
            // Once no measured groups remain, params become an empty array, so saveCalibration
            // writes nothing and DisplayTimerTask shows no preview.
            if (calibration.measuredGroups.size() == 0) {
                calibration.enteredGroups = new ArrayList<>();
                calibration.calibrationParams = new double[0];
            } else {
                double[] params = new double[8];
                calibration.computeStats(params);
                calibration.calibrationParams = params;
            }
        }

        // shift the values of the following stages one row up
        CalibrationFragment fragment = (CalibrationFragment) view;
        // Each row from position onward copies its text into the row before it and is then
        // cleared. Removing stage 1 of rows 0 to 3 moves row 2 into 1 and row 3 into 2, and leaves
        // row 3 empty.
        TextView previousCode = null;
        EditText previousEdit = null;
        for (int i = 0; i < fragment.stageViews.size(); i++) {
            if (i >= position) {
                View row = fragment.stageViews.get(i);
                TextView codeText = row.findViewById(R.id.text_code_value);
                EditText valueEdit = row.findViewById(R.id.edit_new_value);
                if (previousCode != null) {
                    previousCode.setText(codeText.getText());
                }
                if (previousEdit != null) {
                    previousEdit.setText(valueEdit.getText());
                }
                codeText.setText("");
                valueEdit.setText("");
                previousEdit = valueEdit;
                previousCode = codeText;
            }
        }

        ((CalibrationFragment) view).setStageEditable(enteredCount, false);
        enteredCount--;
        ((CalibrationFragment) view).saveButton.setEnabled(enteredCount>0);
    }

    @Override
    public void showReadyState() {
        ((CalibrationFragment) view).showLoadingDialog();
        stopMeasuring();
    }

    @Override
    public void onReady() {
        // A fresh screen always starts with one stage and nothing highlighted.
        stepCount = 1;
        selectedStep = -1;
        ((CalibrationFragment) view).highlightStage(-1, false);
        restart();
    }

    @Override
    public void showLoading() {
        rebuildSteps();
    }

    @Override
    public void restartCalibration() {
        restart();
    }

    @Override
    public void resetCalibration() {
        restart();
    }

    @Override
    public void onStageSelected(int count) {
        // count comes from the side panel as the zero-based row index plus one.
        stepCount = count;
        restart();
    }

    @Override
    public void saveCalibration() {
        ((CalibrationFragment) view).showLoadingDialog();
        stopMeasuring();

        // The device write runs on a background thread. The finally block posts the restart of
        // measuring and the dialog dismiss even if the write throws; an empty params array is not
        // written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Channel channel = calibration;
                    double[] params = channel.calibrationParams;
                    if (params.length > 0) {
                        channel.device.setChannelValues(channel, params);
                    }
                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            startMeasuring();
                            CalibrationFragment fragment = (CalibrationFragment) view;
                            AlertDialog dialog = fragment.loadingDialog;
                            if (dialog != null && dialog.isShowing()) {
                                fragment.loadingDialog.dismiss();
                                fragment.loadingDialog = null;
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public String getSensorStatus() {
        return calibration.getCaption();
    }

    @Override
    public void selectStage(int position) {
        // Selecting the stage that is already selected does nothing. The highlight is marked
        // editable for applied stages and for the next empty one, that is position <=
        // enteredCount.
        if (selectedStep == position) {
            return;
        }
        selectedStep = position;
        ((CalibrationFragment) view).highlightStage(position, position<=enteredCount);
    }

    @Override
    public void applyStageValue(int position, String text) {
        // Stages past the next empty one are rejected.
        if (position > enteredCount) {
            return;
        }
        double value;
        try {
            // A comma is accepted as the decimal separator, so "1,5" parses as 1.5. Unparsable
            // text becomes NaN, which leaves out empty and returns with nothing changed.
            value = Double.parseDouble(text.replace(",", "."));
        } catch (NumberFormatException exc) {
            value = Double.NaN;
            Logger.logDebugThrowable(exc);
        }
        String out;
        try {
            if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                double converted = calibration.toPhysical(value);
                if (!Double.isNaN(converted) && !Double.isInfinite(converted)) {
                    ArrayList<Double> entered = new ArrayList<>();
                    // The converted value is repeated getCalibratePointCount times so the entered
                    // group pairs one-to-one with the readouts.
                    for (int i = 0; i < calibration.getCalibratePointCount(); i++) {
                        entered.add(converted);
                    }
                    ArrayList<Double> measured = new ArrayList<>();
                    double[] readout = null;
                    try {
                        // wait until the readout is filled, at most 100 attempts
                        calibration.rawReadouts = new double[0];
                        int attempts = 0;
                        while (calibration.rawReadouts.length < calibration.getCalibratePointCount() && attempts < 100) {
                            attempts++;
                            Thread.sleep(30);
                        }
                        if (attempts >= 100) {
                            calibration.rawReadouts = null;
                        }
                        readout = calibration.rawReadouts;
                    } catch (Exception exc) {
                        Logger.logDebugThrowable(exc);
                    }
                    for (int i = 0; readout != null && i < readout.length; i++) {
                        measured.add(readout[i]);
                    }
                    if (measured.size() != 0) {
                        // Replacing or appending keeps group indices aligned with stage rows:
                        // applying row 1 again replaces group 1, and applying the row at index
                        // size appends a new group.
                        if (calibration.enteredGroups.size() > position) {
                            calibration.enteredGroups.remove(position);
                            calibration.enteredGroups.add(position, entered);
                        } else {
                            calibration.enteredGroups.add(entered);
                        }
                        if (calibration.measuredGroups.size() > position) {
                            calibration.measuredGroups.remove(position);
                            calibration.measuredGroups.add(position, measured);
                        } else {
                            calibration.measuredGroups.add(measured);
                        }
                        // The mean of the readouts is shown as the stage's code value; readouts
                        // 10, 12 and 14 show 12.
                        Iterator<Double> iterator = measured.iterator();
                        double sum = 0.0;
                        while (iterator.hasNext()) {
                            sum += iterator.next();
                        }
                        double average = sum / measured.size();
                        // Statistics are recomputed over all groups into a new 8-element array,
                        // whose length lets DisplayTimerTask show the preview.
                        double[] params = new double[8];
                        calibration.computeStats(params);
                        calibration.calibrationParams = params;
                        out = calibration.formatValue(average);
                    } else {
                        out = "";
                    }
                } else {
                    out = "";
                }
            } else {
                out = "";
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            out = "";
        }
        if (out == null || out.isEmpty()) {
            return;
        }
        // The count grows only when the next empty stage is applied; applying an earlier stage
        // again leaves it unchanged.
        if (enteredCount <= position) {
            enteredCount++;
        }
        CalibrationFragment fragment = (CalibrationFragment) view;
        if (position >= 0 && position < fragment.stageViews.size()) {
            ((TextView) fragment.stageViews.get(position).findViewById(R.id.text_code_value)).setText(out);
        }
        selectedStep = -1;
        ((CalibrationFragment) view).highlightStage(-1, false);

        if (position < enteredCount) {
            // Unlocks the row after the one just applied so stages are filled in order.
            if (position < stepCount) {
                ((CalibrationFragment) view).setStageEditable(position + 1, true);
            }
        }
        ((CalibrationFragment) view).saveButton.setEnabled(enteredCount>0);
    }
}
