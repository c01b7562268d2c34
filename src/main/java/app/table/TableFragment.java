/*
 * Hosts the measurement table: a header row, a RecyclerView of data rows and, in the new
 * experiment mode, a strip of experiment numbers for choosing which experiment the table shows.
 * onViewCreated creates the TableAdapter and links it to both this fragment and the presenter.
 * Only then does it call the presenter's onReady, which builds the header, sets the column count
 * and makes the first selection. Header and row cells both come from createCell, so their widths
 * line up column by column. The presenter is set from outside before the view is created and
 * detached in onDestroy.
 */
package app.table;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.device.ContextHelper;
import app.experiment.ui.Experiment;
import app.loop.Host;

import common.factory.DividerFactory;

import java.util.List;
import java.util.Objects;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;

public class TableFragment extends BaseFragment implements  TableHost {

    public Host activity;
    
    public TableView presenter;

    public LinearLayout experimentWrapper;
    public RecyclerView tableView;
    public TableAdapter adapter;
    public LinearLayout headerRow;

    public LinearLayout experimentSelector;

    public View separator;
    
    public static final int DEFAULT_FLAG = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_table, container, false);
    }
    
    public TextView createCell(ViewGroup root, String text, boolean header, boolean narrow) {
        int cellLayout = header ? R.layout.view_table_header_cell : R.layout.view_table_cell;
        TextView cell = (TextView) getLayoutInflater().inflate(cellLayout, root, false);
        ContextHelper helper = ContextHelper.getInstance();
        int width = (int) (narrow
                ? helper.application.getResources().getDimension(R.dimen.table_col_width_small)
                : helper.application.getResources().getDimension(R.dimen.table_col_width));
        // Setting both minimum and maximum to the same dimension fixes the column width, which
        // keeps header cells and row cells aligned whatever their text length.
        cell.setMaxWidth(width);
        cell.setMinWidth(width);
        cell.setText(text);
        return cell;
    }
    
    public void showExperiments(List<Experiment> experiments) {
        experimentWrapper.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);
        experimentSelector.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (Experiment experiment : experiments) {
            // Only active experiments get a button; its selected state shows whether it is the
            // locked one the table displays.
            if (!experiment.active) {
                continue;
            }
            StyleableLayout experimentLayout = (StyleableLayout)inflater.inflate(R.layout.layout_table_experiment_number, experimentSelector, false);
            experimentLayout.setSelected(experiment.locked);
            TextView numberTextView = experimentLayout.findViewById(R.id.text_title);
            numberTextView.setText(experiment.number);
            experimentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.selectExperiment(experiment);
                }
            });
            experimentSelector.addView(experimentLayout);
            experimentSelector.addView(DividerFactory.createVerticalDivider(getContext()));
        }
        // A leading divider is added once there are any items, so two active experiments give
        // divider, item, divider, item, divider.
        if (experimentSelector.getChildCount() > 0 ) {
            experimentSelector.addView(DividerFactory.createVerticalDivider(getContext()), 0);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity != null) {
            ((MainActivity)activity).contentTitle.setText(R.string.TOP_RIGHT_MEASUREMENT_TABLE_TITLE);
        }
    }
    
    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Clearing host leaves the adapter with no reference to this fragment once it is
            // destroyed.
            adapter.host = null;
        }
        super.onDestroy();
        if (presenter != null) {
            presenter.detach();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        experimentWrapper = view.findViewById(R.id.layout_experiment_selector_wrapper);
        separator = view.findViewById(R.id.view_experiment_selector_separator);
        experimentSelector = view.findViewById(R.id.layout_experiment_selector);
        headerRow = view.findViewById(R.id.layout_table_header);
        tableView = view.findViewById(R.id.recycler_table);
    
        Context context = getContext();
        // Without a context, the table, adapter and presenter are not set up at all, and onReady
        // is not called.
        if (context == null) {
            return;
        }
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        tableView.setLayoutManager(layoutManager);
    
        DividerItemDecoration divider = new DividerItemDecoration(tableView.getContext(), layoutManager.getOrientation());
        Drawable boxed_drawable = getResources().getDrawable( R.drawable.selector_separator, context.getTheme());
        // Fails with a NullPointerException if the separator drawable cannot be loaded.
        Objects.requireNonNull(boxed_drawable);
        divider.setDrawable(boxed_drawable);
        tableView.addItemDecoration(divider);

        adapter = new TableAdapter();
        // host is set before setAdapter so that the adapter's onCreateViewHolder can already cast
        // it and build cells.
        adapter.host = this;
        tableView.setAdapter(adapter);
        // The adapter must be attached before onReady, since onReady sets its column count and its
        // selection.
        presenter.attachAdapter(adapter);
        presenter.onReady();
    }

}
