/*
 * Runs as the delayed follow-up of TriggerSeekListener: sends the value left pending since the
 * last send, then reschedules itself every 300 ms on the main thread until it finds nothing
 * pending.
 */
package app.osc;

import android.os.Handler;
import android.os.Looper;
import common.util.Clock;

public class TriggerLevelPoster implements Runnable {

    public final OscSettingsFragment.TriggerSeekListener listener;

    @Override
    public void run() {

        if (listener.pendingProgress == -1)
            return;

        listener.lastUpdate = Clock.now();

        listener.fragment.presenter.setTriggerLevel(listener.pendingProgress);

        listener.pendingProgress = -1;

        new Handler(Looper.getMainLooper()).postDelayed(new TriggerLevelPoster(listener), 300);
    }

    public TriggerLevelPoster(OscSettingsFragment.TriggerSeekListener listener) {
        this.listener = listener;
    }
}
