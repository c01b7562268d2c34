/*
 * Shows a channel's selectable units as a checkable list and forwards taps to the listener by
 * position. Once the view exists it calls the listener's onReady to fill the list. showItems
 * rebuilds the rows from scratch, and highlightItem marks one row selected.
 */
package app.experiment.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.loop.BackPressListener;
import common.factory.DividerFactory;
import app.theme.TextFormatter;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class SiFragment extends BaseFragment implements SiView {

  public LinearLayout siLayout;

  /**
   * Holds only the item rows, in list order and without dividers, so list indexes match unit
   * positions.
   */
  public List<StyleableLayout> itemViews = new ArrayList<>();

  public UnitSelectionListener listener;

  public static final int NO_POSITION;

  static {
    NO_POSITION = 0;
  }

  public BackPressListener host;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_experiment_si_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    view.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (host != null) host.onBackPressed();
      }
    });
    siLayout = view.findViewById(R.id.layout_si);
    // Called only after siLayout is bound, because onReady leads to showItems; listener must
    // already be set, which the presenter constructor does.
    listener.onReady();
  }

  /**
   * Selects the row at index and clears all others; an out-of-range index leaves every row
   * unselected.
   */
  public void highlightItem(int index) {
    for (int i = 0, itemViewsSize = itemViews.size(); i < itemViewsSize; i++) {
      StyleableLayout view = itemViews.get(i);
      view.setSelected(i == index);
    }
  }

  public void showItems(List<String> itemList) {
    FragmentActivity activity = getActivity();
    // Without an activity there is nothing to build dividers with, so the call does nothing.
    if (activity == null) return;
    // Old rows are dropped first so that repeated calls do not stack entries.
    siLayout.removeAllViews();
    itemViews.clear();
    for (int i = 0, count = itemList.size(); i < count; i++) {
      StyleableLayout layout = (StyleableLayout) getLayoutInflater().inflate(R.layout.layout_list_item_with_check, siLayout, false);
      ((TextView) layout.findViewById(R.id.text_title)).setText(TextFormatter.format(itemList.get(i)));
      int finalI = i;
      layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onUnitSelected(finalI);
        }
      });
      // The first and last flags let rows style their ends, and a single item gets both.
      if (i == 0) layout.setFirst(true);
      if (i == count - 1) layout.setLast(true);
      itemViews.add(layout);
      siLayout.addView(layout);
      // Dividers go only between rows, so three items get two.
      if (i < count - 1) {
        siLayout.addView(DividerFactory.createDivider(activity));
      }
    }
  }

}
