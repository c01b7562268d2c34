/*
 * Holds one SetListener and a set of entries so that notifySetListeners can post the onSetChanged
 * call to the main looper.
 */
package app.loop;

import java.util.Set;

public class SetListenerTask implements Runnable {
    private final MainLoop.SetListener listener;
    private final Set entries;

    public SetListenerTask(MainLoop loop, MainLoop.SetListener listener, Set entries) {
        this.listener = listener;
        this.entries = entries;
    }

    @Override
    public void run() {
        this.listener.onSetChanged(this.entries);
    }
}
