/*
 * Main-thread step after a reset or idle wait: opens the undo row if the reset-to-value flag is
 * set, then rebuilds the calibration stage rows.
 */
package app.calibration;

public class RefreshRunnable implements Runnable {
    public final CalibrationControlPresenter presenter;

    public RefreshRunnable(CalibrationControlPresenter p) {
        presenter = p;
    }

    @Override
    public void run() {
        if (presenter.calibration.getResetToValue()) {
            ((CalibrationControlFragment) presenter.view).showUndoReset();
        }
        presenter.presenter.showLoading();
    }
}
