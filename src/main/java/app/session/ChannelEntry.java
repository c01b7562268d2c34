/*
 * Pairs a BleChannel with a divider and a mode index as one slot of a batch or of the configured
 * list; the display getters ask the channel for values at that mode index.
 */
package app.session;

import app.ble.device.BleChannel;

/** Channel configuration entry */
public class ChannelEntry {
    public BleChannel channel;
    public int divider;
    public int modeIndex;
    /**
     * Filled by startBatch with the channel's getSiCurrent value when the batch begins.
     */
    public int state = 0;

    public ChannelEntry(BleChannel channel, int divider, int modeIndex) {
        this.channel = channel;
        this.divider = divider;
        this.modeIndex = modeIndex;
    }

    public String getName() {
        return channel.getIcon(modeIndex);
    }

    public int getSampleCount() {
        return channel.countEnabledModes();
    }

    public String getExtraText() {
        // The mode name is shown only when the channel has more than one enabled mode; otherwise
        // the text is empty.
        if (getSampleCount() > 1) {
            return channel.getModeName(modeIndex);
        }
        return "";
    }

    public String getUnit() {
        return channel.getCaption(modeIndex);
    }
}
