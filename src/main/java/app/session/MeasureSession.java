/*
 * Reads recorded batches from a device. handleResponse parses replies into the batch count and
 * status, the per-batch headers, the channel entries and the allowed periods. startBatch points
 * the channels at one batch, saves their settings and asks for its samples. advance then requests
 * the next pending index, or finishes the batch by restoring the settings and, while waiting is
 * set, moving on to the next unread batch. Both send paths cast this to CommandProtocol, so the
 * instance must be one. A NotificationWaiter thread polls state and lastTime and calls advance on
 * idle or timeout.
 */
package app.session;

import app.ble.device.BleChannel;
import app.ble.device.BleDevice2;
import app.ble.device.CommandProtocol;
import app.core.Channel;
import app.util.NumberUtil;
import common.util.Clock;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Measurement session that reads recorded batches from a device.
 */
public class MeasureSession {
    /** Idle state of the measurement workflow */
    public static final int STATE_IDLE = 1;
    /** Waiter polling interval in milliseconds */
    public static final int WAITER_POLL_MS = 2000;
    /** Time without activity after which the current read is finished */
    public static final long NOTIFICATION_TIMEOUT = 50000L;

    /** Current state of the measurement workflow */
    public int state = 1;

    /** Whether the notification waiter thread is active */
    public boolean running = false;

    /** Waiter thread handle */
    public Thread thread = null;

    /** Whether to go on with the next unread batch */
    public boolean waiting = false;

    /** Batches reported by the device */
    public List<Batch> batches = new ArrayList<>();

    /** Configured channel list */
    public EntryList entries = new EntryList();

    /** Timestamp used to detect a notification timeout */
    public long lastTime = Long.MAX_VALUE;

    /** Currently active channel slots */
    public List<Channel> activeChannels = new ArrayList<>();

    /** All channels participating in the session */
    public List<Channel> channels;

    /** Available measurement periods */
    public final List<Double> periods = new ArrayList<>(Arrays.asList(0.001, 0.002, 0.005, 0.01, 0.02, 0.025, 0.05, 0.1, 0.2, 0.25, 0.5, 1.0, 60.0, 600.0, 900.0, 1800.0, 3600.0));

    /** Selected measurement period in seconds */
    public double period = 0.1;

    /** Indexes awaiting data */
    public List<Integer> pendingIndexes = new ArrayList<>();
    /** Current batch index */
    public int currentIndex = -1;

    /** Index currently requested from the device */
    public int currentChannel = -1;

    /** Whether a follow-up index was requested */
    public boolean requested = false;

    /** Sample count of the first batch read */
    public int savedIndex = 0;
    /** Number of samples expected in the current batch */
    public int batchSize = 0;
    /** Total samples requested so far */
    public int sampleCount = 0;
    /** Total batches reported by the device */
    public int batchCount = 0;

    /** Current measurement status */
    public int status = 0;

    /** Flags byte reported by the device */
    public int flags = 0;

    public MeasureSession(List<Channel> channelList) {
        channels = channelList;
    }

    public void abort() {
        // Implemented by subclasses
        throw null;
    }

    public void configure(EntryList selection, double period) {
        // Implemented by subclasses
        throw null;
    }

    public void handleData(byte[] data) {
        // Implemented by subclasses
        throw null;
    }

    /**
     * With indexes pending, it requests the first one; with none, it closes the current batch.
     * startBatch calls it directly for an empty batch.
     */
    public void advance() {
        // Idle: clears the current batch, stops chaining and signals the waiter loop to end.
        if (state == STATE_IDLE) {
            currentIndex = -1;
            waiting = false;
            running = false;
            return;
        }

        if (pendingIndexes.size() == 0) {
            // No index left to request, so the batch is marked ready before the channel settings
            // are put back.
            batches.get(currentIndex).ready = true;
            running = false;

            for (int i = 0; i < batches.get(currentIndex).items.size(); i++) {
                // Same filter startBatch uses, so only the channels it changed are restored.
                if (batches.get(currentIndex).items.get(i).channel == null || batches.get(currentIndex).items.get(i).divider <= 0) {
                    continue;
                }

                Channel channel = batches.get(currentIndex).items.get(i).channel;

                // Restore the settings saved when the batch was started
                if (channel.properties.size() > 0) {
                    if (channel.properties.containsKey("Mode")) {
                        int mode = (int) channel.properties.get("Mode");
                        channel.config.modeIndex = mode;
                    }

                    if (channel.properties.containsKey("periodBase")) {
                        channel.baseRate = (double) channel.properties.get("periodBase");
                    }

                    if (channel.properties.containsKey("SamplingFrequency")) {
                        double samplingFrequency = (double) channel.properties.get("SamplingFrequency");
                        channel.setSamplingFrequency(samplingFrequency);
                    }

                    if (channel.properties.containsKey("PeriodMult")) {
                        channel.bleDivider = (int) channel.properties.get("PeriodMult");
                    }

                    if (channel.properties.containsKey("FillFirstPoint")) {
                        channel.fillOnStart = (boolean) channel.properties.get("FillFirstPoint");
                    }

                    channel.properties.clear();
                }
            }

            // The writer is used as a BleDevice2 to turn notifications off once the batch is done.
            CommandProtocol session = (CommandProtocol) this;
            ((BleDevice2) session.writer).disableNotify(session.deviceName);

            // Chains into the first later batch that is not ready; startBatch then owns the
            // session, so the method returns without setting state 3.
            if (waiting) {
                boolean stop = false;

                for (int i = currentIndex + 1; i < batchCount; i++) {
                    if (!isBatchReady(i)) {
                        startBatch(i);
                        stop = true;
                        break;
                    }
                }

                if (stop) {
                    return;
                }

                // No unread batch is left, so chaining ends.
                currentIndex = -1;
                waiting = false;
            }

            state = 3;
        } else {
            requested = true;
            // The head index is only read here, not removed.
            currentChannel = pendingIndexes.get(0);

            CommandProtocol session = (CommandProtocol) this;
            // Byte 0x07, then the batch index cut to a byte, then currentChannel written by
            // putShortLE at offset 2 over the two zero bytes.
            byte[] request = new byte[]{(byte) 0x07, (byte) currentIndex, (byte) 0x00, (byte) 0x00};
            NumberUtil.putShortLE(request, 2, currentChannel);
            ((BleDevice2) session.writer).routeWrite(request, session.writeUuid);
        }
    }

    /**
     * Indexes outside the batch list are ignored silently.
     */
    public void startBatch(int batch) {
        if (batch < 0) {
            return;
        }

        if (batch >= batches.size()) {
            return;
        }

        Batch batchInfo = batches.get(batch);
        int batchSize = batchInfo.count;
        this.batchSize = batchSize;

        // When chaining, sampleCount keeps adding across batches and savedIndex keeps the first
        // batch's count.
        if (!waiting) {
            savedIndex = batchSize;
            sampleCount = 0;
        }

        requested = false;
        activeChannels.clear();

        for (int i = 0; i < batchInfo.items.size(); i++) {
            if (batchInfo.items.get(i).channel == null || batchInfo.items.get(i).divider <= 0) {
                continue;
            }

            Channel channel = batchInfo.items.get(i).channel;

            // The channel takes one activeChannels slot per divider step; a divider of 3 gives
            // three slots.
            for (int slot = 0; slot < batchInfo.items.get(i).divider; slot++) {
                activeChannels.add(channel);
            }

            // Needs the null history slots that command 2 adds. Buffer length is count × periodDiv
            // × divider, e.g. 100 × 2 × 3 = 600 doubles.
            channel.history.set(batch, new double[batchInfo.count * channel.config.periodDiv * batchInfo.items.get(i).divider]);

            batchInfo.items.get(i).state = channel.getSiCurrent();

            // Save the current settings so they can be restored after the batch
            channel.properties.put("Mode", channel.config.modeIndex);
            channel.config.modeIndex = batchInfo.items.get(i).modeIndex;

            channel.properties.put("periodBase", channel.baseRate);
            // A period of 200 ms with periodDiv 2 gives 0.1. With divider 3, setSamplingFrequency
            // then gets 0.1 / 3 ≈ 0.0333.
            channel.baseRate = batchInfo.periodMs / 1000.0 / channel.config.periodDiv;

            channel.properties.put("SamplingFrequency", channel.getSamplingFrequency());
            channel.setSamplingFrequency(channel.baseRate / batchInfo.items.get(i).divider);

            channel.properties.put("PeriodMult", channel.bleDivider);
            channel.bleDivider = batchInfo.items.get(i).divider;

            channel.properties.put("FillFirstPoint", channel.fillOnStart);
            channel.fillOnStart = false;
        }

        currentIndex = batch;

        pendingIndexes.clear();

        // Every sample index from 0 to count−1 starts out pending.
        for (int i = 0; i < batchInfo.count; i++) {
            pendingIndexes.add(i);
        }

        sampleCount += pendingIndexes.size();

        state = 5;

        // An empty batch is closed at once through advance, before any waiter thread or read
        // request.
        if (this.batchSize == 0) {
            advance();
            return;
        }

        // Restarts the timeout clock the waiter measures against.
        lastTime = Clock.now();

        currentChannel = 0;

        CommandProtocol session = (CommandProtocol) this;
        ((BleDevice2) session.writer).readCharacteristic(session.deviceName);

        // Tells an earlier waiter to stop, then spins until its thread ends, so at most one waiter
        // polls.
        if (thread != null) {
            running = false;

            while (thread.isAlive()) {
            }
        }

        running = true;

        thread = new Thread(new NotificationWaiter(this));

        thread.start();

        // Asked for only once the waiter runs, so a transfer that ends at once leaves no waiter.
        byte[] request = new byte[6];
        // Byte 0x08, the batch index, the value 100 written by putShortLE at offset 2, then two
        // zero bytes.
        request[0] = (byte) 0x08;
        request[1] = (byte) batch;
        NumberUtil.putShortLE(request, 2, 100);
        request[4] = 0;
        request[5] = 0;
        ((BleDevice2) session.writer).routeWrite(request, session.writeUuid);
    }

    /**
     * Linear search on Channel.index; null when no channel has that id.
     */
    public Channel findChannelById(int id) {
        for (Channel channel : channels) {
            if (channel.index == id) return channel;
        }

        return null;
    }

    public int getEntryCount(int i) {
        if (i < batches.size()) {
            return batches.get(i).items.size();
        }

        return 0;
    }

    /**
     * Gives the entry only if it has a channel, a positive divider and a channel that is not
     * hidden; otherwise null.
     */
    public ChannelEntry findEntry(int batch, int entry) {
        if (batch < batches.size() && entry < batches.get(batch).items.size() && batches.get(batch).items.get(entry).channel != null && batches.get(batch).items.get(entry).divider > 0 && !batches.get(batch).items.get(entry).channel.config.isHidden) {
            return batches.get(batch).items.get(entry);
        }

        return null;
    }

    /**
     * periodMs × (count − 1); for example 100 samples at 200 ms give 19800 ms, and a count of 0
     * gives 0.
     */
    public long getBatchDuration(int i) {
        if (i >= batchCount) {
            return 0;
        }

        int count = this.batches.get(i).count >= 1 ? this.batches.get(i).count - 1 : 0;
        return (long) this.batches.get(i).periodMs * count;
    }

    /**
     * Unknown indexes fall back to 0.5 seconds.
     */
    public double getBatchPeriod(int i) {
        if (i < this.batches.size()) {
            return this.batches.get(i).periodMs / 1000.0;
        }

        return 0.5;
    }

    public boolean isBatchReady(int i) {
        if (i < this.batches.size()) {
            return this.batches.get(i).ready;
        }

        return false;
    }

    /**
     * Picks a branch by command code. Command 2 with a nonzero status, no batches and some
     * configured entries, and command 5 fall through to state 3 at the end.
     */
    public void handleResponse(int command, byte[] data, int offset, Object version) {
        if (command == 2) {
            DecimalFormat decimalFormat = NumberUtil.formatter;
            // Three unsigned bytes from offset: batch count, status, flags.
            this.batchCount = (char) (data[offset] & 0xff);
            this.status = (char) (data[offset + 1] & 0xff);
            this.flags = (char) (data[offset + 2] & 0xff);

            // Status 0 means idle. With batches, each channel gets one null history slot per
            // batch, for startBatch to fill.
            if (this.status == 0) {
                this.state = 1;
                return;
            } else if (this.batchCount > 0) {
                for (Channel channel : channels) {
                    for (int i = 0; i < this.batchCount; i++) {
                        channel.history.add(null);
                    }
                }

                this.state = 2;
                return;
            } else if (this.entries.entries.size() <= 0) {
                this.state = 2;
                return;
            }
        } else if (command == 3) {
            // Reads fixed positions from 1 to 17, ignoring offset. The time is 8 little-endian
            // bytes of seconds, so 0x10, 0x0E followed by zeros gives 3600.
            byte batchId = data[1];
            byte[] timeBytes = Arrays.copyOfRange(data, 2, 10);
            DecimalFormat decimalFormat = NumberUtil.formatter;
            long seconds = 0;
            for (int i = 0; i < timeBytes.length; i++) {
                seconds |= ((long) (timeBytes[i] & 0xff)) << (i * 8);
            }
            // From version 2 on, the raw time zone offset is added; UTC+3 adds 10800 seconds.
            if (version != null && (Integer) version >= 2) {
                seconds += (long) (Calendar.getInstance().getTimeZone().getRawOffset() / 1000);
            }
            int periodMs = NumberUtil.bytesToInt(Arrays.copyOfRange(data, 10, 14));
            int count = NumberUtil.bytesToInt(Arrays.copyOfRange(data, 14, 18));
            Batch batch = new Batch((int) batchId, periodMs, count, new Date(seconds * 1000));
            // Batches are appended in arrival order, and startBatch and the getters index by list
            // position.
            this.batches.add(batch);
            return;
        } else if (command == 4) {
            // Needs at least 20 bytes: nine dividers at bytes 2–10, and mode indexes nine bytes
            // later at 11–19.
            byte batchId = data[offset];
            int limit = 11;
            if (data.length < limit + 9) {
                return;
            }
            // -128 marks the channel configuration rather than a batch
            if (batchId == -128) {
                // Entry i pairs channel id i−2 with divider data[i] and mode data[i+9]; i = 2
                // gives channel 0, divider data[2], mode data[11].
                for (int i = 2; i < limit; i++) {
                    this.entries.entries.add(new ChannelEntry((BleChannel) findChannelById(i - 2), data[i], data[i + 9]));
                }
                return;
            }
            // Entries for a batch are kept only if its header from command 3 has already arrived.
            if (batchId < 0 || batchId >= this.batches.size()) {
                return;
            }
            Batch batch = this.batches.get((int) batchId);
            for (int i = 2; i < limit; i++) {
                batch.items.add(new ChannelEntry((BleChannel) findChannelById(i - 2), data[i], data[i + 9]));
            }
            return;
        } else if (command == 5) {
            // If the chosen period is not in the list within 1e-6, it becomes 1.0 when that is
            // listed, or the first entry otherwise.
            boolean found = false;
            Iterator<Double> it = this.periods.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (Math.abs(it.next() - this.period) < 1.0E-6d) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (this.periods.contains(1.0d)) {
                    this.period = 1.0d;
                } else {
                    this.period = this.periods.get(0);
                }
            }
        } else if (command == 6) {
            // Removes periods shorter than the device minimum in ms, with a 1e-4 tolerance. A
            // minimum of 10 drops 0.001, 0.002 and 0.005, and keeps 0.01; i-- rechecks the element
            // that shifted into place.
            double minPeriodMs = (double) NumberUtil.readInt(data, offset, true);
            for (int i = 0; i < this.periods.size(); i++) {
                if (this.periods.get(i) * 1000.0d + 1.0E-4d < minPeriodMs) {
                    this.periods.remove(i);
                    i--;
                }
            }
            return;
        } else if (command == 7) {
            // Milliseconds to seconds, e.g. 250 gives 0.25.
            this.period = NumberUtil.readInt(data, offset, true) / 1000.0d;
            return;
        } else {
            // Unknown commands leave the state as it is.
            return;
        }

        this.state = 3;
    }

}
