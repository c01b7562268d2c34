/*
 * Runnable that DeviceManager posts to the main looper to hand one new entry to one listener's
 * onEntryAdded.
 */
package app.sync;

public class AddedNotifier implements Runnable {

    public final DeviceListener listener;
    public final DeviceEntry entry;

    public AddedNotifier(DeviceManager manager, DeviceListener listener, DeviceEntry entry) {
        this.listener = listener;
        this.entry = entry;
    }

    @Override
    public void run() {
        listener.onEntryAdded(entry);
    }

}
