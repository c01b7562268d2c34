/*
 * Receives the index of the sampling period the user picked.
 */
package app.logging.ui;

import app.base.LifecycleCallback;

public interface SamplingOptionListener extends LifecycleCallback {
    void onSamplingRateSelected(int position);
}
