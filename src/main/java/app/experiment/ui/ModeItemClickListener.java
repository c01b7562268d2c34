/*
 * Click handler for one mode row: it keeps the row's position and, on click, passes it to whatever
 * presenter the fragment holds at that moment.
 */
package app.experiment.ui;

import android.view.View;

public class ModeItemClickListener implements View.OnClickListener {
    public final ExperimentModeFragment fragment;
    public final int position;

    public ModeItemClickListener(ExperimentModeFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        fragment.presenter.onModeSelected(position);
    }
}
