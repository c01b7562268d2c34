/*
 * Click handler that forwards any click to the refresh action of the owning list fragment's
 * presenter, which is read at click time.
 */
package app.desktop.sensor;

import android.view.View;

public class ActionClickListener implements View.OnClickListener
{
    public final DeviceListFragment fragment;

    public ActionClickListener(final DeviceListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        fragment.presenter.onRefreshClick();
    }
}
