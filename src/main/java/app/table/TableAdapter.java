/*
 * Feeds the rows of the selected experiment to a RecyclerView. Each row is a narrow time cell
 * followed by one cell per column. The time comes from the experiment by position, and the values
 * are looked up by that time. The column count is set by TablePresenter and read both when holders
 * are created and when they are bound.
 */
package app.table;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.experiment.ui.Experiment;
import ru.rl.rl4.R;

public class TableAdapter extends RecyclerView.Adapter {
    public TableHost host;
    public Experiment selected;
    public int columnCount = 0;

    public static class TableRowHolder extends RecyclerView.ViewHolder {
        public List<TextView> cells;
        public TableRowHolder(View itemView, List<TextView> cells) {
            super(itemView);
            this.cells = cells;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        TableRowHolder rowHolder = (TableRowHolder) holder;
        String time = selected.getName(position);
        String[] rowValues = selected.getValues(time);
        List<TextView> cells = rowHolder.cells;
        cells.get(0).setText(time);
        for (int col = 0; col < columnCount; col++) {
            // Missing values become empty cells: with columnCount 3 and only two values, the third
            // value cell is blanked.
            String value = (rowValues.length > col) ? rowValues[col] : "";
            // A holder built when columnCount was smaller has fewer cells, so the extra columns
            // are skipped rather than indexed past the list.
            if (col + 1 < cells.size()) {
                cells.get(col + 1).setText(value);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.layout_table_row, parent, false);
    
        List<TextView> cells = new ArrayList<>();
        // host must already be the TableFragment when the first holder is created, since every
        // cell is built with its createCell.
        TextView timeCell = ((TableFragment) host).createCell(row, "", false, true);
        cells.add(timeCell);
        row.addView(timeCell);
    
        for (int i = 0; i < columnCount; i++) {
            TextView cell = ((TableFragment) host).createCell(row, "", false, false);
            cells.add(cell);
            row.addView(cell);
        }
        
        return new TableRowHolder(row, cells);
    }

    public void clearSelection(Experiment experiment) {
        this.selected = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null selection, as set by clearSelection, shows an empty table.
        if (selected == null) {
            return 0;
        }
        return selected.size();
    }
}
