/*
 * Shows the sensor list in a RecyclerView and passes the scan button and item clicks to a
 * presenter, which drives the list back through the public methods. onViewCreated reads the
 * starting mode from the arguments, builds the adapter and tells the presenter it is ready. Later
 * mode switches go through setMode, which changes the adapter's mode, updates the empty view and
 * sets the host's title. Item flags live in the adapter's allItems and visibleItems lists, and the
 * methods here search those lists by uuid before notifying the adapter. refreshSensors is called
 * on the presenter only once no item animation is running.
 */
package app.sensor.list;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.base.BaseFragment;
import app.loop.Host;

import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import ru.rl.rl4android.main.MainActivity;

public class SensorListFragment extends BaseFragment implements SensorListTag {
    /**
     * Cast to MainActivity on every title update, so it must be a MainActivity before updateTitle
     * or onResume runs.
     */
    public Host host;
    /**
     * Must be assigned before onViewCreated, which passes it to the new adapter and calls onReady
     * on it.
     */
    public SensorListPresenter presenter;
    /**
     * Handed to the item animator while animations run; when they finish it re-enters
     * refreshAfterAnimation, which checks again before refreshing.
     */
    public final RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorListener;
    public SensorListAdapter adapter;
    public LinearLayout emptyView;
    public RecyclerView recyclerView;
    /**
     * Posted by setMode, so the refresh check runs only after the current message has been
     * handled.
     */
    public final Runnable refreshRunnable;

    public SensorListFragment() {
        this.itemAnimatorListener = (() -> {
            SensorListFragment.this.refreshAfterAnimation();
        });

        this.refreshRunnable = (() -> {
            SensorListFragment.this.refreshAfterAnimation();
        });
    }


    // Refreshes the sensors once the running item animations are finished
    public void refreshAfterAnimation() {
        // While animations run, the presenter is not asked to refresh; the listener is queued and
        // brings control back here, so refreshSensors runs once the animator is idle.
        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        boolean isAnimated = itemAnimator != null && itemAnimator.isRunning();

        if (isAnimated) {
            RecyclerView.ItemAnimator itemAnimator2 = this.recyclerView.getItemAnimator();
            RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorListener = this.itemAnimatorListener;
            // Read a second time because the animations can end between the two checks; in that
            // case the listener is called directly.
            boolean isRunning = itemAnimator2.isRunning();

            if (itemAnimatorListener != null) {
                if (!isRunning) {
                    itemAnimatorListener.onAnimationsFinished();
                } else {
                    itemAnimator2.isRunning(itemAnimatorListener);
                }
            }
        } else {
            this.presenter.refreshSensors();
        }
    }

    /**
     * Sends a click for the first selected visible item through the adapter's listener, which
     * decides the resulting change; does nothing when no visible item is selected.
     */
    public void deselectFirst() {
        SensorListAdapter adapter1 = this.adapter;
        Iterator<SensorListAdapter.SensorItem> iterator = adapter1.visibleItems.iterator();
        while (iterator.hasNext()) {
            SensorListAdapter.SensorItem item = iterator.next();
            if (item.selected) {
                adapter1.listener.onItemClick(item.uuid);
                return;
            }
        }
    }

    /**
     * Only visibleItems are searched, so a selected item that is hidden gives false.
     */
    public boolean hasSelection() {
        Iterator<SensorListAdapter.SensorItem> iterator = adapter.visibleItems.iterator();
        while (iterator.hasNext()) {
            SensorListAdapter.SensorItem item = iterator.next();
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the mode is unchanged. The adapter's mode is switched before
     * updateEmptyState, which reads it.
     */
    public void setMode(SensorListMode mode) {
        if (adapter.displayMode == mode) {
            return;
        }

        // new Handler() binds to the calling thread's Looper, so setMode must run on a thread that
        // has one.
        Handler handler = new Handler();
        handler.post(refreshRunnable);

        adapter.setMode(mode);
        presenter.onModeChanged(adapter.displayMode, mode);
        presenter.onModeApplied();
        updateEmptyState();
        updateTitle(mode);
    }

    /**
     * Sets enabled on every item, hidden ones included, then notifies a change over the
     * visible item count only.
     */
    public void setAllChecked(boolean isVisible) {
        SensorListAdapter adapter1 = this.adapter;
        Iterator<SensorListAdapter.SensorItem> iterator = adapter1.allItems.iterator();
        while (iterator.hasNext()) {
            iterator.next().enabled = isVisible;
        }
        adapter1.notifyItemRangeChanged(0, adapter1.visibleItems.size());
    }

    /**
     * Unlike refreshAfterAnimation, nothing is deferred: while an animation runs, the notification
     * is dropped.
     */
    public void refreshList() {
        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        boolean animated = itemAnimator != null && itemAnimator.isRunning();

        if (!animated) {
            adapter.notifyItemRangeChanged(0, adapter.visibleItems.size());
        }
    }

    /**
     * Changes every item with a matching uuid, not just the first. With shouldNotify false, a
     * caller can change several items and then notify once, for example through refreshList.
     */
    public void setItemChecked(UUID uuid, boolean checked, boolean shouldNotify) {
        SensorListAdapter adapter1 = this.adapter;
        Iterator<SensorListAdapter.SensorItem> iterator = adapter1.allItems.iterator();

        while (iterator.hasNext()) {
            SensorListAdapter.SensorItem item = iterator.next();
            if (item.uuid.equals(uuid)) {
                item.enabled = checked;
            }
        }

        if (shouldNotify) {
            adapter1.notifyItemRangeChanged(0, adapter1.visibleItems.size());
        }
    }

    /**
     * Only the first item with the uuid goes to the adapter; an unknown uuid does nothing.
     */
    public void updateSensorVisibility(UUID uuid) {
        SensorListAdapter adapter1 = this.adapter;
        Iterator<SensorListAdapter.SensorItem> iterator = adapter1.allItems.iterator();
        SensorListAdapter.SensorItem foundItem = null;
        while (iterator.hasNext()) {
            SensorListAdapter.SensorItem item = iterator.next();
            if (item.uuid.equals(uuid)) {
                foundItem = item;
                break;
            }
        }

        if (foundItem != null) {
            adapter1.updateVisibility(foundItem);
        }
    }

    /**
     * Picks a title string resource for each mode and has the host show it. A null mode throws
     * from the switch.
     */
    public final void updateTitle(SensorListMode mode) {

        int i = 0;

        MainActivity mainActivity;
        switch (mode) {
            case EXPERIMENT:
                mainActivity = (MainActivity) this.host;
                i = ru.rl.rl4.R.string.TOP_LEFT_MEASUREMENT;
                mainActivity.showControlTitle(i);
                break;
            case VISIBLE_INTERVAL:
            case SI:
            case SAMPLING_FREQUENCY:
            case MODE:
            case GRAPH_SETTINGS:
            case DEFAULT:
                mainActivity = (MainActivity) this.host;
                i = ru.rl.rl4.R.string.TOP_LEFT_CONTROL;
                mainActivity.showControlTitle(i);
                break;
            case LOGGING:
                mainActivity = (MainActivity) this.host;
                i = ru.rl.rl4.R.string.TOP_LEFT_LOGGING;
                mainActivity.showControlTitle(i);
                break;
            case EXPERIMENT_SETTINGS:
                // The link title is used when any selected visible item has kind 2. Otherwise,
                // including when nothing is selected, the sensor settings title is used.
                boolean showLinkTitle = false;
                Iterator<SensorListAdapter.SensorItem> iterator = this.adapter.visibleItems.iterator();
                while (iterator.hasNext()) {
                    SensorListAdapter.SensorItem sensorItem = iterator.next();
                    if (!sensorItem.selected || sensorItem.kind != 2) {
                        continue;
                    }
                    showLinkTitle = true;
                    break;
                }
                if (showLinkTitle) {
                    mainActivity = (MainActivity) this.host;
                    i = ru.rl.rl4.R.string.TOP_LEFT_LINK_SETTINGS;
                    mainActivity.showControlTitle(i);
                } else {
                    mainActivity = (MainActivity) this.host;
                    i = ru.rl.rl4.R.string.TOP_LEFT_SENSOR_SETTINGS;
                    mainActivity.showControlTitle(i);
                }
                break;
            // Clears the header text and hides controlBackButton (8 is View.GONE).
            default:
                MainActivity mainActivity2 = (MainActivity) this.host;

                // Copies the host layout's constraints, moves the title to horizontal bias 0 (its
                // leftmost position) and applies them back.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(mainActivity2.mainLayout);
                constraintSet.setHorizontalBias(ru.rl.rl4.R.id.text_control_title, 0.0f);
                constraintSet.applyTo(mainActivity2.mainLayout);
                mainActivity2.controlTitle.setText("");
                mainActivity2.controlBackButton.setVisibility(8);
                break;
        }
    }

    /**
     * The list stays visible whenever allItems is non-empty, even if no item is visible. With no
     * items, the list is gone and the empty view shows only in DEFAULT mode; otherwise it is gone.
     */
    public final void updateEmptyState() {
        if (adapter.allItems.size() > 0) {
            this.recyclerView.setVisibility(0);
        } else {
            this.recyclerView.setVisibility(8);
            if (this.adapter.displayMode == SensorListMode.DEFAULT) {
                this.emptyView.setVisibility(0);
                return;
            }
        }
        this.emptyView.setVisibility(8);
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.resume();
        // Needs the adapter built by onViewCreated; if that returned early for lack of a context,
        // adapter is null here.
        updateTitle(adapter.displayMode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context context = getContext();
        // Without a context nothing is set up: recyclerView, emptyView and adapter stay null.
        if (context == null) {
            return;
        }

        view.findViewById(ru.rl.rl4.R.id.text_search_bluetooth_start).setOnClickListener(v ->
                presenter.startBluetoothScan());
        emptyView = view.findViewById(ru.rl.rl4.R.id.layout_no_devices);

        this.recyclerView = view.findViewById(ru.rl.rl4.R.id.recycler_sensor_list);
        this.recyclerView.setHasFixedSize(false);

        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Changed rows are rebound without a change animation.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        SensorListMode defaultMode = SensorListMode.DEFAULT;
        SensorListMode mode = defaultMode;
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The argument holds the mode's ordinal. getInt gives 0 (DEFAULT) when the key is
            // absent, 6 picks EXPERIMENT, and any value outside 0 to 8 falls back to DEFAULT.
            int modeIndex = arguments.getInt("SENSOR_LIST_MODE");
            if (modeIndex >= 0 && modeIndex < SensorListMode.values().length) {
                mode = SensorListMode.values()[modeIndex];
            }
        }

        adapter = new SensorListAdapter(mode, presenter);
        recyclerView.setAdapter(adapter);
        // onReady comes first, and onModeChanged follows only for a non-default start mode, with
        // DEFAULT as the old mode. The title is set later by onResume, not here.
        presenter.onReady();
        if (mode != defaultMode) {
            presenter.onModeChanged(defaultMode, mode);
        }
        updateEmptyState();
    }

    public static String getTagName() {
        // Gives "app.sensor.list.SensorListFragment".
        return SensorListFragment.class.getCanonicalName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(ru.rl.rl4.R.layout.fragment_desktop_sensor_list, container, false);
    }

    public void addSensor(UUID uuid) {
        // An unknown uuid is reported to the presenter, but the selection update still runs for
        // that single uuid.
        if (!adapter.containsItem(uuid)) {
            presenter.onUnknownSensor();
        }
        adapter.updateSelection(Collections.singletonList(uuid), true);
    }
}
