/*
 * Passes a tap on one sampling-frequency row to the presenter's selectFrequency, using the row
 * index fixed at construction; the presenter is read at tap time.
 */
package app.desktop.sensor;

import android.view.View;

public class FrequencyClickListener implements View.OnClickListener
{
    public final SamplingFrequencyFragment view;
    public final int index;

    public FrequencyClickListener(SamplingFrequencyFragment view, int index)
    {
        this.view = view;
        this.index = index;
    }

    @Override
    public void onClick(View v)
    {
        SamplingFrequencyPresenter presenter = view.presenter;
        presenter.selectFrequency(index);
    }
}
