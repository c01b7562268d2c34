/*
 * Drives a sensor list fragment from device, link and main-loop events: it keeps the adapter's
 * allItems and visibleItems in step with DeviceManager entries, adds or strips link rows by
 * display mode, and chooses which settings panel or sensor details the view shows. The presenter
 * registers itself as device, slave, state and tick listener in onReady and unregisters in pause.
 * resume registers again, reconciles the adapter with current entries, reapplies links and the
 * shared-state selection, then clicks any pending id. onItemClick, selectSensor and onModeClick
 * update the selection fields, refreshSensors reads selectedId, and onTick and onPowerClick share
 * lastSeenTimes to set each command-mode channel's checked mark.
 */
package app.sensor.list;

import app.bus.DeviceType;
import app.core.Channel;
import app.device.LibHelper;
import app.device.LinkManager;
import app.device2.CalibratedDevice;
import app.links.Link;
import app.links.SensorEntry;
import app.loop.MainLoop;
import app.sync.DeviceEntry;
import app.sync.DeviceListener;
import app.sync.DeviceManager;
import app.touch.SwipeDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import common.util.Clock;
import common.enums.EnumOrdinal;

/**
 * The owner passed in must be a SensorListFragment: most methods cast owner to it and reach its
 * adapter, so any other SensorListTag fails with ClassCastException.
 */
public class DesktopSensorListPresenter implements SensorListPresenter, DeviceListener {

    public SensorListTag owner;
    /**
     * Never assigned in this class; it must be set from outside before onReady or any view call,
     * which onReady enforces.
     */
    public SensorListView view;

    /**
     * Id chosen in onModeClick for the settings panel; refreshSensors resolves it against links,
     * channels and device entries, in that order.
     */
    public UUID selectedId;
    /**
     * Id to open once the list is ready: resume clicks it after applying the shared selection, and
     * selectSensor and onModeClick clear it. While it is non-null, onSelectionCleared clicks no
     * fallback device.
     */
    public UUID pendingId;
    /**
     * Mode that was active when onModeClick entered EXPERIMENT_SETTINGS; clicking
     * EXPERIMENT_SETTINGS again returns to it.
     */
    public SensorListMode currentScreen;
    /**
     * Last id whose details were shown; onItemClick uses it for the repeat-click check and the
     * swipe direction, and selectLink resets it to null.
     */
    public UUID lastRequestedId = null;

    /** For each channel ID, the time of its last power click */
    public Map<UUID, Long> lastSeenTimes = new HashMap<>();

    /**
     * Links the fragment back to this presenter; no listener is registered until onReady.
     */
    public DesktopSensorListPresenter(SensorListTag owner, UUID pendingId) {
        this.pendingId = pendingId;
        this.owner = owner;
        ((SensorListFragment) owner).presenter = this;
    }

    /**
     * A MEAS channel is not handled in the channel block, so it falls through to the device entry
     * lookup and opens generator settings only if that entry has role 3. When nothing matches, the
     * method returns without hiding, so the panel already shown stays.
     */
    @Override
    public void refreshSensors() {

        // Only EXPERIMENT_SETTINGS looks up the selection. Every other mode hides the settings
        // under the list.
        if (((SensorListFragment) owner).adapter.displayMode != SensorListMode.EXPERIMENT_SETTINGS) {

            view.hideSettings();
            return;
        }

        //## Link
        Link link = LinkManager.getInstance().findLink(selectedId);
        if (link != null) {
            view.showLinkSettings(link);
            return;
        }

        // ## Channel
        Channel channel = LibHelper.getManager().findSensorByUuid(selectedId);
        if (channel != null) {

            DeviceType type = channel.device.type;

            if (type == DeviceType.OSC) {
                view.showOscSettings((CalibratedDevice) channel);
                return;
            }

            // OSC and every other non-MEAS channel return here; only MEAS drops to the entry
            // lookup below.
            if (type != DeviceType.MEAS) {
                view.showChannelSettings(channel);
                return;
            }
        }

        // ## Sensor
        DeviceEntry entry = DeviceManager.getInstance().findEntry(selectedId);
        // Only entries of role 3 open the generator settings.
        if (entry == null || entry.role != 3) return;

        view.showGeneratorSettings(entry.deviceId);
    }

    @Override
    public void onReady() {

        // view must be assigned before onReady. Each listener registered here is removed again in
        // pause, and resume registers them again.
        if (view == null) {
            throw new RuntimeException("DesktopSensorListPresenter is null");
        }

        DeviceManager.getInstance().addListener(this);
        MainLoop mainLoop = MainLoop.getInstance();
        // slaveListeners is changed only under the loop's lock.
        synchronized (mainLoop.lock) {
            mainLoop.slaveListeners.add(this);
        }
        // The same object also receives onSlavesChanged, onState and onTick through these
        // registrations.
        MainLoop.getInstance().addStateListener(this);
        MainLoop.getInstance().addTickListener(this);
    }

    @Override
    public void startBluetoothScan() {
        view.onStartScan();
    }

    @Override
    public void onUnknownSensor() {
        // The flag follows the full entry copy, so role 2 entries, which the list never shows,
        // still count.
        view.setHasSensors(DeviceManager.getInstance().getEntriesCopy().size() > 0);
    }

    @Override
    public void onEntryAdded(DeviceEntry entry) {

        // Role 2 entries never get a list row; onEntryRemoved and resume skip them the same way.
        if (entry.role == 2) return;

        SensorListFragment fragment = (SensorListFragment) owner;

        fragment.adapter.addItem(entry);
        fragment.updateEmptyState();

        // The second argument is true while the fragment has no selection.
        view.setHasSensors(true, !fragment.hasSelection());

        // Only in EXPERIMENT mode with nothing selected is the new entry added as a sensor, after
        // which deselectFirst runs.
        if (fragment.adapter.displayMode != SensorListMode.EXPERIMENT) return;
        if (fragment.hasSelection()) return;

        fragment.addSensor(entry.deviceId);
        fragment.deselectFirst();
    }

    /**
     * Updates and hides leave the list untouched.
     */
    @Override
    public void onEntryUpdated(DeviceEntry entry) {}

    @Override
    public void onEntryHidden(DeviceEntry entry) {}

    @Override
    public void onEntryRemoved(DeviceEntry entry) {

        // Role 2 entries have no row to remove.
        if (entry.role == 2) return;

        SensorListFragment fragment = (SensorListFragment) owner;
        SensorListAdapter adapter = fragment.adapter;

        // Remove entry from all lists
        int allSize = adapter.allItems.size();
        int allIndex = -1;
        // Linear search by uuid; only the first matching row is removed from each list.
        for (int i = 0; i < allSize; i++) {
            if (adapter.allItems.get(i).uuid.equals(entry.deviceId)) {
                allIndex = i;
                break;
            }
        }
        if (allIndex > -1) {
            adapter.allItems.remove(allIndex);
        }

        int visibleSize = adapter.visibleItems.size();
        int visibleIndex = -1;
        for (int i = 0; i < visibleSize; i++) {
            if (adapter.visibleItems.get(i).uuid.equals(entry.deviceId)) {
                visibleIndex = i;
                break;
            }
        }
        // Only the visible list maps to adapter positions, so only its removal is notified, at the
        // index the row had.
        if (visibleIndex > -1) {
            adapter.visibleItems.remove(visibleIndex);
            adapter.notifyItemRemoved(visibleIndex);
        }

        // ## Update empty state
        if (fragment.adapter.allItems.size() == 0) {

            ((SensorListPresenter) fragment.adapter.listener).resume();
            // Read after the resume call above, which registers listeners again and reapplies
            // links and the shared selection once the last row is gone.
            SensorListMode mode = fragment.adapter.displayMode;

            // Outside the experiment modes, fall back to the default mode
            if (mode != SensorListMode.EXPERIMENT &&
                    mode != SensorListMode.EXPERIMENT_SETTINGS &&
                    mode != SensorListMode.LOGGING) {

                fragment.adapter.setMode(SensorListMode.DEFAULT);
            }
        }

        fragment.updateEmptyState();

        // Any entry left that is neither role 2 nor role 5
        boolean hasActiveEntries = false;
        DeviceManager manager = DeviceManager.getInstance();
        // Held while scanning the live entries list, so code that also locks manager.lock cannot
        // change it mid-scan.
        synchronized (manager.lock) {
            for (DeviceEntry other : manager.entries) {
                if (other.role != 2 && other.role != 5) {
                    hasActiveEntries = true;
                    break;
                }
            }
        }

        // The list has sensors while any entry with a role other than 2 or 5 remains.
        view.setHasSensors(hasActiveEntries, !fragment.hasSelection());

        // Cleanup link caches
        LinkManager.getInstance().removeInvalidPoints();

        // Re-runs link insertion or removal for the current mode, which the fallback to DEFAULT
        // above may have changed.
        onModeApplied();

        // Cleanup lastSeenTimes
        lastSeenTimes.remove(entry.deviceId);

        // With no selection left, the first visible row, if any, is selected with the flag true
        // before deselectFirst runs; an empty visible list only runs deselectFirst.
        if (!fragment.hasSelection()) {

            if (fragment.adapter.visibleItems.size() >= 1) {

                fragment.adapter.updateSelection(Collections.singletonList(
                        fragment.adapter.visibleItems.get(0).uuid
                ), true);
            }

            fragment.deselectFirst();
        }
    }

    @Override
    public void onItemClick(UUID id) {

        // Default swipe; it stays BOTTOM_TO_TOP when the last requested id comes first in entry
        // order or when neither id is found.
        SwipeDirection dir = SwipeDirection.BOTTOM_TO_TOP;

        SensorListAdapter adapter = ((SensorListFragment) owner).adapter;

        // EXPERIMENT, EXPERIMENT_SETTINGS and LOGGING allow clicking the same item again; this
        // three-mode test recurs in several methods.
        boolean multiMode = adapter.displayMode == SensorListMode.EXPERIMENT ||
                adapter.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                adapter.displayMode == SensorListMode.LOGGING;

        // The test compares references, so it matches only when the very UUID object held in
        // lastRequestedId is passed back.
        if (!multiMode && lastRequestedId == id) {

            // The last received ID was clicked, it's already visible
            return;
        }

        // ## Swipe effect direction
        if (lastRequestedId != null) {
            // The list is currently showing another item

            for (DeviceEntry entry : DeviceManager.getInstance().getEntriesCopy()) {

                // Entries are scanned in manager order and whichever of the two ids appears first
                // decides. Example: entries A, B, C with B shown; clicking A meets A first and
                // gives TOP_TO_BOTTOM, clicking C meets B first and keeps BOTTOM_TO_TOP.
                if (entry.deviceId == null) continue;
                if (entry.role == 2) continue;

                if (entry.deviceId.equals(lastRequestedId)) {

                    break;

                } else if (entry.deviceId.equals(id)) {

                    dir = SwipeDirection.TOP_TO_BOTTOM;
                    break;
                }
            }

        } else if (!multiMode) {
            // The list is currently not showing any item

            dir = SwipeDirection.RIGHT_TO_LEFT;
        }

        selectSensor(dir, id);
    }

    @Override
    public void onSlavesChanged(Set<MainLoop.SlaveListener.SlaveEntry> slaves) {

        // Update labels and tags
        SensorListAdapter adapter = ((SensorListFragment) owner).adapter;
        // Nested scan over every row and every slave; if several slaves share a uuid, the last one
        // iterated sets the label and tags.
        for (SensorListAdapter.SensorItem item : adapter.allItems) {

            for (MainLoop.SlaveListener.SlaveEntry entry : slaves) {

                if (!item.uuid.equals(entry.uuid)) continue;

                item.label = entry.name;
                item.extraValues = entry.tags;
            }
        }

        // Labels change in every mode, but only LOGGING redraws right away.
        if (((SensorListFragment) owner).adapter.displayMode == SensorListMode.LOGGING) {
            // Redraw the list while logging
            ((SensorListFragment) owner).refreshList();
        }
    }


    /**
     * Called from onItemClick and deselectSensor. Details are always shown first; the sensor is
     * then added unless its entry has role 3 and the mode is one of the three experiment modes.
     */
    public final void selectSensor(SwipeDirection dir, UUID id) {

        view.showSensorDetails(dir, id);

        DeviceEntry entry = DeviceManager.getInstance().findEntry(id);

        if (entry == null || entry.role != 3) {

            ((SensorListFragment) owner).addSensor(id);

        } else {

            SensorListMode mode = ((SensorListFragment) owner).adapter.displayMode;

            // In experiment modes, skip selecting the sensor
            if (mode != SensorListMode.EXPERIMENT &&
                    mode != SensorListMode.EXPERIMENT_SETTINGS &&
                    mode != SensorListMode.LOGGING) {

                ((SensorListFragment) owner).addSensor(id);
            }
        }

        SensorListFragment fragment = (SensorListFragment) owner;

        // A row that isn't visible gives a negative index, so the list scrolls to the top instead.
        int index = fragment.adapter.indexOfVisible(id);
        if (index < 0) index = 0;
        fragment.recyclerView.scrollToPosition(index);

        // The pending request is spent once shown; lastRequestedId drives the next repeat-click
        // check and swipe choice.
        pendingId = null;
        lastRequestedId = id;
    }

    @Override
    public void onModeClick(SensorListMode mode, UUID id) {

        // Entering settings from EXPERIMENT or LOGGING remembers the id and the mode; any mode
        // other than these and EXPERIMENT_SETTINGS only clears pendingId.
        if (mode == SensorListMode.EXPERIMENT ||
                mode == SensorListMode.LOGGING) {

            // ## Switch to settings view
            selectedId = id;

            currentScreen = mode;

            DeviceEntry entry = DeviceManager.getInstance().findEntry(id);

            // Role 3 entries are neither check-marked nor recorded as lastRequestedId, matching
            // selectSensor, which skips adding them in these modes.
            if (entry == null || entry.role != 3) {

                // Check mark the section in list
                SensorListAdapter adapter = ((SensorListFragment) owner).adapter;
                adapter.updateSelection(Collections.singletonList(id), false);

                lastRequestedId = id;
            }

            // NONE changes the details in place with no swipe.
            view.showSensorDetails(SwipeDirection.NONE, id);

            // Update selection status for all items
            SensorListAdapter adapter = ((SensorListFragment) owner).adapter;
            // Only rows whose uuid equals the chosen id end up expanded; all others collapse.
            UUID selectedId = this.selectedId;
            for (SensorListAdapter.SensorItem item : adapter.allItems) {
                item.expanded = item.uuid.equals(selectedId);
            }
            adapter.refreshItems();

            // Switch to experiment settings mode
            ((SensorListFragment) owner).setMode(SensorListMode.EXPERIMENT_SETTINGS);

        } else if (mode == SensorListMode.EXPERIMENT_SETTINGS) {

            // ## Go back to previous mode
            ((SensorListFragment) owner).setMode(currentScreen);
        }

        pendingId = null;
    }

    @Override
    public void onModeChanged(SensorListMode previous, SensorListMode current) {

        // Nothing to do in the experiment modes
        if (current == SensorListMode.EXPERIMENT ||
                current == SensorListMode.EXPERIMENT_SETTINGS ||
                current == SensorListMode.LOGGING) {

            return;
        }

        // Reset the shared state
        SharedState sharedState = SharedState.getInstance();
        // Version 1 with null data is what onSelectionCleared, called next, reads; in the
        // experiment modes the method returned above and nothing changes.
        sharedState.version = 1;
        sharedState.data = null;

        // Deselect all
        onSelectionCleared();
    }

    @Override
    public void onModeApplied() {

        // Add/remove links depending on display mode
        SensorListAdapter adapter = ((SensorListFragment) owner).adapter;

        // Experiment modes keep link rows in step with the multi-point links from LinkManager;
        // other modes strip every link row.
        if (adapter.displayMode == SensorListMode.EXPERIMENT ||
                adapter.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                adapter.displayMode == SensorListMode.LOGGING) {

            // ## Add links
            List<Link> links = LinkManager.getInstance().getMultiPointLinks();

            // Remove missing links (items of kind 2)
            ListIterator<SensorListAdapter.SensorItem> iter = adapter.allItems.listIterator();
            // Rows of kind 2 whose uuid matches no current link are dropped from allItems; the
            // pass over visibleItems below does the same without notifying the adapter, and
            // refreshItems is called at the end.
            while (iter.hasNext()) {

                SensorListAdapter.SensorItem item = iter.next();
                if (item.kind != 2) continue;

                boolean stillExists = false;

                for (Link link : links) {

                    if (item.uuid.equals(link.uuid)) {

                        stillExists = true;
                        break;
                    }
                }
                if (!stillExists) iter.remove();
            }
            iter = adapter.visibleItems.listIterator();
            while (iter.hasNext()) {

                SensorListAdapter.SensorItem item = iter.next();
                if (item.kind != 2) continue;

                boolean stillExists = false;

                for (Link link : links) {

                    if (item.uuid.equals(link.uuid)) {

                        stillExists = true;
                        break;
                    }
                }
                if (!stillExists) iter.remove();
            }

            // Get last sensor index
            int sensorCount = 0;
            // Counts kind 3 rows anywhere in allItems to get a default insert position.
            for (int i = 0; i < adapter.allItems.size(); i++) {

                SensorListAdapter.SensorItem item = adapter.allItems.get(i);

                if (item.kind == 3) sensorCount++;
            }

            // Example: allItems [sensor, sensor, link L1] gives sensorCount 2, and the first link
            // at index 2 keeps lastIndex 2, so a new link L2 goes to index 2, ahead of L1. With no
            // link rows, new links go at the sensor count.
            int lastIndex = sensorCount;

            // Get link insert position
            for (int i = 0; i < adapter.allItems.size(); i++) {

                SensorListAdapter.SensorItem item = adapter.allItems.get(i);

                if (item.kind == 2) {

                    lastIndex = i;
                    break;
                }
            }

            // New links
            for (Link link : links) {

                if (!adapter.hasItem(link.uuid)) {

                    // Insert among the links
                    adapter.allItems.add(lastIndex, new SensorListAdapter.SensorItem(link.uuid, 2));
                    // Advancing keeps several new links in the order getMultiPointLinks returns
                    // them.
                    lastIndex++;
                }
            }
            adapter.refreshItems();

        } else {

            // ## Remove links
            ListIterator<SensorListAdapter.SensorItem> iter = adapter.allItems.listIterator();
            while (iter.hasNext()) {

                SensorListAdapter.SensorItem item = iter.next();
                if (item.kind != 2) continue;

                iter.remove();
            }

            // Remove links from maintained list too
            iter = adapter.visibleItems.listIterator();
            while (iter.hasNext()) {

                SensorListAdapter.SensorItem item = iter.next();
                if (item.kind != 2) continue;

                iter.remove();
                // After remove, nextIndex equals the removed row's former position, which is the
                // position notified.
                adapter.notifyItemRemoved(iter.nextIndex());
            }
        }
    }


    @Override
    public void onState(MainLoop.LoopState state) {
        ((SensorListFragment) owner).setAllChecked(state == MainLoop.LoopState.START);
    }

    @Override
    public void onTick() {

        // Runs on every tick: in START it sets checked marks from lastSeenTimes, otherwise it
        // refreshes CD01 rows.
        if (MainLoop.getInstance().state == MainLoop.LoopState.START) {
            // Update the zeroed status of rotary channels

            for (DeviceEntry entry : DeviceManager.getInstance().getEntriesCopy()) {

                Channel channel = LibHelper.getManager().findSensorByUuid(entry.deviceId);
                if (channel == null) continue;

                // Only channels in FF10 command mode are marked; checked means no power click yet
                // or the last one more than 1000 ms ago. Example: a click at t keeps the row
                // unchecked until the first tick after t + 1000.
                if (channel.isFf10CommandMode()) {

                    Long lastSeen = lastSeenTimes.get(channel.uuid);
                    if (lastSeen == null) {
                        // Never zeroed

                        ((SensorListFragment) owner).setItemChecked(channel.uuid, true, false);
                        continue;
                    }

                    ((SensorListFragment) owner).setItemChecked(channel.uuid, Clock.now() - lastSeen > 1000, false);
                }
            }
            ((SensorListFragment) owner).refreshList();

        } else {
            // Update the visibility of all CD01 sensor rows

            for (DeviceEntry entry : DeviceManager.getInstance().getEntriesCopy()) {

                Channel channel = LibHelper.getManager().findSensorByUuid(entry.deviceId);
                if (channel == null) continue;

                // Exact, case-sensitive match on the device code.
                if (!channel.deviceCode.equals("CD01")) continue;

                ((SensorListFragment) owner).updateSensorVisibility(channel.uuid);
            }
        }
    }

    @Override
    public void onPowerClick(UUID id) {

        // Unknown ids are ignored and leave lastSeenTimes unchanged.
        Channel channel = LibHelper.getManager().findSensorByUuid(id);
        if (channel == null) return;

        // The zero is applied before the row is unchecked and the click time stored, so onTick
        // keeps the row unchecked for the next 1000 ms.
        channel.applyPendingZero();

        ((SensorListFragment) owner).setItemChecked(id, false, true);

        // Milliseconds since the epoch; onTick compares this against Clock.now().
        lastSeenTimes.put(id, new Date().getTime());
    }

    @Override
    public void onSelectionCleared() {

        // Select an item depending on SharedState data

        SensorListMode mode = ((SensorListFragment) owner).adapter.displayMode;

        // ## Select a sensor or link
        int version = SharedState.getInstance().version;
        List<UUID> ids = new ArrayList<>();

        // Only cases 0 and 1 add ids; any other value leaves the list empty, so every row's
        // visible flag is cleared below.
        switch (EnumOrdinal.of(version)) {

            case 0:

                // Every entry except role 2 is marked visible.
                for (DeviceEntry entry : DeviceManager.getInstance().getEntriesCopy()) {

                    if (entry.role == 2) continue;

                    ids.add(entry.deviceId);
                }

                if (mode == SensorListMode.EXPERIMENT ||
                        mode == SensorListMode.EXPERIMENT_SETTINGS ||
                        mode == SensorListMode.LOGGING) {

                    // A pending id takes priority: resume clicks it after this method, so no
                    // fallback is clicked here.
                    if (pendingId == null) {

                        if (mode == SensorListMode.LOGGING) {

                            // LOGGING opens the device the manager is currently using; the other
                            // two modes open the manager's visible device id.
                            UUID activeDeviceId = DeviceManager.getInstance().getDeviceIdFor(LibHelper.getManager().currentDevice);
                            onItemClick(activeDeviceId);

                        } else {

                            UUID fallbackId = DeviceManager.getInstance().getVisibleDeviceId();
                            onItemClick(fallbackId);
                        }
                    }
                }
                break;

            case 1:
                Object data = SharedState.getInstance().data;

                // Data that isn't a Link, including null, leaves ids empty.
                if (!(data instanceof Link)) break;

                Link link = (Link) data;
                // The link itself and each of its sensors are marked visible.
                ids.add(link.uuid);
                for (SensorEntry entry : link.sensors) {

                    ids.add(entry.sensorId);
                }

                if (mode == SensorListMode.EXPERIMENT ||
                        mode == SensorListMode.EXPERIMENT_SETTINGS ||
                        mode == SensorListMode.LOGGING) {

                    // Outside the experiment modes the link's rows are only marked, not clicked.
                    onItemClick(link.uuid);
                }
                break;
        }

        // Highlight eligible sensors / links
        SensorListAdapter adapter = ((SensorListFragment) owner).adapter;
        for (SensorListAdapter.SensorItem item : adapter.allItems) {

            boolean visible = false;
            // Membership is a linear scan, so cost grows with rows times ids.
            for (UUID id : ids) {

                if (item.uuid.equals(id)) {

                    visible = true;
                    break;
                }
            }

            item.visible = visible;
        }
        adapter.refreshItems();
    }

    @Override
    public void selectLink(UUID id) {
        // A list already shown takes the id the way resume takes the constructor's pending id. The
        // id comes from a desktop row, so no sensor's screen is shown.
        if (id != null) {
            // With lastRequestedId cleared, the repeat-click check cannot skip this id, and
            // outside the experiment modes the swipe becomes RIGHT_TO_LEFT.
            lastRequestedId = null;
            onItemClick(id);
        }
    }

    @Override
    public void deselectSensor(UUID id) {
        // Goes through the full selectSensor path, so details are shown and lastRequestedId
        // becomes this id.
        selectSensor(SwipeDirection.RIGHT_TO_LEFT, id);
    }

    @Override
    public void resume() {
        // Listeners are registered first, so entry changes during the reconciliation below reach
        // this presenter.
        onReady();

        // Make sure all devices are in the lists
        List<DeviceEntry> entries = new ArrayList<>();

        for (DeviceEntry entry : DeviceManager.getInstance().getEntriesCopy()) {

            if (entry.role == 2) continue;

            entries.add(entry);
        }

        SensorListFragment fragment = (SensorListFragment) owner;
        SensorListAdapter adapter = fragment.adapter;

        // ## Remove absent items from adapter lists
        ListIterator<SensorListAdapter.SensorItem> itemIter = adapter.visibleItems.listIterator();
        // Only visibleItems is pruned here; link rows of kind 2 are left for onModeApplied, and
        // allItems is not scanned.
        while (itemIter.hasNext()) {

            SensorListAdapter.SensorItem item = itemIter.next();
            if (item.kind == 2) continue;

            boolean exists = false;

            for (DeviceEntry entry : entries) {

                if (item.uuid.equals(entry.deviceId)) {

                    exists = true;
                    break;
                }
            }

            if (!exists) {

                itemIter.remove();
                // After remove, nextIndex is the removed row's former position, used for the
                // adapter notification.
                adapter.notifyItemRemoved(itemIter.nextIndex());
            }
        }

        // ## Add missing items to adapter lists
        for (DeviceEntry entry : entries) {

            // hasItem prevents a second row for an entry already present.
            if (adapter.hasItem(entry.deviceId)) continue;

            adapter.addItem(entry);
        }

        fragment.updateEmptyState();

        // Add/remove links depending on display mode
        onModeApplied();

        // Apply the shared state selection
        onSelectionCleared();

        // Runs after onSelectionCleared, which clicks no fallback while pendingId is set, so the
        // pending id decides what opens.
        if (pendingId != null) {

            onItemClick(pendingId);
            // Cleared here as well because onItemClick can return before selectSensor clears it.
            pendingId = null;
        }

        // Notify the slaves while logging
        if (fragment.adapter.displayMode == SensorListMode.LOGGING) {

            MainLoop mainLoop = MainLoop.getInstance();
            // In LOGGING the loop's current slaves are sent again with the flag true.
            mainLoop.notifySlaves(mainLoop.slaves, true);
        }
    }

    @Override
    public void pause() {

        DeviceManager.getInstance().removeListener(this);
        MainLoop mainLoop = MainLoop.getInstance();
        // The slave listener is removed under the same lock that onReady added it with.
        synchronized (mainLoop.lock) {
            mainLoop.slaveListeners.remove(this);
        }
        MainLoop.getInstance().removeStateListener(this);
        MainLoop.getInstance().removeTickListener(this);
    }
}
