/*
 * Timer task that CalibrationPresenter2 runs every 500 ms off the main thread. Each tick snaps the
 * elapsed time to the sampling step and feeds the channel an empty measurement window to get the
 * current reading text. It also builds a preview of the calibrated value from calibrationParams,
 * then posts both, with the unit, to the main thread for the old and new value texts. Exceptions
 * are caught and printed because an exception escaping a TimerTask ends its Timer's thread and
 * every later tick.
 */
package app.calibration;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.TimerTask;

import app.core.Channel;
import app.core.Measurement;
import app.theme.TextFormatter;
import app.util.NumberUtil;

public class DisplayTimerTask extends TimerTask {
    public final CalibrationPresenter2 presenter;

    public DisplayTimerTask(CalibrationPresenter2 p) {
        presenter = p;
    }

    @Override
    public void run() {
        try {
            long timeNow = new Date().getTime();
            double seconds = (timeNow - presenter.startTime) / 1000.0;

            // step rounding
            presenter.elapsed = (int) (seconds / presenter.timeStep) * presenter.timeStep;
            presenter.elapsed = NumberUtil.roundDecimals(presenter.elapsed, 2, false);

            // Elapsed time is still updated while the device is inactive, but no reading is taken
            // or shown.
            if (!presenter.calibration.device.active) {
                return;
            }

            double elapsed = presenter.elapsed;
            double timeStep = presenter.timeStep;
            // The window covers the last step, from elapsed-timeStep to elapsed, and carries no
            // samples.
            Measurement measurement = new Measurement(new double[0], elapsed-timeStep, elapsed, timeStep, false);
            final String text = presenter.calibration.updateSamples(measurement);
            final String value = computeValue();
            final String unit = TextFormatter.formatUnit(presenter.calibration.getSiUnitName());

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((CalibrationFragment) presenter.view).oldValueText.setText(text + " " + unit);
                    if (value == null || value.isEmpty()) {
                        ((CalibrationFragment) presenter.view).newValueText.setText("");
                    } else {
                        ((CalibrationFragment) presenter.view).newValueText.setText(value + " " + unit);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a formatted value only when params has the 8 elements computeStats fills and the
     * derived value is finite; otherwise it returns an empty string and the new-value text is
     * blanked.
     */
    private String computeValue() {
        String value = "";
        Channel calibration = presenter.calibration;
        double[] params = calibration.calibrationParams;
        if (params != null) {
            // have enough data?
            try {
                if (params.length == 8) {
                    double newFactor = calibration.computeDerived(calibration.lastRawValue, params);
                    if (NumberUtil.isFinite(newFactor)) {
                        value = calibration.formatValue(newFactor);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return value;
    }
}
