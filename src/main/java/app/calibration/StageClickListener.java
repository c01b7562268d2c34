/*
 * Selects a calibration stage through the presenter when its view is tapped, using the view's tag
 * as index.
 */
package app.calibration;

import android.view.View;

public class StageClickListener implements View.OnClickListener {

    public final CalibrationFragment fragment;

    public StageClickListener(CalibrationFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        fragment.presenter.selectStage((int)view.getTag());
    }
}
