/*
 * Click handler for one color item that keeps the item's color and passes it to the fragment's
 * presenter through selectColor.
 */
package app.osc;

import android.view.View;

public class ColorItemClickListener implements View.OnClickListener {

    public final ChannelColorFragment fragment;
    public final int colorValue;

    public ColorItemClickListener(ChannelColorFragment fragment, int colorValue) {
        this.fragment = fragment;
        this.colorValue = colorValue;
    }

    @Override
    public void onClick(View view) {
        fragment.presenter.selectColor(colorValue);
    }

}
