/*
 * Runnable that, when its presenter's channel is not busy, applies the pending zero and then makes
 * the presenter wait for settle.
 */
package app.experiment.ui;

import app.core.Channel;

public final class DeferredRefresh implements Runnable {
    public final ExperimentPresenter owner;

    public DeferredRefresh(ExperimentPresenter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Channel exp = this.owner.experiment;
        if (!exp.busy) {
            exp.applyPendingZero();
            this.owner.waitForSettle();
        }
    }
}
