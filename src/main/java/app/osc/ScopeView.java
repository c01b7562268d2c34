/*
 * Declares the user actions of an oscilloscope screen on top of LifecycleCallback: per-channel
 * offset, scale, zero calibration, color, enabling and probe factor, plus trigger level, trigger
 * click and overall offset and scale steps.
 */
package app.osc;

import app.base.LifecycleCallback;

public interface ScopeView extends LifecycleCallback {
    void increaseChannelOffset(int channel);

    void decreaseChannelScale(int channel);

    void decreaseChannelOffset(int channel);

    void calibrateZeroOffset(int channel);

    void openChannelColor(int channel);

    void setTriggerLevel(int value);

    void setChannelEnabled(int channel, boolean enabled);

    void onTriggerClick();

    void setProbeX10(int channel, boolean isX10);

    void increaseChannelScale(int channel);

    void decreaseOffset();

    void increaseOffset();

    void decreaseScale();

    void increaseScale();

    void gather();
}
