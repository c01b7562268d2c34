/*
 * Binds one color row to its color value and passes that value to the presenter's setPosition when
 * the row is tapped.
 */
package app.desktop.sensor;

import android.view.View;

public class ColorItemClickListener implements View.OnClickListener {

    public final ColorFragment fragment;
    public final int colorId;

    public ColorItemClickListener(ColorFragment fragment, int colorId) {
        this.fragment = fragment;
        this.colorId = colorId;
    }

    @Override
    public void onClick(View view) {
        fragment.presenter.setPosition(colorId);
    }
}
