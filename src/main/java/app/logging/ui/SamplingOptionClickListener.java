/*
 * Forwards a click on a sampling option to the fragment's listener. It passes the index fixed at
 * construction, which matches the option's place in the device's period list.
 */
package app.logging.ui;

import android.view.View;

public class SamplingOptionClickListener implements View.OnClickListener {

    public final SamplingFragment fragment;

    public final int position;

    public SamplingOptionClickListener(SamplingFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        fragment.listener.onSamplingRateSelected(position);
    }
}
