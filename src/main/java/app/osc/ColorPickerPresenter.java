/*
 * Fills the channel color picker and writes the chosen color back into the channel's settings. The
 * constructor links itself into the fragment. onReady then builds one item per localized color
 * name, tags each with its color int, wires it to a ColorItemClickListener and highlights the
 * current color. selectColor stores a new color through h0 and highlights it. A channelIndex of 0
 * uses mainDataSet and any other value uses altDataSet.
 */
package app.osc;

import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import app.device.ColorHelper;
import app.device.ContextHelper;
import common.factory.DividerFactory;
import ru.rl.rl4.R;

public class ColorPickerPresenter implements ColorPicker {

    public ColorSelectionView fragment;
    public int channelIndex = 0;
    public ChannelSettings channelData;

    /**
     * The fragment must be a ChannelColorFragment because it is cast here and in every method.
     * Setting its presenter field here is what lets onViewCreated call onReady.
     */
    public ColorPickerPresenter(ColorSelectionView fragment, int channelIndex, ChannelSettings channelData) {
        this.fragment = fragment;
        ((ChannelColorFragment)fragment).presenter = this;
        this.channelIndex = channelIndex;
        this.channelData = channelData;
    }

    @Override
    public void onReady() {
        LinkedHashMap<Integer, String> colorNames = ColorHelper.getInstance().getLocalizedColorNames();
        ChannelColorFragment colorFragment = (ChannelColorFragment) fragment;
        // Clearing first makes a repeated onReady rebuild the list rather than append to it.
        colorFragment.colorViews.clear();
        colorFragment.colorContainer.removeAllViews();
        // One item plus a divider per color
        for (Map.Entry<Integer, String> entry : colorNames.entrySet()) {
            LinearLayout item = (LinearLayout) colorFragment.getLayoutInflater()
                    .inflate(R.layout.layout_color_item, colorFragment.colorContainer, false);
            ((TextView) item.findViewById(R.id.text_color)).setText(entry.getValue());
            // This Integer key is the tag that highlightColor compares against.
            item.setTag(entry.getKey());
            GradientDrawable background = (GradientDrawable) item.findViewById(R.id.view_color_circle).getBackground();
            if (background != null) {
                // mutate: the drawables of one resource share their state, so each swatch needs its own.
                ((GradientDrawable) background.mutate()).setColor(entry.getKey());
            }
            int colorValue = entry.getKey();
            item.setOnClickListener(new ColorItemClickListener(colorFragment, colorValue));
            colorFragment.colorContainer.addView(item);
            // Dividers go into the container but not into colorViews, so colorViews follows color
            // order rather than child positions.
            colorFragment.colorContainer.addView(DividerFactory.createDivider(colorFragment.getActivity()));
            colorFragment.colorViews.add(item);
        }

        int highlightedColor;
        String title;
        if (channelIndex == 0) {
            highlightedColor = channelData.mainDataSet.D();
            title = ContextHelper.getInstance().getString(R.string.LEFT_MEASUREMENT_OSC_CHANNEL_ONE);
        } else {
            highlightedColor = channelData.altDataSet.D();
            title = ContextHelper.getInstance().getString(R.string.LEFT_MEASUREMENT_OSC_CHANNEL_TWO);
        }

        ((ChannelColorFragment) fragment).highlightColor(highlightedColor);
        ((ChannelColorFragment) fragment).colorTitle.setText(title);
    }

    @Override
    public void selectColor(int color) {
        if (channelIndex == 0) {
            channelData.mainDataSet.h0(color);
        } else {
            channelData.altDataSet.h0(color);
        }

        ((ChannelColorFragment) fragment).highlightColor(color);
    }
}
