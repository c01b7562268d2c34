/*
 * Runnable that DeviceManager posts after marking an entry pendingRemoval, delivering that entry
 * to one listener's onEntryHidden.
 */
package app.sync;

public class ChangedNotifier implements Runnable {

    public final DeviceListener listener;
    public final DeviceEntry entry;

    public ChangedNotifier(DeviceManager manager, DeviceListener listener, DeviceEntry entry) {
        this.listener = listener;
        this.entry = entry;
    }

    @Override
    public void run() {
        listener.onEntryHidden(entry);
    }

}
