/*
 * Represents one Bluetooth device: it builds channels from the codes the hardware reports, applies
 * per-channel mode and resolution settings, and drives the hardware through GATT characteristic
 * writes. There are two write paths. writeCharacteristic sends at once, while enqueueWrite adds to
 * commandQueue, where only the head is in flight; checkResponse either dequeues the head when the
 * echo matches, which sends the next command, or resends the head. Expected order: addChannels for
 * the code list, applyConfig for the configuration bytes (it creates the CommandProtocol dataSet
 * and sets interval), then startRefresh to start and applyPending to stop. The integer state is
 * shared: 2 or 3 allows notifications, startRefresh and applyPending need 2, and calibration
 * writes set 5, which the start and stop paths wait on.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.res.AssetManager;

import app.bus.DeviceType;
import app.context.ContextHolder;
import app.core.Channel;
import app.core.Device;
import app.log.Logger;
import app.bus.MeasureMode;
import app.util.NumberUtil;
import common.util.Clock;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BleDevice2 extends Device implements BleWriter {
    public String firmwareVersion;
    public String hwVersion;
    /**
     * Rebuilt by startRefresh: each visible channel appears bleDivider times, in channel-index
     * order.
     */
    public List<Channel> selectedChannels = new ArrayList<>();
    public String deviceType;
    public BleDeviceListener transport;
    /**
     * The head entry is the write in flight; it is removed only by dequeueCommand (through a
     * matching checkResponse) or by the clear in updateChannels.
     */
    public ArrayList<CharacteristicValue> commandQueue = new ArrayList<>();

    public String statusText = "";

    /**
     * isActive counts states 3, 4 and 5 as active; setState notifies the listener only on a real
     * change.
     */
    public int state = 1;

    public BleDevice2(String code, String physName, String address) {
        super(DeviceType.BLE, code, physName, null);
    }

    /**
     * Also active while the data set is in state 4 or 5, even if the device state is not.
     */
    public boolean isActive() {
        if( this.state == 3 || this.state == 4 || this.state == 5)
            return true;

        return dataSet != null && (dataSet.state == 5 || dataSet.state == 4);
    }

    /**
     * Returns the first asset named Bluetooth_<name>_<hw>_<fw>.<ext> whose name and hardware match
     * and whose firmware is a newer build of the same release, or an empty string. Example:
     * firmwareVersion 1.4.9, hwVersion B and the file Bluetooth_Foo_B_1.4.12.bin on device Foo
     * give release 1.4 on both sides, and build 9 < 12 returns that file.
     */
    public String findFirmwareFile() {
        AssetManager assets = ContextHolder.getInstance().application.getAssets();
        String[] fileNames;

        try {
            fileNames = assets.list("firmware");
            if (fileNames == null)
                return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        for (String fileName : fileNames) {
            if(!fileName.startsWith("Bluetooth_" + physName))
                continue;

            int iDelims1 = fileName.indexOf("_");
            int iDelims2 = fileName.indexOf("_", iDelims1 + 1);
            int iDelims3 = fileName.indexOf("_", iDelims2 + 1);
            String name = fileName.substring(iDelims1 + 1, iDelims2);
            String hwVer = fileName.substring(iDelims2 + 1, iDelims3);
            String fwVer = fileName.substring(iDelims3 + 1, fileName.lastIndexOf("."));

            if (!physName.equals(name) || !hwVersion.equals(hwVer))
                continue;

            // Release is everything before the last dot, so files for another release are never
            // offered.
            String currFwRelease = firmwareVersion.substring(0, firmwareVersion.lastIndexOf("."));
            String targetFwRelease = fwVer.substring(0, fwVer.lastIndexOf("."));
            if (!currFwRelease.equals(targetFwRelease))
                continue;

            String currBuild = firmwareVersion.substring(firmwareVersion.lastIndexOf(".") + 1);
            String targetBuild = fwVer.substring(fwVer.lastIndexOf(".") + 1);
            // The builds are compared as integers, so 12 ranks above 9, which a string comparison
            // would reverse.
            if (Integer.valueOf(currBuild) < Integer.valueOf(targetBuild))
                return fileName;
        }

        return "";
    }

    @Override
    public Channel createVirtualChannel(String code, int index) {
        // An existing channel with the same code is reused, so repeated calls do not duplicate
        // channels.
        Channel virtualChannel = findChannelByCode(code);
        if (virtualChannel != null)
            return virtualChannel;

        String[] columns = ContextHolder.getInstance().loadRawConfig(code);
        if (columns.length < 2)
            return null;

        // columns[0] becomes the channel name and columns[1] its symbol; the channel joins
        // channels only if initialize succeeds, otherwise null is returned.
        virtualChannel = new BleChannel(index, this, code, columns[0], columns[1], interval);
        if(virtualChannel.initialize()) {
            channels.add(virtualChannel);
            return virtualChannel;
        }

        return null;
    }

    @Override
    public void addVirtualChannels() {
        super.addVirtualChannels();

        if(physName.equals("RL_WindExt")) {
            ArrayList<String> wxtChannels = new ArrayList<>();
            wxtChannels.add("CD04");
            wxtChannels.add("CD05");
            wxtChannels.add("CD06");
            wxtChannels.add("CD07");
            wxtChannels.add("CD08");

            // The indexes start at 500, outside the 0..8 slots that startRefresh and
            // sendModeIndexes scan, so these virtual channels are never sent to the hardware;
            // being marked calculated, they are refreshed by flushPending.
            int wxtIndex = 500;
            for(String code : wxtChannels) {
                Channel virtualChannel = (BleChannel) createVirtualChannel(code, wxtIndex++);
                if (virtualChannel != null)
                    virtualChannel.calculated = true;
            }
        }
    }

    /**
     * Unchanged text is ignored; listener.onDeviceAdded serves as the change notification, and it
     * fires only while the device is active.
     */
    public final void setStatusText(String text) {
        if(statusText.equals(text))
            return;

        statusText = text;
        if(active && listener != null) {
            listener.onDeviceAdded(this, null);
        }
    }

    public void setState(int state) {
        if(this.state == state)
            return;

        // Unlike setStatusText, this notifies the listener whether or not the device is active.
        this.state = state;
        if(listener != null) {
            listener.onDeviceAdded(this, null);
        }
    }

    @Override
    public void updateChannels() {
        try {
            super.updateChannels();

            if (dataSet != null) {
                // After the base refresh, the data set, state and status are reset to their idle
                // values and queued commands are dropped, so no stale command is resent; any
                // exception is only logged.
                dataSet.state = 1;
            }

            setStatusText("");
            setState(1);
            deactivate();
            commandQueue.clear();
        } catch (Exception ex) {
            Logger.logDebugThrowable(ex);
        }
    }

    @Override
    public void calibrate(Channel ch) {
        ch.reloadCalibration();
        // Gathers eight values, coefficients B to F and calibration values 6 to 8 of the current
        // mode; writeChannelValues sends them as two frames of four.
        double[] channelData = new double[] {
                ch.getCoefB(),
                ch.getCoefC(),
                ch.getCoefD(),
                ch.getCoefE(),
                ch.getCoefF(),
                ch.getCalibValue(6, ch.config.modeIndex),
                ch.getCalibValue(7, ch.config.modeIndex),
                ch.getCalibValue(8, ch.config.modeIndex)
        };

        // A failed write deactivates the device.
        if (this.writeChannelValues(ch, channelData)) {
            return;
        }

        this.deactivate();
    }

    @Override
    public void setChannelValues(Channel ch, double[] channelData) {
        // The values are stored on the channel for its current mode before they are sent.
        ch.setCalibData(ch.config.modeIndex, channelData);

        if (this.writeChannelValues(ch, channelData)) {
            return;
        }

        this.deactivate();
    }

    @Override
    public void startRefresh(double curAmbit, MeasureMode mode) {
        try {
            super.startRefresh(curAmbit, mode);

            int waitCount = 0;

            // Waits up to ten times 200 ms, about two seconds, while a calibration write holds
            // state 5; it starts only if the state ends up as 2.
            if (this.state != 2) {
                while (this.state == 5 && ++waitCount <= 10) {
                    Thread.sleep(200);
                }

                if (this.state != 2) {
                    return;
                }
            }

            selectedChannels.clear();
            for (Channel item: channels) {
                item.onMeasureMode(curAmbit, mode);
            }

            // The start frame holds opcode 1, a zero byte, then one byte per channel index 0 to 8
            // with its bleDivider, or 0 when the channel is missing, inactive or hidden.
            byte[] data = new byte[11];
            data[0] = 1;
            data[1] = 0;

            Channel theChannel;
            for(int i = 2; i < 11; ++i) {
                theChannel = findChannelByIndex(i - 2);

                if (theChannel != null && theChannel.device.active && theChannel.config.isVisible) {
                    data[i] = (byte)theChannel.bleDivider;

                    // A divider of 3, for example, adds the channel three times, so
                    // selectedChannels lists one entry per expected sample slot.
                    for(int j = 0; j < data[i]; ++j) {
                        selectedChannels.add(theChannel);
                    }
                } else {
                    data[i] = 0;
                }
            }

            enqueueWrite("BA9B0012-F83F-4083-9B8D-F5A41A959C4F", data);
        } catch (Exception ex) {
            Logger.logDebugThrowable(ex);
        }

    }

    public void sendModeIndexes() {
        try {
            // Opcode 3 frame: byte 1 stays 0 and bytes 2 to 10 carry the mode index of channels 0
            // to 8, with 0 for missing channels.
            byte[] data = new byte[11];
            data[0] = 3;
            for(int i = 2; i < 11; ++i) {
                Channel theChannel = this.findChannelByIndex(i - 2);
                if (theChannel != null) {
                    data[i] = (byte)theChannel.config.modeIndex;
                }
            }

            this.enqueueWrite("BA9B0012-F83F-4083-9B8D-F5A41A959C4F", data);
        } catch (Exception ex) {
            Logger.logDebugThrowable(ex);
        }

    }

    public boolean writeChannelValues(Channel ch, double[] channelData) {
        try
        {
            // State 5 makes startRefresh and applyPending wait while these frames go out.
            this.state = 5;

            byte[] buffer = new byte[18];
            buffer[0] = 12;
            // The channel index sits in the high nibble and the mode in the low one, for example
            // index 2 and mode 1 give 0x21; both must stay below 16 to remain distinct.
            buffer[1] = (byte)(ch.index << 4 | ch.config.modeIndex);

            int i;
            for(i = 0; i < 4; ++i) {
                byte[] temp = NumberUtil.floatToBytes((float)channelData[i]);

                // Each value is written as a four-byte float at offsets 2, 6, 10 and 14, so
                // channelData needs at least eight entries across both frames.
                System.arraycopy(temp, 0, buffer, i * 4 + 2, 4);
            }

            this.enqueueWrite("BA9B0012-F83F-4083-9B8D-F5A41A959C4F", buffer);

            // Blocks the calling thread for one second between the opcode 12 and opcode 13 frames.
            Thread.sleep(1000);
            buffer = new byte[18];
            buffer[0] = 13;
            buffer[1] = (byte)(ch.index << 4 | ch.config.modeIndex);

            for(i = 0; i < 4; ++i) {
                byte[] temp = NumberUtil.floatToBytes((float)channelData[i + 4]);

                System.arraycopy(temp, 0, buffer, i * 4 + 2, 4);
            }

            this.enqueueWrite("BA9B0012-F83F-4083-9B8D-F5A41A959C4F", buffer);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void applyPending(MeasureMode mode) {
        try {
            // The pending flag is cleared first, so one pending request triggers at most one stop.
            if (pendingRefresh) {
                pendingRefresh = false;

                int waitCount = 0;
                if (this.state != 2) {
                    while (this.state == 5 && ++waitCount <= 10) {
                        Thread.sleep(200);
                    }

                    if (this.state != 2) {
                        return;
                    }
                }

                byte[] data = new byte[11];
                // An opcode 1 frame with every divider left at 0.
                data[0] = 1;
                enqueueWrite("BA9B0012-F83F-4083-9B8D-F5A41A959C4F", data);

                // Changes only Android's local notification flag for that characteristic;
                // per-channel measure-mode preparation follows.
                disableNotify("BA9B0011-F83F-4083-9B8D-F5A41A959C4F");
                for (Channel item : channels) {
                    item.prepareMeasureMode(mode);
                }
            }
        } catch (Exception ex) {
            Logger.logDebugThrowable(ex);
        }

    }

    // Adds a channel for every 16-bit code in the data that is not yet known
    public final void addChannels(byte[] data) {
        int offset = 0;
        int index = 0;
        try {
            // Each two-byte slot is one channel index, so a 65535 slot is skipped but still uses
            // its index and later channels keep their positions.
            for (; index < data.length / 2; index++) {
                int code = NumberUtil.readShort(data, offset, true);
                offset += 2;
                if (code != 65535) {
                    // Formats the code as four uppercase hex digits, for example 2565 becomes
                    // 0A05.
                    String codeText = String.format("%04X", code);
                    String[] columns = ContextHolder.getInstance().loadRawConfig(codeText);
                    // Channels are added without initialize; applyConfig later calls
                    // configureModes, which does it.
                    if (columns.length >= 2 && (BleChannel) findChannelByCode(codeText) == null) {
                        BleChannel channel = new BleChannel(index, this, codeText, columns[0], columns[1], interval);
                        channels.add(channel);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logDebugThrowable(ex);
        }
    }

    public void flushPending() {
        // Only channels marked calculated, such as the virtual ones, are recomputed here.
        for (Channel item : channels) {
            if (item.calculated) {
                item.updateCalculated();
            }
        }
    }

    public final int getFirmwareMajor() {
        // For example 3.1.7 gives 3, which applyConfig uses as the protocol version.
        String[] parts = firmwareVersion.split("\\.");
        if(parts.length <= 0)
            return 0;

        return Integer.parseInt(parts[0]);
    }

    public final void applyConfig(byte[] data) {
        try {
            DecimalFormat format = NumberUtil.formatter;
            boolean isVerSet = false;

            int index = 0;
            boolean zero = true;

            // Reads two bytes per channel: index steps once in the body and once in the loop
            // update, while i counts the channels.
            for(int i = 0; i < data.length / 2; index += 1) {
                char majorMode = (char)(data[index] & 255);
                if (majorMode != 0) {
                    zero = false;
                }

                index += 1;
                char customControlMode = (char)(data[index] & 255);
                // The low seven bits give the mode count; bit 0x80 means 12-bit resolution,
                // otherwise bit 0x20 means 24-bit, else 16. For example, 0x85 gives five modes at
                // 12 bits.
                customControlMode &= 127;
                char resolutionBits = (char)(data[index] & 224);
                int resolution = 16;
                if ((resolutionBits & 128) == 128) {
                    resolution = 12;
                } else if ((resolutionBits & 32) == 32) {
                    resolution = 24;
                }

                BleChannel theChannel = (BleChannel)findChannelByIndex(i);
                if (theChannel == null) {
                    i += 1;
                } else {
                    Boolean initSuccessful = theChannel.configureModes(0, customControlMode, resolution);
                    if (!initSuccessful) {
                        // Channels whose configuration fails are dropped from the device.
                        this.channels.remove(theChannel);
                        i += 1;
                    } else {
                        for(int j = 0; j < theChannel.countEnabledModes() && j < customControlMode; ++j) {
                            // Queues opcode 10 for each enabled mode, up to the count, and adds
                            // opcode 11 for modes whose calibration value 5 is set.
                            byte[] buffer = new byte[] { 10, (byte)(theChannel.index << 4 | j)};

                            this.enqueueWrite("BA9B0012-F83F-4083-9B8D-F5A41A959C4F", buffer);
                            if (!Double.isNaN(theChannel.getCalibValue(5, j))) {
                                // A fresh array: the queue still holds the opcode 10 one.
                                buffer = new byte[2];
                                buffer[0] = 11;
                                buffer[1] = (byte)(theChannel.index << 4 | j);
                                enqueueWrite("BA9B0012-F83F-4083-9B8D-F5A41A959C4F", buffer);
                            }
                        }

                        i += 1;
                    }
                }
            }

            // Mode indexes are sent only when at least one first byte of a pair is nonzero.
            if (!zero) {
                this.sendModeIndexes();
            }

            CommandProtocol protocol = new CommandProtocol(this.channels, this, "BA9B0031-F83F-4083-9B8D-F5A41A959C4F", "BA9B0033-F83F-4083-9B8D-F5A41A959C4F", "BA9B0032-F83F-4083-9B8D-F5A41A959C4F");
            // The new protocol replaces any earlier data set, is told the firmware major version,
            // and is aborted before use.
            dataSet = protocol;
            protocol.protocolVersion = getFirmwareMajor();
            dataSet.abort();

            writeCharacteristic("BA9B0002-F83F-4083-9B8D-F5A41A959C4F", null);

            isVerSet = false;
            Iterator iterator = this.channels.iterator();

            label415:
            while(true) {
                Channel channel;
                do {
                    do {
                        if (!iterator.hasNext()) {
                            // The scan reaches this point only after every channel has been
                            // checked; interval becomes 0.05 and is copied to every channel's
                            // baseRate if any BLE channel has baseRate × periodDiv below about
                            // 0.1, otherwise it is 0.1.
                            if (isVerSet) {
                                this.interval = 0.05D;
                                iterator = this.channels.iterator();

                                while(iterator.hasNext()) {
                                    channel = (Channel)iterator.next();
                                    channel.baseRate = this.interval;
                                }
                            } else {
                                this.interval = 0.1D;
                            }

                            // Sent in milliseconds, 50 or 100, as four bytes to the BA9B0013
                            // characteristic.
                            double interval = this.interval * 1000.0D;
                            byte[] data2 = new byte[4];
                            NumberUtil.putIntBytes(data2, 4, 0, (int)interval);
                            writeCharacteristic("BA9B0013-F83F-4083-9B8D-F5A41A959C4F", data2);
                            // Only in state 3 with nothing queued does the reset go out right
                            // away.
                            if (this.state == 3 && this.commandQueue.size() == 0) {
                                sendReset();
                            }
                            break label415;
                        }
                        channel = (Channel)iterator.next();
                    } while(channel.device.type != DeviceType.BLE);
                } while(!(channel.baseRate * (double)channel.config.periodDiv < 0.09999D));

                isVerSet = true;
            }
        } catch (Exception ex) {
            Logger.logDebugThrowable(ex);
        }

    }

    public final void sendReset() {
        // Writes a null value to the same characteristic that receives the interval.
        writeCharacteristic("BA9B0013-F83F-4083-9B8D-F5A41A959C4F", null);
    }

    /**
     * sendNextChunk reads 18 bytes from dataBuffer at dataOffset for each frame.
     */
    public byte[] dataBuffer = new byte[0];
    public int dataOffset = 0;
    public long startTime = Long.MAX_VALUE;
    public int packetCount = 0;

    public final void sendNextChunk() {
        // Long.MAX_VALUE marks that no chunk has been sent yet; the first call records the start
        // time and resets the packet count.
        if (startTime == Long.MAX_VALUE) {
            startTime = Clock.now();
            packetCount = 0;
        } else {
            ++packetCount;
            long avgTime = (Clock.now() - startTime) / (long)packetCount;
        }

        // Nothing is sent while fewer than 18 bytes remain past dataOffset; a frame is 20 bytes,
        // with the header bytes 14 and -35 before the chunk.
        if(dataBuffer.length >= dataOffset + 18) {
            byte[] temp = new byte[20];
            temp[0] = 14;
            temp[1] = -35;
            System.arraycopy(dataBuffer, dataOffset, temp, 2, 18);
            writeCharacteristic("BA9B0012-F83F-4083-9B8D-F5A41A959C4F", temp);
        }
    }


    public final void dequeueCommand() {
        if (commandQueue.size() > 0) {
            // After the head is removed, the new head is written directly, keeping exactly one
            // queued command in flight.
            commandQueue.remove(0);

            if (this.commandQueue.size() > 0) {
                writeCharacteristic(this.commandQueue.get(0).uuid, this.commandQueue.get(0).value);
            }
        }
    }

    // Compares the response with the pending command; resends the command on mismatch
    public final boolean checkResponse(byte[] data, int start, int stop) {
        // Returns false when nothing is pending. Otherwise it compares bytes start to stop-1 of
        // the response with the head command's value, so both arrays must cover that range.
        if (commandQueue.size() == 0) {
            return false;
        }
        int i;

        boolean matches = true;

        for(i = start; i < stop; ++i) {
            if (data[i] != commandQueue.get(0).value[i]) {
                matches = false;
                break;
            }
        }

        if (matches) {
            dequeueCommand();
            return true;
        } else {
            String uuid = commandQueue.get(0).uuid;
            byte[] value = commandQueue.get(0).value;

            // On a mismatch the head stays queued and is written again with the last flag set to
            // true.
            if (transport != null) {
                ((GattManager) ((BleManager) transport).bleCallback).queueWrite((String)tag, uuid, value, true);
            }
            return false;
        }
    }

    public void readCharacteristic(String uuid) {
        // Only in state 2 or 3, and only with a transport; it enables notifications for the uuid
        // rather than issuing a read.
        if (this.state == 3 || this.state == 2) {
            if (transport == null) {
                return;
            }
            else {
                ((GattManager) ((BleManager) transport).bleCallback).enableNotification((String)tag, uuid);
            }
        }
    }

    public void disableNotify(String uuid) {
        if (this.state == 3 || this.state == 2) {
            if (transport == null) {
                return;
            }

            // The GATT device is looked up by this device's tag; if it has no connection or the
            // characteristic is unknown, nothing changes.
            BleDevice bleDevice = ((GattManager) ((BleManager) transport).bleCallback).devices.get((String)tag);
            if(bleDevice != null && bleDevice.gatt != null) {
                BluetoothGattCharacteristic ch = bleDevice.charsByUuid.get(uuid);
                if(ch != null) {
                    bleDevice.gatt.setCharacteristicNotification(ch, false);
                }
            }
        }
    }

    public final void writeCharacteristic(String uuid, byte[] value) {
        // Skips commandQueue entirely, so these writes are never checked by checkResponse; without
        // a transport they are dropped.
        if(transport == null)
            return;

        ((GattManager) ((BleManager) transport).bleCallback).queueWrite((String)tag, uuid, value, false);
    }

    public void enqueueWrite(String uuid, byte[] value) {
        commandQueue.add(new CharacteristicValue((String)tag, uuid, value));

        // Sends now only if the queue was empty; otherwise the value waits until dequeueCommand
        // reaches it.
        if (commandQueue.size() == 1) {
            writeCharacteristic(uuid, value);
        }
    }

    public void routeWrite(byte[] data, String uuid) {
        // Only the BA9B0032 characteristic goes through the acknowledged queue; others are written
        // directly.
        if (uuid.equals("BA9B0032-F83F-4083-9B8D-F5A41A959C4F")) {
            enqueueWrite(uuid, data);
        } else {
            writeCharacteristic(uuid, data);
        }

    }

    @Override
    public Object getTag() {
        return (String)tag;
    }
}
