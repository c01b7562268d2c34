/*
 * Entry callbacks that DeviceManager delivers on the main thread.
 */
package app.sync;

public interface DeviceListener {

    void onEntryAdded(DeviceEntry entry);
    void onEntryUpdated(DeviceEntry entry);
    void onEntryRemoved(DeviceEntry entry);
    void onEntryHidden(DeviceEntry entry);

}
