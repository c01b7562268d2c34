/*
 * Runnable that DeviceManager posts after removing an entry on stop, passing it to one listener's
 * onEntryRemoved.
 */
package app.sync;

public class RemovedNotifier implements Runnable {

    public final DeviceListener listener;
    public final DeviceEntry entry;

    public RemovedNotifier(DeviceManager manager, DeviceListener listener, DeviceEntry entry) {
        this.listener = listener;
        this.entry = entry;
    }

    @Override
    public void run() {
        listener.onEntryRemoved(entry);
    }

}
