/*
 * Decodes sample packets from a BLE device into per-channel history arrays and builds the command
 * packets sent back through the BleDevice2 writer. handleData rebuilds a full packet counter from
 * one byte. It then unpacks 12-, 16- or 24-bit samples for each active channel in order and stores
 * them at positions derived from that counter. configure, sendTimeSync and abort each write a
 * command to writeUuid. configure also sends the sampling interval to dataUuid.
 */
package app.ble.device;

import common.util.Clock;
import app.core.Channel;
import app.session.EntryList;
import app.session.MeasureSession;
import app.util.NumberUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommandProtocol extends MeasureSession {
    public String deviceName = null;
    public String writeUuid = null;
    public String dataUuid = null;
    public int protocolVersion = 0;
    public BleWriter writer;

    /**
     * The service argument becomes writeUuid, the target of command writes, and characteristic
     * becomes dataUuid.
     */
    public CommandProtocol(List<Channel> channels, BleWriter writer,
                           String gatt, String characteristic, String service) {
        super(channels);
        this.writer = writer;
        writeUuid = service;
        deviceName = gatt;
        dataUuid = characteristic;
    }

    @Override
    public void handleData(byte[] src) {
        lastTime = Clock.now();
        // a lone 0xFF byte carries no samples
        if (src.length == 1 && src[0] == -1) {
            advance();
            return;
        }
        // An empty packet only refreshes lastTime and does not advance.
        if (src.length == 0)
            return;
        byte src_0 = (byte) src[0];
        DecimalFormat formatter = NumberUtil.formatter;
        int i = src_0 & 0xFF;
        // the first byte holds the low 8 bits of the packet counter
        if (requested) {
            // When requested, a packet is kept only if its counter byte equals the low byte of the
            // first pending index.
            if ((pendingIndexes.get(0) & 0xFF) != i) return;
            currentChannel = pendingIndexes.get(0);
        } else
            currentChannel = ((currentChannel / 256) + (i < currentChannel % 256 ? 1 : 0)) * 256 + i;
        int currentByte = 1;
        boolean optionalCurrentIndex = true;
        BleChannel prev = null;
        int offset = 0;
        // If the packet runs short or a slot falls outside the history, the method returns early.
        // Samples already stored are kept, but the counter stays pending and advance is skipped.
        for (int c = 0; c < activeChannels.size(); ++c) {
            BleChannel activeChannel = (BleChannel) activeChannels.get(c);
            byte[] payload = new byte[2];
            if (activeChannel.resolutionBits == 12) {
                // two 12-bit samples share three bytes
                if (currentByte + 1 >= src.length)
                    return;
                // The first sample of a pair takes a whole byte plus the low nibble of the next
                // byte. The second takes that byte's high nibble and both nibbles of the third
                // byte. Both payloads come out little-endian.
                if (optionalCurrentIndex) {
                    payload[0] = (byte) src[currentByte++];
                    payload[1] = (byte) ((src[currentByte] & 0xF));
                } else {
                    payload[0] = (byte) (((src[currentByte] & 0xF0) >> 4)
                            | ((src[currentByte + 1] & 0xF) << 4));
                    payload[1] = (byte) ((src[currentByte + 1] & 0xF0) >> 4);
                    currentByte += 2;
                }
                optionalCurrentIndex = !optionalCurrentIndex;
            } else if (activeChannel.resolutionBits == 16) {
                if (currentByte + 2 > src.length)
                    return;
                System.arraycopy(src, currentByte, payload, 0, 2);
                currentByte += 2;
            } else if (activeChannel.resolutionBits == 24) {
                if (currentByte + 3 > src.length)
                    return;
                payload = new byte[3];
                System.arraycopy(src, currentByte, payload, 0, 3);
                currentByte += 3;
            }
            // Consecutive entries for the same channel fill successive slots. Example: counter
            // 522, bleDivider 2 and the second entry in a row give offset_f 1045.
            if (prev == activeChannel) ++offset;
            else offset = 0;
            int offset_f = currentChannel * activeChannel.bleDivider + offset;
            final int current = currentIndex;
            double[] values = activeChannel.decodePayload(payload, 0);
            // With several values per payload the slot is scaled by their count, so slot 1045 with
            // two values writes positions 2090 and 2091.
            long start = (long) offset_f * values.length;
            if (offset_f < 0 || start + values.length > activeChannel.history.get(current).length)
                return;
            activeChannel.lastValue = values[values.length - 1];
            if (values.length > 1)
                System.arraycopy(values, 0, activeChannel.history.get(current),
                        offset_f * values.length, values.length);
            else
                activeChannel.history.get(current)[offset_f] = values[0];
            prev = activeChannel;
        }
        // The Integer cast makes List.remove drop the counter value, not the element at that
        // index.
        pendingIndexes.remove((Integer) currentChannel);
        if (requested)
            advance();
    }

    /**
     * After the 20-byte setup command, the interval goes to dataUuid in whole milliseconds (0.5 s
     * gives 500, fractions truncated). A writeCharacteristic on dataUuid with a null value
     * follows.
     */
    @Override
    public void configure(EntryList distributor, double sampling_interval) {
        entries = new EntryList();
        entries.entries = new ArrayList<>(distributor.entries);
        int max_entries = 20;
        // command 0x0E followed by nine dividers and nine modes
        byte[] commands = new byte[max_entries];
        commands[0] = 0x0E;
        commands[1] = 0;
        // Bytes 2-10 carry the dividers of entries 0-8 and bytes 11-19 their mode indexes,
        // each cut to 8 bits, as the 0x8D configuration reply reads them back.
        // Fewer than nine entries throw IndexOutOfBoundsException.
        for (int i = 2; i < max_entries / 2 + 1; ++i)
            commands[i] = (byte) entries.entries.get(i - 2).divider;
        for (int i = max_entries / 2 + 1; i < max_entries; ++i)
            commands[i] = (byte) entries.entries.get(i - 11).modeIndex;
        ((BleDevice2) writer).routeWrite(commands, writeUuid);
        ((BleDevice2) writer).routeWrite(
                NumberUtil.intToBytes((int) (sampling_interval * 1000)),
                dataUuid);
        ((BleDevice2) writer).writeCharacteristic(dataUuid, null);
    }

    public void sendTimeSync() {
        long epochSeconds = new Date().getTime() / 1000;
        // From protocol version 2 the zone's raw offset is added, giving local standard time
        // without daylight saving.
        if (protocolVersion >= 2)
            epochSeconds += Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
        DecimalFormat formatter = NumberUtil.formatter;
        // seconds are sent little-endian after command 0x0B
        byte[] timeData = new byte[]{(byte) ((epochSeconds >> 0) & 0xff), (byte) ((epochSeconds >> 8) & 0xff),
                (byte) ((epochSeconds >> 16) & 0xff), (byte) ((epochSeconds >> 24) & 0xff),
                (byte) ((epochSeconds >> 32) & 0xff), (byte) ((epochSeconds >> 40) & 0xff),
                (byte) ((epochSeconds >> 48) & 0xff), (byte) ((epochSeconds >> 56) & 0xff)};
        // Ten bytes: 0x0B, a zero byte, then the time; 0x01020304 seconds go out as 04 03 02 01
        // and four zeros.
        byte[] timeSyncCommand = new byte[]{0x0B, 0x00, timeData[0], timeData[1],
                timeData[2], timeData[3], timeData[4], timeData[5],
                timeData[6], timeData[7]};
        ((BleDevice2) writer).routeWrite(timeSyncCommand, writeUuid);
    }

    /**
     * Resets state to 1 and clears the batch bookkeeping, then sends the two-byte zero command to
     * writeUuid.
     */
    @Override
    public void abort() {
        state = 1;
        if (batchCount != 0) batchCount = 0;
        flags = 0;
        batches.clear();
        byte[] src = new byte[]{0x0, 0};
        ((BleDevice2) writer).routeWrite(src, writeUuid);
    }
}
