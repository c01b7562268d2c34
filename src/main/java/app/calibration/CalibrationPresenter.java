/*
 * The contract that the calibration screen's listeners and fragment call: stage selection, editing
 * and removal by index, restart, reset, save, and sensor status.
 */
package app.calibration;

import app.base.LifecycleCallback;

public interface CalibrationPresenter extends LifecycleCallback {

    void showReadyState();

    void showLoading();

    void showSuccess();

    void restartCalibration();

    void resetCalibration();

    void saveCalibration();

    void selectStage(int index);

    void onStageSelected(int index);

    void requestSensorRead();

    String getSensorStatus();

    void removeStage(int index);

    void applyStageValue(int index, String value);
}
