/*
 * Removes a calibration stage through the presenter. It uses the clicked delete button's tag as
 * the stage index.
 */
package app.calibration;

import android.view.View;

public class DeleteClickListener implements View.OnClickListener {

    public final CalibrationFragment fragment;

    public DeleteClickListener(CalibrationFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        fragment.presenter.removeStage((int)view.getTag());
    }
}
