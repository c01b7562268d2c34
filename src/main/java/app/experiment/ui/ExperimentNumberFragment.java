/*
 * Shows experiments as checkable rows, each tagged with its UUID, and sends row taps to the
 * presenter. onViewCreated finds the container, wires the back button and calls presenter.onReady,
 * which asks for the first showItems, so the presenter must be set before the view is created.
 * Later data changes update row selection through itemViews, and onDestroy unregisters the
 * presenter from the manager.
 */
package app.experiment.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;
import app.loop.BackPressListener;
import common.factory.DividerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

public class ExperimentNumberFragment extends BaseFragment implements ExperimentTag {

    public static final int DEFAULT_SELECTION = 0;

    public BackPressListener backHandler;

    public LinearLayout listContainer;

    /**
     * Set by ExperimentNumberPresenterImpl's constructor; gets onReady, row selections and
     * unregister.
     */
    public ExperimentsView presenter;

    /**
     * Rows without dividers, in list order; the presenter scans them by tag to change selection
     * without rebuilding.
     */
    public final List<StyleableLayout> itemViews = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate (R.layout.fragment_experiment_number_fragment, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        listContainer = view.findViewById(R.id.layout_container);

        view.findViewById( R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no handler assigned, the tap does nothing.
                BackPressListener handler = backHandler;
                if (handler != null) {
                    handler.onBackPressed();
                }
            }
        });

        presenter.onReady();
    }

    /**
     * Rebuilds every row from scratch and returns untouched when getActivity() is null. An empty
     * list leaves the container empty.
     */
    public void showItems(List<Experiment> experimentList) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        listContainer.removeAllViews();
        itemViews.clear();

        for (final Experiment experiment : experimentList) {
            // Inflated against the container for its layout params but not attached; addView below
            // attaches it.
            final StyleableLayout rowLayout = (StyleableLayout) getLayoutInflater().inflate(R.layout.layout_list_item_with_check, listContainer, false);

            final UUID uuid = experiment.uuid;
            rowLayout.setSelected(experiment.active);
            // The tag is the UUID that onDataChanged matches rows against.
            rowLayout.setTag(uuid);

            TextView titleText = rowLayout.findViewById(R.id.text_title);
            titleText.setText(experiment.title);

            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onExperimentSelected(uuid);
                }
            });

            // A divider follows every row, including the last, so three experiments give six
            // children in the container.
            itemViews.add(rowLayout);
            listContainer.addView(rowLayout);
            // divider after each row
            listContainer.addView(DividerFactory.createDivider(activity));
        }
    }

    @Override
    public void onDestroy() {
        // Removes the presenter from the manager's listeners so later manager changes no longer
        // reach this fragment.
        presenter.unregister();
        super.onDestroy();
    }
}
