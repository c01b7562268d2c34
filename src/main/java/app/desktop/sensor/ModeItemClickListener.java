/*
 * Click handler for one mode row: passes the row index fixed at construction to onModeSelected of
 * the fragment's presenter, which is read at click time.
 */
package app.desktop.sensor;

import android.view.View;

public class ModeItemClickListener implements View.OnClickListener
{
    public final SensorModeFragment fragment;
    public final int index;

    public ModeItemClickListener(final SensorModeFragment fragment, final int index)
    {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(View v)
    {
        fragment.presenter.onModeSelected(index);
    }
}
