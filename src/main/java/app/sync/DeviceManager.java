/*
 * Keeps an ordered list of DeviceEntry records, one per started channel that passes its filter,
 * and reports changes to DeviceListeners on the main thread. The constructor registers the manager
 * with LibHelper, and getInstance creates the shared instance lazily. A start event adds an entry
 * with a role chosen from the slave flag, the device code and the device type, or reports an
 * update for a known entry. A stop event removes the entry or marks it pendingRemoval until
 * notifyPendingRemovals runs. The methods here touch entries and listeners only while holding
 * lock.
 */
package app.sync;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;

import app.device.LibHelper;
import app.bus.DeviceType;
import app.core.ChangeEvent;
import app.core.Channel;
import app.core.Device;
import device.usb.EventType;

public class DeviceManager implements app.core.DeviceListener {

    public static DeviceManager instance;

    /**
     * Java monitors are reentrant, so a listener called synchronously under this lock can call
     * back into the manager on the same thread.
     */
    public final Object lock = new Object();
    /**
     * Order matters: roles 3 and 4 go to the front and the others are appended. The visible-id
     * queries return the first match in this order.
     */
    public List<DeviceEntry> entries = new ArrayList<>();
    public Set<DeviceListener> listeners = new HashSet<>();

    /**
     * When false, a stopped non-slave channel of a non-OSC device is marked pendingRemoval instead
     * of removed.
     */
    public boolean discoveryEnabled = true;
    /**
     * When false, onDeviceStarted handles only slave channels of OSC devices.
     */
    public boolean slaveSyncEnabled = true;

    /**
     * Entries are created only in onDeviceStarted, so data events and added devices change nothing
     * here.
     */
    @Override
    public void onData(EventType event) {

    }

    @Override
    public void onDeviceAdded(Device device, ChangeEvent e) {
    }

    @Override
    public void onDeviceStarted(Device device, ChangeEvent e) {
        DeviceType masterType = DeviceType.OSC;
        for (final Channel channel : device.channels) {
            // Without slave sync, only OSC slave channels get entries.
            if (!slaveSyncEnabled) {
                if (channel.device.type != masterType || !channel.config.isSlave) {
                    continue;
                }
            }
            DeviceEntry entry = findEntry(channel.uuid);
            if (entry == null) {
                synchronized (lock) {
                    int addIndex = entries.size();
                    DeviceEntry newEntry;
                    // Roles: a non-slave gets 1 and is appended, a slave with deviceCode
                    // "Generator" gets 3 at the front, a non-OSC slave gets 2 and is appended, and
                    // any other OSC slave gets 4 at the front. With [A, B], a new Generator slave
                    // G gives [G, A, B].
                    if (channel.config.isSlave) {
                        if (channel.deviceCode.equals("Generator")) {
                            newEntry = new DeviceEntry(channel.uuid, channel.device.uuid, 3);
                            addIndex = 0;
                        } else if (channel.device.type != masterType) {
                            newEntry = new DeviceEntry(channel.uuid, channel.device.uuid, 2);
                        } else {
                            newEntry = new DeviceEntry(channel.uuid, channel.device.uuid, 4);
                            addIndex = 0;
                        }
                    } else {
                        newEntry = new DeviceEntry(channel.uuid, channel.device.uuid, 1);
                    }

                    entries.add(addIndex, newEntry);
                    for (final DeviceListener listener : listeners) {
                        // onEntryAdded is always posted, even from the main thread, with one post
                        // per listener.
                        new Handler(Looper.getMainLooper()).post(new AddedNotifier(this, listener, newEntry));
                    }
                }
            } else {
                synchronized (lock) {
                    for (final DeviceListener listener : listeners) {
                        // onEntryUpdated runs at once, still inside lock, when already on the main
                        // thread, and is posted otherwise.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            listener.onEntryUpdated(entry);
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onEntryUpdated(entry);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceStopped(Device device, ChangeEvent e) {
        for (final Channel channel : device.channels) {
            // With discoveryEnabled at its default of true, this branch always runs. It removes
            // the first entry for the channel and posts onEntryRemoved, and no entry means no
            // callback.
            if (discoveryEnabled || channel.device.type == DeviceType.OSC || channel.config.isSlave) {
                synchronized (lock) {
                    DeviceEntry toRemove = null;
                    for (DeviceEntry e0: entries) {
                        if (e0.deviceId.equals(channel.uuid)) {
                            toRemove = e0;
                            break;
                        }
                    }

                    if (toRemove != null) {
                        entries.remove(toRemove);
                        for (final DeviceListener listener : listeners) {
                            new Handler(Looper.getMainLooper()).post(new RemovedNotifier(this, listener, toRemove));
                        }
                    }
                }
            } else {
                // Each matching entry stays in the list marked pendingRemoval, and
                // notifyPendingRemovals removes it later.
                synchronized (lock) {
                    for (final DeviceEntry entry : entries) {
                        if (entry.deviceId.equals(channel.uuid)) {
                            entry.pendingRemoval = true;
                            for (final DeviceListener listener : listeners) {
                                new Handler(Looper.getMainLooper()).post(new ChangedNotifier(this, listener, entry));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Iterates a copy so findSensorByUuid runs without lock. Returns the uuid of the first channel
     * that is visible, not hidden and not a slave, or null if there is none.
     */
    public UUID getVisibleDeviceId() {
        app.device.manager.DeviceManager deviceMgr = LibHelper.getManager();
        for (DeviceEntry e: getEntriesCopy()) {
            Channel channel;
            channel = deviceMgr.findSensorByUuid(e.deviceId);
            if (channel != null && channel.config.isVisible && !channel.config.isHidden && !channel.config.isSlave) {
                return channel.uuid;
            }
        }

        return null;
    }

    /**
     * Same search as getVisibleDeviceId, limited to entries whose groupId equals the device's
     * uuid.
     */
    public UUID getDeviceIdFor(Device device) {
        app.device.manager.DeviceManager deviceMgr = LibHelper.getManager();
        for (DeviceEntry e: getEntriesCopy()) {
            if (!e.groupId.equals(device.uuid)) {
                continue;
            }

            Channel channel;
            channel = deviceMgr.findSensorByUuid(e.deviceId);
            if (channel != null && channel.config.isVisible && !channel.config.isHidden && !channel.config.isSlave) {
                return channel.uuid;
            }
        }

        return null;
    }

    /**
     * Keeps role-1 entries whose channel is found, visible and not hidden, with the lookups
     * running under lock. getShownEntries applies the same filter.
     */
    public List<DeviceEntry> getVisibleEntries() {
        synchronized (lock) {
            List<DeviceEntry> filteredEntries = new ArrayList<>();
            for (DeviceEntry e: entries) {
                Channel channel = LibHelper.getManager().findSensorByUuid(e.deviceId);
                if (channel != null && channel.config.isVisible && !channel.config.isHidden && e.role == 1) {
                    filteredEntries.add(e);
                }
            }

            return filteredEntries;
        }
    }

    /**
     * Matches entries against the device's own channels without a lookup. An entry is added once
     * per matching channel.
     */
    public List<DeviceEntry> getVisibleEntriesIn(Device device) {
        synchronized (lock) {
            List<DeviceEntry> filteredEntries = new ArrayList<>();
            List<Channel> channels = device.channels;
            for (DeviceEntry e: entries) {
                for (Channel channel : channels) {
                    if (channel != null && e.deviceId.equals(channel.uuid) && channel.config.isVisible && !channel.config.isHidden && e.role == 1) {
                        filteredEntries.add(e);
                    }
                }
            }

            return filteredEntries;
        }
    }

    /**
     * Returns the first entry with this deviceId, or null, which includes a null uuid because
     * equals(null) is false.
     */
    public DeviceEntry findEntry(UUID uuid) {
        synchronized (lock) {
            for (DeviceEntry e : entries) {
                if (e.deviceId.equals(uuid)) {
                    return e;
                }
            }

            return null;
        }
    }

    public List<DeviceEntry> getShownEntries() {
        synchronized (lock) {
            List<DeviceEntry> filteredEntries = new ArrayList<>();
            for (DeviceEntry e: entries) {
                Channel channel = LibHelper.getManager().findSensorByUuid(e.deviceId);
                if (channel != null && channel.config.isVisible && !channel.config.isHidden && e.role == 1) {
                    filteredEntries.add(e);
                }
            }

            return filteredEntries;
        }
    }

    /**
     * The HashSet ignores a listener equal to one already added, so each callback reaches it once.
     */
    public void addListener(DeviceListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceListener listener) {
        synchronized (lock) {
            Iterator<DeviceListener> ite = listeners.iterator();
            while (ite.hasNext()) {
                DeviceListener listener0 = ite.next();
                if (listener0.equals(listener)) {
                    ite.remove();
                }
            }
        }
    }

    /**
     * Copies the list but not the entries, so callers iterate without lock while sharing the
     * DeviceEntry objects.
     */
    public List<DeviceEntry> getEntriesCopy() {
        synchronized (lock) {
            List<DeviceEntry> copy = new ArrayList<>(entries);
            return copy;
        }
    }

    /**
     * Removing through the ListIterator lets the list shrink mid-loop. It then posts one
     * onEntryRemoved per listener per removed entry, so two listeners and three removals make six
     * posts.
     */
    public void notifyPendingRemovals() {
        synchronized (lock) {
            List<DeviceEntry> removals = new ArrayList<>();
            ListIterator<DeviceEntry> ite = entries.listIterator();
            while (ite.hasNext()) {
                DeviceEntry e = ite.next();
                if (e.pendingRemoval) {
                    removals.add(e);
                    ite.remove();
                }
            }
            for (final DeviceListener listener : listeners) {
                for (DeviceEntry e: removals) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onEntryRemoved(e);
                        }
                    });
                }
            }
        }
    }

    /**
     * Numbers the shown entries 0, 1, 2 in list order, and other entries keep their old index. For
     * [A with role 4, B, C] with B and C shown, B gets 0 and C gets 1.
     */
    public void updateIndices() {
        List<DeviceEntry> entries = getShownEntries();
        int size = entries.size();
        for (int i = 0; i < size; ++i) {
            entries.get(i).index = i;
        }
    }

    /**
     * Static synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }

        return instance;
    }

    public DeviceManager() {
        LibHelper.addListener(this);
    }

}
