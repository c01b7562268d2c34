package app.session;

import app.ble.device.BleChannel;

/** Channel configuration entry */
public class ChannelEntry {
    public BleChannel channel;
    public int minValue;
    public int maxValue;
    public int state = 0;

    public ChannelEntry(BleChannel channel, int minValue, int maxValue) {
        this.channel = channel;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getName() {
        return channel.getIcon(maxValue);
    }

    public int getSampleCount() {
        return channel.countEnabledModes();
    }

    public String getExtraText() {
        if (getSampleCount() > 1) {
            return channel.getModeName(maxValue);
        }
        return "";
    }

    public String getUnit() {
        return channel.getCaption(maxValue);
    }
}
