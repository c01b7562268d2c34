/*
 * Drives the measurement table from two sources. The device or sensor list defines the header
 * captions and the column count. ExperimentManager's active and locked flags decide which
 * experiment the adapter shows. Device entry events rebuild the header and the column count.
 * Experiment events and explicit selection run refreshSelection, which, in the new experiment
 * mode, finds the active locked experiment, falls back to the first active one, updates the
 * adapter and redraws the selector strip. onReady registers with both managers and needs the
 * adapter attached first; detach removes both registrations.
 */
package app.table;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.device.ContextHelper;
import app.device.LibHelper;
import app.device.PreferencesHelper;
import app.experiment.ui.Experiment;
import app.experiment.ui.ExperimentManager;
import app.sync.DeviceEntry;
import app.sync.DeviceManager;

import app.core.Channel;

import app.theme.TextFormatter;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.RlApp;

public class TablePresenter implements TableView {

    public TableHost host;

    public TableAdapter adapter;

    public TablePresenter(TableHost host) {
        this.host = host;
        ((TableFragment)host).presenter = this;
    }

    @Override
    public void onReady() {
        DeviceManager.getInstance().addListener(this);
        ExperimentManager.getInstance().addListener(this);
        List<Experiment> experiments = ExperimentManager.getInstance().experiments;
        PreferencesHelper.ExperimentMode graphMode = PreferencesHelper.getInstance().getGraphMode();
        // Outside the new experiment mode, the selector strip and its separator stay hidden.
        if (graphMode == PreferencesHelper.ExperimentMode.NEW) {
            ((TableFragment)host).showExperiments(experiments);
        }
        else {
            ((TableFragment)host).experimentWrapper.setVisibility(View.GONE);
            ((TableFragment)host).separator.setVisibility(View.GONE);
        }
        buildHeader();
        updateColumnCount();
        // With no experiment yet the table starts empty.
        selectExperiment(experiments.isEmpty() ? null : experiments.get(0));
    }

    private void refreshSelection() {
        PreferencesHelper.ExperimentMode graphMode = PreferencesHelper.getInstance().getGraphMode();
        // In other modes refreshSelection changes only visibility, so a selection made by
        // selectExperiment stands.
        if (graphMode != PreferencesHelper.ExperimentMode.NEW) {
            ((TableFragment)host).experimentWrapper.setVisibility(View.GONE);
            ((TableFragment)host).separator.setVisibility(View.GONE);
            return;
        }
        List<Experiment> experiments = ExperimentManager.getInstance().experiments;
        boolean hasSelected = false;
        Experiment selection = null;
        for (Experiment experiment : experiments) {
            // An experiment counts as the table's selection only while it is both active and
            // locked; the first such match wins.
            if (experiment.active && experiment.locked) {
                hasSelected = true;
                selection = experiment;
                break;
            }
        }
        // nothing selected yet: fall back to the first active experiment
        if (!hasSelected) {
            for (Experiment experiment : experiments) {
                if (experiment.active) {
                    // The fallback also marks that experiment locked so the selector strip
                    // highlights it.
                    experiment.locked = true;
                    selection = experiment;
                    break;
                }
            }
        }
        // A null selection empties the table. Otherwise the adapter is reset and scrolled to its
        // last row only when the selection actually changes, so repeated change events do not jump
        // the list back.
        if (selection == null) {
            adapter.clearSelection(null);
        } else if (adapter.selected == null || !adapter.selected.equals(selection)) {
            adapter.selected = selection;
            adapter.notifyDataSetChanged();
            TableFragment fragment = ((TableFragment)host);
            if (fragment.adapter != null) {
                fragment.tableView.scrollToPosition(fragment.adapter.getItemCount() - 1);
            }
        }
        ((TableFragment)host).showExperiments(experiments);
    }
    
    private void buildHeader() {
        app.device.manager.DeviceManager manager = LibHelper.getManager();
        List<String> captions = new ArrayList<>();
        List<Channel> channels = new ArrayList<>();
        // Version 4 takes its columns straight from the device list. Otherwise each shown entry is
        // resolved to a sensor by its device id, and an unresolved entry stays as a null channel.
        if(RlApp.getVersion() == 4) {
            channels = LibHelper.getManager().getDevices();
        }
        else {
            List<DeviceEntry> entries = DeviceManager.getInstance().getShownEntries();
            for(DeviceEntry entry : entries) {
                channels.add(manager.findSensorByUuid(entry.deviceId));
            }
        }
        for (Channel channel : channels) {
            String caption = "";
            // A null channel still gets an empty header cell, so the header keeps one cell per
            // column.
            if (channel == null) {
                caption = "";
            }
            else {
                if (channel.getSiUnitName() == null || channel.getSiUnitName().isEmpty()) {
                    caption = channel.getCaption();
                }
                else {
                    // A channel with a unit gets its caption, a comma and the formatted unit;
                    // without one it gets just the caption.
                    caption = channel.getCaption() + ", " + TextFormatter.formatUnit(channel.getSiUnitName());
                }
            }
            captions.add(caption);
        }
        TableFragment fragment = (TableFragment) host;
        fragment.headerRow.removeAllViews();
        // The header starts with a narrow time cell, matching the first cell of every row that
        // TableAdapter builds.
        fragment.headerRow.addView(fragment.createCell(fragment.headerRow, ContextHelper.getInstance().getString(R.string.RIGHT_MEASUREMENT_TABLE_TIME), true, true));
        for (String caption : captions) {
            fragment.headerRow.addView(fragment.createCell(fragment.headerRow, caption, true, false));
        }
    }

    private void updateColumnCount() {
        int count = 0;
        // The counts come from the same lists buildHeader uses, so the header and newly built rows
        // have the same number of cells.
        if(RlApp.getVersion() == 4) {
            count = LibHelper.getManager().getDevices().size();
            adapter.columnCount = count;
        }
        else {
            count = DeviceManager.getInstance().getShownEntries().size();
            adapter.columnCount = count;
        }
    }
    
    @Override
    public void onDataChanged() {
        refreshSelection();
    }

    @Override
    public void onEntryAdded(DeviceEntry deviceEntry) {
        buildHeader();
        updateColumnCount();
    }

    @Override
    public void onEntryUpdated(DeviceEntry deviceEntry) {
        buildHeader();
        updateColumnCount();
    }

    @Override
    public void onEntryRemoved(DeviceEntry deviceEntry) {
        buildHeader();
        updateColumnCount();
    }

    @Override
    public void onEntryHidden(DeviceEntry deviceEntry) {

    }

    @Override
    public void onExperimentAdded(Experiment experiment) {
        refreshSelection();
    }

    @Override
    public void onReset() {
        refreshSelection();
    }

    @Override
    public void attachAdapter(TableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void selectExperiment(Experiment experiment) {
        List<Experiment> experiments = ExperimentManager.getInstance().experiments;
        for (Experiment other : experiments) {
            // The given experiment becomes locked and all others are unlocked; with null, none
            // stay locked.
            other.locked = other.equals(experiment);
        }
        adapter.selected = experiment;
        adapter.notifyDataSetChanged();
        TableFragment fragment = ((TableFragment)host);
        if (fragment.adapter != null) {
            fragment.tableView.scrollToPosition(fragment.adapter.getItemCount() - 1);
        }
        // In the new mode, refreshSelection then checks the choice. If the given experiment is
        // inactive or null, the first active experiment is locked and shown instead, and the
        // selector strip is redrawn.
        refreshSelection();
    }

    @Override
    public void detach() {
        // Undoes both registrations made in onReady.
        DeviceManager.getInstance().removeListener(this);
        ExperimentManager.getInstance().removeListener(this);
    }
}
