package app.osc;

import app.device.ColorHelper;
import app.device.LibHelper;
import app.device2.CalibratedDevice;
import app.device2.OscDevice;
import app.log.Logger;
import app.loop.MainLoop;
import app.util.NumberUtil;
import b.b.a.a.d.c_2;
import b.b.a.a.d.e;
import b.b.a.a.d.Entry;
import b.b.a.a.d.LineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-device channel settings.
 * Receives sample data from the main loop and builds chart entries from it.
 */
public class ChannelSettings implements MainLoop.DataListener {
    /** UUID of the device these settings belong to. */
    public UUID deviceId;
    /** Dataset for channel 0 samples. */
    public LineDataSet mainDataSet;
    /** Dataset for channel 1 samples. */
    public LineDataSet altDataSet;

    /** Current step, one of TIME_STEPS. */
    public double timePerDiv = TIME_STEPS[6];
    /** Step in effect when the stored entries were last shifted. */
    public double prevTimePerDiv = Double.NaN;
    /** Multiplies the channel 0 readings by ten. */
    public boolean probeX10;
    /** Channel 0 step, one of VOLTS_STEPS. */
    public int voltsPerDiv = VOLTS_STEPS[3];
    /** Channel 0 position. */
    public double position;
    /** Multiplies the channel 1 readings by ten. */
    public boolean probeX10Alt;
    /** Channel 1 step, one of VOLTS_STEPS. */
    public int voltsPerDivAlt = VOLTS_STEPS[3];
    /** Channel 1 position. */
    public double positionAlt;
    public int startValue;
    public int dataPolicy;
    public boolean inverted;

    /** Trigger level, snapped to the step of the active channel. */
    public double triggerLevel = 0;
    /** Active channel; its parity selects channel 0 or 1. */
    public int activeChannel = 0;

    /** Current offset, kept between getMinOffset() and getMaxOffset(). */
    public double offset = 0;
    /** Offset saved while it is clamped, restored once it fits again. */
    public double savedOffset = Double.NaN;

    /** Settings instances keyed by device UUID. */
    public static Map<UUID, ChannelSettings> instances = new HashMap<>();
    /** Minimum x value of the chart range. */
    public float rangeMin = -100;
    /** Maximum x value of the chart range. */
    public float rangeMax = 900;
    /** Chart range minimum used for the stored entries. */
    public float prevRangeMin = -100;
    /** Chart range maximum used for the stored entries. */
    public float prevRangeMax = 900;

    /** Selectable steps for timePerDiv. */
    public static final double[] TIME_STEPS = { 2.5, 5.0, 10.0, 25.0, 50.0,
            100.0, 250.0, 500.0, 1000.0, 2500.0, 5000.0, 10000.0, 25000.0,
            50000.0, 100000.0 };
    /** Selectable steps for voltsPerDiv and voltsPerDivAlt. */
    public static int[] VOLTS_STEPS = { 200, 500, 1000, 2000, 5000, 10000 };

    /**
     * Listener interface for UI components to react to configuration changes.
     */
    public interface ChannelListener {
        void onChanged();

        void onRangeChanged(float min, float max, float vMin, float vMax);
    }

    /** Callback listener notified on configuration changes. */
    public ChannelListener listener;

    /**
     * Constructor associating settings with the given device.
     *
     * @param deviceId UUID of the device
     */
    public ChannelSettings(UUID deviceId) {
        this.deviceId = deviceId;
        // Retrieve device instance and initialize settings
        CalibratedDevice dev = (CalibratedDevice) LibHelper.getManager().findSensorByUuid(deviceId);
        // Returning here leaves mainDataSet and altDataSet null and never registers this instance
        // with the main loop, so onData is never called for it.
        if (dev == null) {
            return;
        }
        activeChannel = dev.modeSub;
        triggerLevel = dev.triggerLevel;
        startValue = dev.startValue;
        dataPolicy = dev.dataPolicy;
        // dev.modeMain must lie between -6 and 8 to index TIME_STEPS; for example, -2 selects
        // 50.0 and 0 selects 250.0.
        timePerDiv = TIME_STEPS[dev.modeMain + 6];
        prevTimePerDiv = timePerDiv;

        mainDataSet = new LineDataSet(null, "");
        mainDataSet.I = false;
        mainDataSet.e_3 = false;
        mainDataSet.h0((Integer) ColorHelper.getInstance().colorResources.keySet()
                .toArray()[3]);

        altDataSet = new LineDataSet(null, "");
        altDataSet.I = false;
        altDataSet.e_3 = false;
        altDataSet.h0((Integer) ColorHelper.getInstance().colorResources.keySet()
                .toArray()[4]);

        // Oscill_v3 devices also support the steps 20000 and 50000
        if (dev.device.physName.equals("Oscill_v3")
                && VOLTS_STEPS[VOLTS_STEPS.length - 1] != 50000) {
            // VOLTS_STEPS is static, so the two added steps become selectable for every
            // ChannelSettings instance, not just this device's.
            VOLTS_STEPS = Arrays.copyOf(VOLTS_STEPS,
                    VOLTS_STEPS.length + 2);
            VOLTS_STEPS[VOLTS_STEPS.length - 2] = 20000;
            VOLTS_STEPS[VOLTS_STEPS.length - 1] = 50000;
        }

        // Register for data updates
        MainLoop loop = MainLoop.getInstance();
        // dataListeners belongs to the main loop, so it is only changed while holding
        // loop.lock.
        synchronized (loop.lock) {
            loop.dataListeners.add(this);
        }
    }

    /** Send the current settings to the device. */
    public final void sendSettings(int mode) {
        CalibratedDevice dev = (CalibratedDevice) LibHelper.getManager().findSensorByUuid(deviceId);
        if (dev == null) {
            return;
        }
        OscDevice oscClient = (OscDevice) dev.device;

        // Convert the current step to an index counted from TIME_STEPS[6]
        double scaleValueToSend = timePerDiv;
        // The comparison uses a tolerance because the steps are doubles. If no step matches, the
        // index stays 0, which becomes -6 and is then sent as 0.
        int scaleForDevice = 0;
        for (int i = 0; i < TIME_STEPS.length; i++) {
            if (Math.abs(TIME_STEPS[i] - scaleValueToSend) < 0.00001) {
                scaleForDevice = i;
                break;
            }
        }
        // This is the reverse of the constructor's modeMain + 6. For example, 500.0 (index 7) is
        // sent as 1, while 50.0 (index 4) gives -2 and is clamped to 0.
        scaleForDevice = scaleForDevice - 6;
        if (scaleForDevice < 0) {
            scaleForDevice = 0;
        }
        // Build the setup command and send it to the device
        try {
            int subchannel = activeChannel % 2;
            double triggerLevel = this.triggerLevel;
            int dataPolicy = this.dataPolicy;
            // Steps missing from toScaleCode's table are sent as -1.
            byte scaleCode0 = toScaleCode(voltsPerDiv);
            byte scaleCode1 = toScaleCode(voltsPerDivAlt);
            oscClient.clearCallbacks();
            CalibratedDevice localOsc = oscClient.oscillo;
            byte[] msg = null;
            if (localOsc != null) {
                // Mode 2 does not apply the configuration; it sends a fixed four-byte command
                // instead.
                if (mode == 2) {
                    msg = new byte[] { (byte) 0xfc, (byte) 0xfc, (byte) 0x10,
                            (byte) 0x00 };
                } else {
                    localOsc.applyConfig(scaleForDevice, subchannel, triggerLevel, mode, dataPolicy,
                            scaleCode0, scaleCode1);
                    msg = oscClient.buildSetupCommand();
                }
                // The message goes out only when there is a USB device to write to.
                if (msg != null && oscClient.getTag() != null) {
                    oscClient.clearCallbacks();
                    oscClient.sendBytes(msg);
                }
            }
        } catch (Exception ex) {
            Logger.logDebugThrowable(ex);
        }
        MainLoop loop = MainLoop.getInstance();
        if (loop.state == MainLoop.LoopState.PAUSE) {
            loop.stopSlaveUpdates();
            loop.startLogging();
        }
    }

    /** Rescale the stored sample values of a channel around its position. */
    public void scaleValues(int channel, double originalScale, double scale) {
        double offset = channel == 0 ? position : positionAlt;
        e ds = channel == 0 ? mainDataSet : altDataSet;
        int len = ds.z();
        for (int i = 0; i < len; i++) {
            c_2 entry = ds.O(i);
            double value = entry.a();
            // Scale relative to the position
            double scaledNorm = (value - offset) / originalScale;
            entry.b_4 = (float) (scaledNorm * scale + offset);
        }
    }

    /**
     * Shift the stored sample values of a channel when its position changes.
     *
     * @param channel 0 or 1
     * @param oldPosition Previous position
     * @param newPosition New position
     */
    public void shiftValues(int channel, double oldPosition,
            double newPosition) {
        // Simple additive adjustment for position changes
        e ds = channel == 0 ? mainDataSet : altDataSet;
        int len = ds.z();
        for (int i = 0; i < len; i++) {
            c_2 entry = ds.O(i);
            double value = entry.a();
            entry.b_4 = (float) (value - oldPosition + newPosition);
        }
    }

    /**
     * Build chart entries for one channel from its samples.
     *
     * @param channel 0 or 1
     * @param data Samples of the channel
     */
    public final void buildEntries(int channel, double[] data) {
        e ds = channel == 0 ? mainDataSet : altDataSet;
        if (ds == null) {
            return;
        }
        // Map sample index and value to chart coordinates
        double rangeX = (rangeMax - rangeMin) / 10.0f;
        double scaleX = rangeX / timePerDiv;
        // These are integer divisions, but they are exact for every step: 1000 gives 10000 and
        // 50000 gives 200.
        double scaleY = (10000000 / (channel == 0 ? voltsPerDiv : voltsPerDivAlt));
        double offsetNorm = (channel == 0 ? position : positionAlt) * 10000 / (channel == 0 ? voltsPerDiv : voltsPerDivAlt);

        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            // Non-finite samples are skipped, but their index still counts, so the remaining
            // points keep their x spacing.
            if (!NumberUtil.isFinite(data[i])) {
                continue;
            }
            // This spreads n samples over the range above -100 up to 1000. With n = 1100, the
            // first point lands at -99 and the last at 1000.
            double xNorm = 1100.0f / data.length * (i + 1) + -100.0f;
            xNorm += offset * scaleX;
            double y = data[i] * scaleY + offsetNorm;
            entries.add(new Entry((float) xNorm, (float) y));
        }

        // The list is replaced on each call, not appended to. The bounds below match the y limits
        // passed to onRangeChanged.
        ds.o = entries;
        ds.s = -100.0f;
        ds.r = 900.0f;
        ds.q = -40000;
        ds.p = 40000;
    }

    /**
     * Get existing channel settings instance for a device or create a new one.
     */
    public static ChannelSettings getInstance(UUID uuid) {
        if (!instances.containsKey(uuid)) {
            instances.put(uuid, new ChannelSettings(uuid));
        }
        return instances.get(uuid);
    }

    @Override
    public void onData(double[] main, double[] slave) {
        // Build entries for each channel that delivered samples
        if (main != null && main.length > 0) {
            buildEntries(0, main);
        }
        if (slave != null && slave.length > 0) {
            buildEntries(1, slave);
        }
    }

    /** Lowest allowed offset for the current timePerDiv. */
    public final double getMinOffset() {
        // The epsilon puts 250 itself in the lower-limit branch. For example, 50 gives -2550, 250
        // gives -2750 and 1000 gives -11000.
        return (timePerDiv + 0.000001 < 250 ? -2500 : -timePerDiv * 10) - timePerDiv * 1;
    }

    /** Highest allowed offset for the current timePerDiv. */
    public final double getMaxOffset() {
        if (timePerDiv + 0.000001 < 250) {
            // This rounds 250 / timePerDiv to the nearest whole number, and a result of 100 is
            // lowered to 99. For example, 50 gives 5, so the limit is 700; 2.5 gives 99, so the
            // limit is 270.
            int divCount = (int) ((250 / timePerDiv) + 0.500001d);
            if (divCount == 100) {
                divCount--;
            }
            return timePerDiv * divCount + timePerDiv * 9;
        } else {
            // Steps of 250 and above always allow ten times the step, e.g. 10000 for 1000.
            return timePerDiv * 1 + timePerDiv * 9;
        }
    }

    public final void setVoltsPerDiv(int channel, int newVoltsPerDiv) {
        if (channel == 0) {
            // Rescale stored samples to the new step
            scaleValues(channel, 10000.0 / voltsPerDiv, 10000.0 / newVoltsPerDiv);
            voltsPerDiv = newVoltsPerDiv;
            // Snap the position to a tenth of the step
            double step = voltsPerDiv / 10;
            int stepsCount = (int) Math.floor(position / step);
            // A remainder of exactly half a step rounds down here. For example, with step 50, a
            // position of 125 becomes 100 and 130 becomes 150.
            boolean isMiddle = position - stepsCount * step <= step / 2.0;
            position = (isMiddle ? stepsCount : stepsCount + 1) * step;

            // The trigger level is only snapped when the channel being changed is the active one.
            if (activeChannel % 2 == channel) {
                double stepSub = voltsPerDiv / 10;
                // Unlike the position above, an exact half step rounds up here. The int cast then
                // drops any fraction.
                int counterSub = (int) Math.floor(triggerLevel / stepSub + 0.5);
                triggerLevel = (int) (stepSub * counterSub);
            }
        } else {
            // Rescale stored samples to the new step
            scaleValues(channel, 10000.0 / voltsPerDivAlt, 10000.0 / newVoltsPerDiv);
            voltsPerDivAlt = newVoltsPerDiv;
            // Snap the position to a tenth of the step
            double step = newVoltsPerDiv / 10;
            int stepsCount = (int) Math.floor(positionAlt / step);
            boolean isMiddle = positionAlt - stepsCount * step <= step / 2.0;
            positionAlt = (isMiddle ? stepsCount : stepsCount + 1) * step;

            if (activeChannel % 2 == channel) {
                double stepSub = newVoltsPerDiv / 10;
                int counterSub = (int) Math.floor(triggerLevel / stepSub + 0.5);
                triggerLevel = (int) (stepSub * counterSub);
            }
        }

        if (listener != null) {
            listener.onChanged();
        }

        refresh();
    }

    /** Set timePerDiv, update the chart range and keep the offset within limits. */
    public final void setTimePerDiv(double scale) {
        // Changes of 1e-6 or less are ignored, so the prev fields keep describing the stored
        // entries.
        if (Math.abs(timePerDiv - scale) > 0.000001) {
            prevTimePerDiv = timePerDiv;
            prevRangeMin = rangeMin;
            prevRangeMax = rangeMax;
            timePerDiv = scale;
            // Steps below 250 narrow the chart range
            double sampleWidth;
            if (scale + 0.000001 < 250) {
                // Below 250 the range is 4 × scale wide and starts a tenth of that width below
                // zero. For example, 50 gives -20 to 180. From 250 upward, the range is fixed at
                // -100 to 900.
                sampleWidth = scale * 1000 / 250;
                rangeMin = (float) -(sampleWidth / 10.0);
                rangeMax = (float) (rangeMin + sampleWidth);
            } else {
                rangeMin = -100;
                rangeMax = 900;
            }

            if (listener != null) {
                listener.onRangeChanged(rangeMin, rangeMax, -40000, 40000);
            }

            // savedOffset keeps the first clamped value. Later step changes restore it once both
            // limits admit it. For example, an offset of 600 is clamped to 475 at step 25 and
            // returns to 600 at step 50.
            double oldOffset = offset;
            double maxOffset = getMaxOffset();
            double minOffset = getMinOffset();
            if (offset > maxOffset + 0.000001) {
                // Clamp the offset and keep the previous value to restore later
                if (Double.isNaN(savedOffset)) {
                    savedOffset = offset;
                }
                offset = maxOffset;
            } else if (offset < minOffset - 0.000001) {
                if (Double.isNaN(savedOffset)) {
                    savedOffset = offset;
                }
                offset = minOffset;
            } else if (!Double.isNaN(savedOffset)) {
                if (savedOffset > maxOffset + 0.000001) {
                    offset = maxOffset;
                } else if (savedOffset < minOffset - 0.000001) {
                    offset = minOffset;
                } else {
                    offset = savedOffset;
                    savedOffset = Double.NaN;
                }
            }
            // Move stored entries to the new offset and range
            shiftData(oldOffset, offset);
            if (listener != null)
                listener.onChanged();
        }
    }

    public final void refresh() {
        CalibratedDevice selected = (CalibratedDevice) LibHelper.getManager().findSensorByUuid(deviceId);
        if (selected == null) {
            return;
        }

        OscDevice gen = (OscDevice) selected.device;
        gen.clearCallbacks();
    }

    public int getVoltsPerDiv() {
        // The x10 probe only scales the returned values; the stored voltsPerDiv and position stay
        // unscaled.
        return (probeX10 ? 10 : 1) * voltsPerDiv;
    }

    public double getOffset() {
        return (probeX10 ? 10 : 1) * position;
    }

    public int getVoltsPerDivAlt() {
        return (probeX10Alt ? 10 : 1) * voltsPerDivAlt;
    }

    public double getOffsetAlt() {
        return (probeX10Alt ? 10 : 1) * positionAlt;
    }

    /**
     * @return device code for a step: 200 is 8, 500 is 7, 1000 is 6, 2000 is 5,
     *         5000 is 4, 10000 is 3, 20000 is 2, 50000 is 1, any other is -1
     */
    public final byte toScaleCode(int value) {
        switch (value) {
        case 200:
            return 8;
        case 500:
            return 7;
        case 1000:
            return 6;
        case 2000:
            return 5;
        case 5000:
            return 4;
        case 10000:
            return 3;
        case 20000:
            return 2;
        case 50000:
            return 1;
        }
        return -1;
    }

    public double getTriggerLevel() {
        // This compares activeChannel with 0 and 1 directly rather than by parity, so any other
        // value uses factor 1.
        return (probeX10 && activeChannel == 0 || probeX10Alt && activeChannel == 1? 10 : 1) * triggerLevel;
    }

    public double getVoltsPerDivTimes10() {
        return (activeChannel % 2 == 0 ? voltsPerDiv : voltsPerDivAlt) * 10;
    }

    public double getVoltsPerDivOver10() {
        return (activeChannel % 2 == 0 ? voltsPerDiv : voltsPerDivAlt) / 10.0;
    }

    // move the stored entries from the old offset and range to the current ones
    public void shiftData(double oldPosition, double newPosition) {
        // The factor is 0.4 for every step below 250 and 100 / step from 250 upward. For example,
        // going from 500 to 1000 with the offset at 2000 moves entries by -400 + 200 = -200.
        double newScaleY = (rangeMax - rangeMin) / 10.0f / timePerDiv;
        double oldScaleY = (prevRangeMax - prevRangeMin) / 10.0f
                / prevTimePerDiv;

        for (int i = 0; i < mainDataSet.z(); i++) {
            Entry e = mainDataSet.O(i);
            double scaledY = e.b() - oldPosition * oldScaleY;
            e.c((float) (scaledY + newPosition * newScaleY));
        }
        for (int i = 0, len = altDataSet.z(); i < len; i++) {
            Entry e = altDataSet.O(i);
            double scaledY = e.b() - oldPosition * oldScaleY;
            e.c((float) (scaledY + newPosition * newScaleY));
        }
        // The prev fields are synced afterwards so that a later shift starts from the current
        // state.
        prevTimePerDiv = timePerDiv;
        prevRangeMax = rangeMax;
        prevRangeMin = rangeMin;
    }
}
