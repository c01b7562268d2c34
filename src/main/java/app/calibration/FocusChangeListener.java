/*
 * Selects the stage whose index is in the view's tag on every focus change, whether focus is
 * gained or lost.
 */
package app.calibration;

import android.view.View;

public class FocusChangeListener implements View.OnFocusChangeListener {

    public final CalibrationFragment fragment;

    public FocusChangeListener(CalibrationFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean b) {

        fragment.presenter.selectStage((int)view.getTag());
    }
}
