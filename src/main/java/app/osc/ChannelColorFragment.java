/*
 * Shows a list of color swatches for one channel and marks the current color as selected. The
 * ColorPicker presenter fills colorContainer and colorViews when onViewCreated calls its onReady.
 * It calls highlightColor again whenever a color is picked, and the back button forwards to
 * navigator.
 */
package app.osc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.loop.BackPressListener;
import ru.rl.rl4.R;

public class ChannelColorFragment extends BaseFragment implements ColorSelectionView {

    public static final int NO_SELECTION = 0;

    /**
     * May be left null, in which case the back button does nothing.
     */
    public BackPressListener navigator;
    public ColorPicker presenter;
    public LinearLayout colorContainer;
    public TextView colorTitle;
    public List<View> colorViews = new ArrayList<View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_osc_channel_color, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BackPressListener backListener = ChannelColorFragment.this.navigator;
                        if (backListener != null) {
                            backListener.onBackPressed();
                        }
                    }
                }
        );

        colorContainer = view.findViewById(R.id.layout_container);
        colorTitle = view.findViewById(R.id.text_color_title);

        // presenter must already be assigned, which ColorPickerPresenter's constructor does.
        // colorContainer and colorTitle must be looked up first, because onReady writes into both.
        presenter.onReady();
    }

    /**
     * Selects each view whose Integer tag equals colorInt and deselects the rest, so a color with
     * no matching tag leaves all views unselected. Every view in colorViews needs a tag, since
     * getTag().equals throws NullPointerException on a null tag.
     */
    public void highlightColor(int colorInt) {
        int colorItemsSize = colorViews.size();
        for (int i = 0; i < colorItemsSize; i++) {
            View color = colorViews.get(i);
            color.setSelected(color.getTag().equals(colorInt));
        }
    }
}
