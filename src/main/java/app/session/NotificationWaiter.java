/*
 * Runs on the thread startBatch creates and loops while the session's running flag holds, polling
 * every WAITER_POLL_MS. It calls advance once and ends when the session turns idle or lastTime is
 * older than NOTIFICATION_TIMEOUT. startBatch stops an earlier waiter by clearing running.
 */
package app.session;

import common.util.Clock;
import app.log.Logger;

/** Notification waiter */
public final class NotificationWaiter implements Runnable {
    public final MeasureSession session;

    public NotificationWaiter(MeasureSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        while (session.running) {
            // running is cleared first; advance in the idle state then resets the batch fields.
            if (session.state == MeasureSession.STATE_IDLE) {
                Logger.logVerbose("check notification disabled");
                session.running = false;
                session.advance();
                return;
            }

            long gap = Clock.now() - session.lastTime;

            // With 2-second polls, a timeout is seen between 50 and about 52 seconds after
            // lastTime.
            if (gap > MeasureSession.NOTIFICATION_TIMEOUT) {
                Logger.logVerbose("check notification span %d", gap);
                session.advance();
                session.running = false;
                return;
            }

            // An interrupt is only printed, and polling goes on while running stays set.
            try {
                Thread.sleep(MeasureSession.WAITER_POLL_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
