/*
 * Hosts the mode picker screen. It has a back button that calls backHandler and a container whose
 * rows the presenter builds, filling modeContainer and modeViews when onViewCreated calls onReady.
 * The presenter and backHandler fields are assigned from outside and must be set before the view
 * is created and before the back button is tapped.
 */
package app.experiment.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseFragment;
import app.loop.BackPressListener;

import java.util.ArrayList;
import java.util.List;

import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class ExperimentModeFragment extends BaseFragment implements ExperimentModeView {

    public static final int DEFAULT_SELECTION = 0;

    public ExperimentModePresenter presenter;

    public BackPressListener backHandler;

    public LinearLayout modeContainer;

    /**
     * Rows in display order, filled and cleared by the presenter, so list index i is the row for
     * mode i.
     */
    public List<StyleableLayout> modeViews = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate (R.layout.fragment_experiment_mode_fragment, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById( R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backHandler.onBackPressed();
            }
        });

        modeContainer = view.findViewById( R.id.layout_mode);

        presenter.onReady();
    }

    /**
     * Selects the row at index and deselects every other one; an out-of-range index such as -1
     * deselects all rows.
     */
    public void highlightSelected (int index) {
        for (int i = 0; i < modeViews.size(); i++) {
            StyleableLayout modeView = modeViews.get(i);
            modeView.setSelected(i == index);
        }
    }
}
