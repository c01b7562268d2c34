/*
 * Click handler for one mode row. It reads fragment.listener only at click time and passes it the
 * row's fixed index.
 */
package app.calibration;

import android.view.View;

public class ModeClickListener implements View.OnClickListener {
    public final int index;
    public final CalibrationControlFragment fragment;

    public ModeClickListener(CalibrationControlFragment f, int position) {
        fragment = f;
        index = position;
    }

    @Override
    public void onClick(View v) {
        fragment.listener.selectMode(index);
    }
}
