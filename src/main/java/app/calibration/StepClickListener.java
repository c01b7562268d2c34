/*
 * Click handler for one stage-count row. It passes the zero-based index to listener.selectStep,
 * which turns it into a stage count.
 */
package app.calibration;

import android.view.View;

public class StepClickListener implements View.OnClickListener {
    public final CalibrationControlFragment fragment;
    public final int index;

    public StepClickListener(CalibrationControlFragment f, int position) {
        fragment = f;
        index = position;
    }

    @Override
    public void onClick(View v) {
        fragment.listener.selectStep(index);
    }
}
