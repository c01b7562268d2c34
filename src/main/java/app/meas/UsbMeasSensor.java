/*
 * Channel for a USB measurement device: it holds each reading for its sampling interval, uses a 30
 * second timeout, and resets its second update stamp on every measure-mode change.
 */
package app.meas;

import app.bus.MeasureMode;
import app.core.Channel;
import app.core.Device;
import app.util.NumberUtil;

public class UsbMeasSensor extends Channel {
    public long lastUpdate2 = 0;
    // Samples per record, which MeasDevice uses to predict a response's header and length (not
    // Channel's running sample counter).
    public int sampleCount = 1;

    @Override
    public boolean initialize() {
        if (!super.initialize()) {
            return false;
        }
        // Marks link devices by exact physical name.
        if (device.physName.equals("GlassHouse1")) {
            config.isLinkDevice = true;
        }
        return true;
    }

    @Override
    public void onMeasureMode(double value, MeasureMode mode) {
        super.onMeasureMode(value, mode);
        lastUpdate2 = 0;
    }

    public UsbMeasSensor(int chNum, Device device, String physName, String caption, String unit, double interval) {
        super(chNum, device, caption, physName, unit, interval);
        timeoutMs = 30000;
        // An interval of 0.25 s gives 250 ms, rounded to whole milliseconds.
        holdMillis = (int) NumberUtil.roundDecimals(interval * 1000, 0, false);
    }
}
