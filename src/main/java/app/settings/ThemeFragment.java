/*
 * Shows the theme choice, which has a single dark-theme row. A tap sends Theme.DARK to the
 * ThemePresenter, which stores it and calls updateThemeSelection to highlight the matching row. If
 * a presenter is set, onViewCreated calls presenter.onReady so the stored theme is highlighted
 * when the view appears.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.device.Theme;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class ThemeFragment extends BaseFragment implements ThemeView {

    public static final int INITIAL_INDEX = 0;

    public ThemePresenter presenter;
    public Host activity;

    public List<View> themeViews = new ArrayList<>();

    public final void updateToolbar() {
        if (null != activity) {
            ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_SETTINGS_THEME);
            ((MainActivity) activity).setBackButtonVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_theme, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        int[] ids = new int[]{R.id.layout_theme_dark};
        // Runs exactly once: the bound of 1 matches the single id, and the row is given
        // Theme.DARK.
        for (int i = 0; i < 1; i++) {
            final Theme theme = Theme.DARK;
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.selectTheme(theme);
                }
            };
            ViewGroup layout = view.findViewById(ids[i]);
            layout.setOnClickListener(listener);
            // updateThemeSelection compares against this tag.
            layout.setTag(theme);
            themeViews.add(layout);
        }

        if (null != presenter) {
            presenter.onReady();
        }
    }

    //region View methods
    public void updateThemeSelection(Theme theme) {
        for (int i = 0, size = themeViews.size(); i < size; i++) {
            View item = themeViews.get(i);
            // A row is selected only when its tag equals theme, so any other theme clears the dark
            // row.
            item.setSelected(item.getTag().equals(theme));
        }
    }
    //endregion
}
