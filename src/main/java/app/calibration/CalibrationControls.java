/*
 * Actions the side panel fragment forwards to its presenter, plus detach, which the fragment calls
 * when it is destroyed.
 */
package app.calibration;

import app.base.LifecycleCallback;

public interface CalibrationControls extends LifecycleCallback {
    void detach();

    void selectMode(int index);

    void resetValues();

    void startCalibration();

    void selectStep(int which);

    void undoReset();
}
