/*
 * Drives one USB HID measuring device and decodes its stream into per-sensor channels. initialize
 * connects through the UsbRequestDevice held in tag. It asks for the period with command 0x04 and
 * for the sensor list with 0x00, and for each address it reads calibration and builds a MuxChannel
 * through addSensor. startRefresh starts a reader thread that sends 0x02 if needed, then passes
 * each packet to parseData. parseData walks the packet slot by slot, gives each block to the
 * channel with that index and counts samples lost in gaps of the packet counter. Commands go out
 * as HID SET_REPORT control transfers through sendCommand. Replies are taken from the same read
 * stream by matching their first bytes, so command exchanges and the reader thread compete for the
 * same packets.
 */
package app.device.mux;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.context.ContextHolder;
import app.core.Channel;
import app.core.Device;
import app.core.SensorConfig;
import app.log.Logger;
import app.util.NumberUtil;
import device.usb.UsbRequestDevice;

import java.util.Date;

public class UsbHidSensor extends Device
{
    /**
     * The thread currently allowed to read; a new startRefresh replaces it, and the old loop then
     * exits because it is no longer this thread.
     */
    public Thread readThread = null;

    /**
     * The tag passed in is not stored here; callers set tag themselves before initialize.
     */
    public UsbHidSensor(String _code, String _name, Object _tag)
    {
        super(DeviceType.HID, _code, _name, null);
    }

    /**
     * Returns the existing channel when one with this code is already present, so repeated calls
     * do not duplicate it.
     */
    @Override
    public Channel createVirtualChannel(String code, int index)
    {
        Channel channel = super.findChannelByCode(code);
        if (channel != null)
            return channel;

        MuxChannel muxCh = null;

        // The raw config must give at least a name and units; with fewer entries no channel is
        // made and null is returned.
        String[] values = ContextHolder.getInstance().loadRawConfig(code);

        if (values.length < 2)
            return null;

        String name = values[0];
        String units = values[1];

        // Uses the device-wide interval set from the period reply in initialize.
        muxCh = new MuxChannel(index, this, code, name, units, interval);
        if (muxCh.initialize())
            channels.add(muxCh);
        else
            muxCh = null;

        return muxCh;
    }

    /**
     * Besides the base work, closes the USB connection and request held in the tag, then
     * deactivates; errors while closing are only logged, so deactivation still happens.
     */
    @Override
    public void updateChannels()
    {
        super.updateChannels();
        if (tag != null)
        {
            UsbRequestDevice device = (UsbRequestDevice) tag;
            try
            {
                UsbDeviceConnection connection = device.connection;
                if (connection != null)
                    connection.close();
                UsbRequest request = device.request;
                if (request != null)
                    request.close();
            } catch (Throwable e)
            {
                Logger.logDebugThrowable(e);
            }
        }
        deactivate();
    }

    /**
     * Throws ClassCastException if tag holds anything other than a UsbRequestDevice.
     */
    @Override
    public Object getTag()
    {
        UsbRequestDevice device = (UsbRequestDevice) tag;
        return device;
    }

    /**
     * Reloads calibration, then writes coefficients B to F as the five values at the channel's
     * slot; a failed or mismatched write deactivates the sensor.
     */
    @Override
    public void calibrate(Channel channel)
    {
        channel.reloadCalibration();

        double[] mas = new double[5];
        mas[0] = channel.getCoefB();
        mas[1] = channel.getCoefC();
        mas[2] = channel.getCoefD();
        mas[3] = channel.getCoefE();
        mas[4] = channel.getCoefF();
        if (!writeSensorValues(channel.index, mas))
            deactivate();
    }

    /**
     * Stores the values in the channel's current mode before writing them to the device, so the
     * local copy is updated even when the write fails.
     */
    @Override
    public void setChannelValues(Channel channel, double[] mas)
    {
        channel.setCalibData(channel.config.modeIndex, mas);
        if (!writeSensorValues(channel.index, mas))
            deactivate();
    }

    /**
     * The base refresh runs first, so pendingRefresh is set before the reader thread checks it.
     */
    @Override
    public void startRefresh(final double period, final MeasureMode measureMode)
    {
        super.startRefresh(period, measureMode);

        try
        {
            readThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    byte cmd = 0;
                    try
                    {
                        // The first packet decides whether command 0x02 is sent. It is skipped
                        // only when that packet is already a data packet (byte 0 is 2); a failed
                        // read (0) or an exception (-1) always sends it.
                        byte[] b = new byte[((UsbRequestDevice) tag).packetSize];
                        if (((UsbRequestDevice) tag).read(b))
                            cmd = b[0];
                        else
                            cmd = 0;
                    } catch (Exception ex)
                    {
                        Logger.logDebugThrowable(ex);
                        cmd = -1;
                    }

                    try
                    {
                        if (cmd != 2)
                            sendCommand(createCommand((byte) 2));
                        for (Channel ch : channels)
                        {
                            // Channels switch to the new measure mode only after the start command
                            // has gone out.
                            ch.onMeasureMode(period, measureMode);
                        }
                        byte[] b = new byte[64];
                        // Runs until refresh stops, the device goes inactive or a new refresh
                        // starts its own reader. A failed read deactivates the device and ends
                        // the thread.
                        while (pendingRefresh && active && readThread == Thread.currentThread())
                        {
                            if (((UsbRequestDevice) tag).read(b))
                            {
                                // lastUpdateTime is stamped only for successful reads, in
                                // milliseconds.
                                lastUpdateTime = new Date().getTime();
                                parseData(b);
                            }
                            else
                            {
                                deactivate();
                                break;
                            }
                        }
                    } catch (Exception ex)
                    {
                        Logger.logDebugThrowable(ex);
                    }
                }
            });
            readThread.setPriority(Thread.MAX_PRIORITY);
            readThread.setName("readDataHID" + code);
            readThread.start();
        } catch (Exception ex)
        {
            Logger.logDebugThrowable(ex);
        }
    }

    /**
     * Registers the sensor at the given address and slot; returns false only when the device fails
     * to answer or the channel cannot be initialized.
     */
    public boolean addSensor(int addr, int index)
    {
        try
        {
            boolean success = false;
            // The channel code is the address as four upper-case hex digits, e.g. 418 gives
            // "01A2".
            String code = String.format("%04X", addr);
            MuxChannel addCh = (MuxChannel) findChannelByCode(code);
            int index2 = -1;
            if (addCh != null)
            {
                // A sensor already present gets its first disabled mode from index 1 enabled, and
                // the calibration read below goes into that mode instead of a new channel.
                for (int i = 1; i < addCh.config.modeArray.size(); i++)
                {
                    if (!addCh.config.modeArray.get(i).isEnabled)
                    {
                        index2 = i;
                        addCh.config.modeArray.get(i).isEnabled = true;
                        break;
                    }
                }
            }

            if (index2 == -1)
            {
                // An address with no config of at least name and units is skipped and returns
                // true, so initialize carries on with the next address.
                String[] values = ContextHolder.getInstance().loadRawConfig("sensor_" + code);
                if (values.length < 2)
                    return true;

                // Only the first five entries are filled from the device; entries 5 to 7 are NaN.
                double[] mas = new double[8];
                mas[5] = Double.NaN;
                mas[6] = Double.NaN;
                mas[7] = Double.NaN;
                if (!readSensorValues(index, mas))
                    return false;

                String name = values[0];
                String units = values[1];
                // The channel interval comes from the period stored in the tag, e.g. 250 gives
                // 0.25.
                double interval = (double) ((UsbRequestDevice) tag).index * 0.001;

                addCh = new MuxChannel(index, this, code, name, units, interval);
                if (addCh.initialize())
                {
                    success = true;
                    addCh.setCalibData(addCh.config.modeIndex, mas);
                    // A nonzero mode shifts the channel index, e.g. slot 3 with modeIndex 1
                    // becomes index 4; parseData matches slots by this index.
                    if (addCh.config.modeIndex != 0)
                        addCh.index += addCh.config.modeIndex;
                    if (addCh.config.muxEnable)
                        addCh.sendMuxEnable(addCh.device, addCh.index);
                }
                if (!success)
                    return false;

                // The channel is added only after initialize and calibration both succeeded.
                channels.add(addCh);
            }
            else
            {
                double[] mas = new double[8];
                mas[5] = Double.NaN;
                mas[6] = Double.NaN;
                mas[7] = Double.NaN;
                if (!readSensorValues(index, mas))
                    return false;
                addCh.setCalibData(index2, mas);
            }
        } catch (Exception ex)
        {
            Logger.logDebugThrowable(ex);
            return false;
        }
        return true;
    }

    /**
     * Fills mas[0..4] with the five coefficients for slot index; a failed read, or no matching
     * reply within 200 packets, returns false.
     */
    public final boolean readSensorValues(int index, double[] mas)
    {
        // начиная с версии 514 все коэффициенты приходят одним ответом в формате float
        if (((UsbRequestDevice) tag).deviceVersion >= 514)
        {
            try
            {
                byte[] cmd = new byte[((UsbRequestDevice) tag).mode];
                byte[] buffer;
                boolean received = false;
                cmd[0] = (byte) 0x15;
                // Coefficients are numbered five per slot, so slot 2 asks for the block starting
                // at 10.
                cmd[1] = (byte) (index * 5);

                // A short pause comes before the request; the older path below sends its requests
                // with no pause.
                Thread.sleep(20);
                sendCommand(cmd);

                buffer = new byte[cmd.length];
                // Packets that are not the reply are discarded, including data packets the device
                // is streaming.
                for (int i = 0; i < 200 && !received; i++)
                {
                    if (!((UsbRequestDevice) tag).read(buffer))
                        return false;
                    if (buffer[0] == (byte) 0x15 && buffer[1] == (byte) (index * 5))
                        received = true;
                }

                if (!received)
                    return false;

                // The reply carries five 4-byte floats at bytes 2 to 21.
                for (int i = 0; i < 5; i++)
                {
                    byte[] b = new byte[4];
                    System.arraycopy(buffer, 2 + (i * 4), b, 0, b.length);
                    mas[i] = NumberUtil.bytesToFloat(b);
                }
                return true;
            } catch (Exception ex)
            {
                Logger.logDebugThrowable(ex);
                return false;
            }
        }
        else
        {
            try
            {
                byte[] cmd = new byte[((UsbRequestDevice) tag).mode];
                byte[] buffer;
                boolean received = false;
                cmd[0] = (byte) 0x05;
                for (int i = 0; i < 5; i++)
                {
                    // One request per coefficient, e.g. slot 2 asks for 10 through 14, and each
                    // reply holds one 8-byte double at bytes 2 to 9.
                    cmd[1] = (byte) (index * 5 + i);
                    sendCommand(cmd);

                    buffer = new byte[cmd.length];
                    received = false;
                    for (int j = 0; j < 200 && !received; j++)
                    {
                        if (!((UsbRequestDevice) tag).read(buffer))
                            return false;
                        if (buffer[0] == (byte) 0x05 && buffer[1] == cmd[1])
                            received = true;
                    }

                    if (!received)
                        return false;

                    byte[] b = new byte[8];
                    System.arraycopy(buffer, 2, b, 0, b.length);
                    mas[i] = NumberUtil.bytesToDouble(b);
                }
                return true;
            } catch (Exception ex)
            {
                Logger.logDebugThrowable(ex);
                return false;
            }
        }
    }

    /**
     * Sends up to three times, 20 ms apart, with a 2000 ms timeout each; nothing is returned, so a
     * caller learns of a lost command only when its reply does not arrive.
     */
    public void sendCommand(byte[] cmd)
    {
        if (tag != null)
        {
            UsbRequestDevice uh = (UsbRequestDevice) tag;
            // HID SET_REPORT, до трех попыток
            for (int i = 0; i < 3; i++)
                if (uh.connection.controlTransfer(0x21,
                        0x09,
                        0x0300,
                        0x00,
                        cmd,
                        cmd.length,
                        2000) > -1)
                    break;
                else
                    try
                    {
                        Thread.sleep(20);
                    } catch (InterruptedException e)
                    {
                        Logger.logDebugThrowable(e);
                    }
        }
    }

    /**
     * Writes the five coefficients for slot index and checks each echoed value; returns false if
     * any echo differs or never arrives.
     */
    public final boolean writeSensorValues(int index, double[] mas)
    {
        try
        {
            // A reader whose refresh has stopped would still take the next report, which may be
            // an echo below: it is let end first.
            if (readThread != null && !pendingRefresh)
                readThread.join();
            byte[] cmd = new byte[((UsbRequestDevice) tag).mode];
            byte[] buffer;
            boolean received = false;
            // The command buffer has the tag's mode length and must hold at least 10 bytes:
            // command, coefficient number and an 8-byte double.
            cmd[0] = (byte) 0x85;
            boolean success = true;
            for (int i = 0; i < 5; i++)
            {
                cmd[1] = (byte) (index * 5 + i);
                // Each coefficient goes as an 8-byte double at bytes 2 to 9, and the echo is read
                // from the same place.
                System.arraycopy(NumberUtil.doubleToBytes(mas[i]), 0, cmd, 2, 8);
                sendCommand(cmd);

                buffer = new byte[cmd.length];
                received = false;
                for (int j = 0; j < 200 && !received; j++)
                {
                    if (!((UsbRequestDevice) tag).read(buffer))
                        return false;

                    if (buffer[0] == cmd[0] && buffer[1] == cmd[1])
                        received = true;
                }

                if (!received)
                    return false;

                byte[] b = new byte[8];
                System.arraycopy(buffer, 2, b, 0, b.length);
                double value = NumberUtil.bytesToDouble(b);
                // NaN never equals itself, so a NaN echo of a NaN value counts as a match; a
                // mismatch does not stop the loop, so all five are still written.
                if (value != mas[i] && !(Double.isNaN(value) && Double.isNaN(mas[i])))
                    success = false;
            }
            return success;
        } catch (Exception ex)
        {
            Logger.logDebugThrowable(ex);
            return false;
        }
    }

    /**
     * Connects, reads the period and the sensor list, and builds channels; it sets active only
     * when everything succeeds, and any exception returns false.
     */
    public boolean initialize()
    {
        byte[] b;
        final int MIN_DATA_LEN = 2;
        try
        {
            UsbRequestDevice uh = (UsbRequestDevice) tag;
            if (!uh.connect())
                return false;

            // 0x04 - запрос периода
            sendCommand(createCommand((byte) 0x04));
            // An empty reply leaves the period and interval unchanged, and initialization
            // continues.
            b = readResponse((byte) 0x04);
            if (b.length == 0)
                Logger.logDebug("Ответ периода (0x04): ответ пустой");
            else
            {
                // The period is read from bytes 2 and 3 of the reply and kept in the tag's index,
                // which addSensor uses for channel intervals.
                uh.index = NumberUtil.readShort(b, 2, true);
                interval = uh.index * 0.001;
            }

            // 0x00 - запрос списка датчиков
            sendCommand(createCommand((byte) 0x00));
            b = readResponse((byte) 0x00);
            if (b.length == 0)
                Logger.logDebug("Ответ списка датчиков (0x00): ответ пустой");

            // An empty sensor list adds no sensors, but virtual channels are still added and the
            // device still becomes active.
            int len = b.length;
            int addr;
            StringBuilder sensorList = new StringBuilder();
            // Addresses are 2-byte values from byte 2 on, and j is their slot; before version 516
            // only bytes below 32 are read, i.e. at most 15 slots.
            for (int i = MIN_DATA_LEN, j = 0; i < len &&
                    (((UsbRequestDevice) tag).deviceVersion >= 516
                            || i < 32); i += 2, j++)
            {
                addr = NumberUtil.readShort(b, i, true);
                // 0xFFFF marks an empty slot, which still takes up its slot number j.
                if (addr != 0xFFFF)
                    if (!addSensor(addr, j))
                        return false;
                sensorList.append(String.format("%04X", addr));
            }
            // Virtual channels and extra data are set up only after all sensor channels exist.
            addVirtualChannels();
            linkExtraData();
            active = true;
            return true;
        } catch (Exception ex)
        {
            Logger.logDebugThrowable(ex);
            return false;
        }
    }

    /**
     * A zero-filled buffer of the tag's mode length with only the command byte set.
     */
    public byte[] createCommand(byte cmd)
    {
        byte[] data = new byte[((UsbRequestDevice) tag).mode];
        data[0] = cmd;
        return data;
    }

    /**
     * Decodes one data packet; byte 1 is a packet counter from 0 to 255 and the slots start at
     * byte 2.
     */
    public void parseData(byte[] data)
    {
        try
        {
            if (data.length == 0)
                return;
            // Replies to other commands that reach the reader are ignored.
            if (data[0] != 2)
                return;

            int offset = 2;
            int i = 0;

            MuxChannel currentChannel;
            while (offset < data.length)
            {
                currentChannel = null;
                // Slot i belongs to the channel whose index equals i.
                for (Channel ch : channels)
                    if (ch.index == i)
                    {
                        currentChannel = (MuxChannel) ch;
                        break;
                    }

                if (currentChannel == null)
                {
                    if (i == 15) // если индекс == 15, то это Super Fast либо Ultra Fast
                    {
                        // Slot 15 with no channel of its own goes to a super-fast channel first,
                        // otherwise to an ultra-fast one; each takes two 16-byte blocks.
                        for (Channel ch : channels)
                            if (ch.getFastMode() == SensorConfig.SpeedMode.SUPERFAST)
                            {
                                currentChannel = (MuxChannel) ch;
                                break;
                            }
                        if (currentChannel != null)
                        {
                            if (currentChannel.config.isVisible)
                            {
                                // нашли super fast
                                byte[] dataBlock1 = new byte[16];
                                // No bounds check is made here; a packet shorter than two 16-byte
                                // blocks past this offset throws, and the rest of the packet is
                                // then dropped.
                                System.arraycopy(data, offset, dataBlock1, 0, dataBlock1.length);
                                offset += dataBlock1.length;

                                byte[] dataBlock2 = new byte[16];
                                System.arraycopy(data, offset, dataBlock2, 0, dataBlock2.length);

                                // On an even counter the two blocks are swapped, e.g. at counter 4
                                // the second 16 bytes become dataBlock1.
                                int packetIndex = data[1] & 0xff;
                                if (packetIndex % 2 == 0)
                                {
                                    // при чётном номере пакета меняем блоки местами
                                    byte[] swap = dataBlock2;
                                    dataBlock2 = dataBlock1;
                                    dataBlock1 = swap;
                                }

                                // The first packet seen only sets the counter, and only the second
                                // block is taken.
                                if (currentChannel.lastSample == -1)
                                {
                                    currentChannel.lastSample = packetIndex;
                                    // берем только второй блок
                                    currentChannel.receive(dataBlock2, 0);
                                    offset += dataBlock2.length;
                                    continue;
                                }
                                if (currentChannel.lastSample != packetIndex)
                                {
                                    // пакет пришел не следующим по порядку
                                    if (currentChannel.lastSample + 1 != packetIndex &&
                                            (packetIndex != 0 || currentChannel.lastSample != 255))
                                    {
                                        // The gap wraps at 256: last 254 and now 1 gives 3, while
                                        // last 255 and now 0 counts as consecutive.
                                        int delta;
                                        if (packetIndex > currentChannel.lastSample)
                                            delta = packetIndex - currentChannel.lastSample;
                                        else
                                            delta = 256 - (currentChannel.lastSample) + packetIndex;
                                        // In super-fast mode a gap of 3 gives (3 - 2) * 8 = 8 lost
                                        // samples, filled from the first block.
                                        int lostCount = (delta - 2) * 8;
                                        currentChannel.pendingCount += lostCount;
                                        // Дублируем предыдущие значения если были пропущены не все данные
                                        currentChannel.receive(dataBlock1, lostCount);
                                    }
                                    // Consecutive packets deliver only the second block.
                                    currentChannel.lastSample = packetIndex;
                                    currentChannel.receive(dataBlock2, 0);
                                    offset += dataBlock2.length;
                                    continue;
                                }
                            }
                            // A super-fast channel that is hidden, or that sees the same counter
                            // again, leaves its data unread and moves on to the next slot.
                            i++;
                            continue;
                        }

                        // проверяем Ultra Fast
                        for (Channel ch : channels)
                            if (ch.getFastMode() == SensorConfig.SpeedMode.ULTRAFAST)
                            {
                                // Ultra fast uses both blocks of every packet.
                                currentChannel = (MuxChannel) ch;
                                break;
                            }
                        if (currentChannel != null)
                        { // нашли Ultra Fast, читаем 32 байта
                            if (currentChannel.config.isVisible)
                            {
                                byte[] dataBlock1 = new byte[16];
                                System.arraycopy(data, offset, dataBlock1, 0, dataBlock1.length);
                                offset += dataBlock1.length;

                                byte[] dataBlock2 = new byte[16];
                                System.arraycopy(data, offset, dataBlock2, 0, dataBlock2.length);

                                // A gap of 3 adds (3 - 1) * 16 = 32 pending samples, and the first
                                // block is then repeated over that count.
                                int delta;
                                int packetIndex = data[1] & 0xff;
                                if (currentChannel.lastSample == -1)
                                {
                                    currentChannel.lastSample = packetIndex;
                                    delta = 1;
                                }
                                else if (currentChannel.lastSample == packetIndex)
                                {
                                    i++;
                                    continue;
                                }
                                else if (currentChannel.lastSample + 1 != packetIndex &&
                                        (packetIndex != 0 || currentChannel.lastSample != 255))
                                {
                                    if (packetIndex > currentChannel.lastSample)
                                        delta = packetIndex - currentChannel.lastSample;
                                    else
                                        delta = 256 - (currentChannel.lastSample) + packetIndex;

                                    currentChannel.pendingCount += (delta - 1) * 16;
                                }
                                else
                                {
                                    delta = 1;
                                }

                                currentChannel.lastSample = packetIndex;

                                // Дублируем предыдущие значения если были пропущены не все данные
                                currentChannel.receive(dataBlock1, (delta - 1) * 16);
                                currentChannel.receive(dataBlock2, 0);
                                offset += dataBlock2.length;
                                continue;
                            }
                            i++;
                            continue;
                        }

                        // A slot with no channel is skipped as 2 bytes.
                        offset += 2;
                    }
                    else
                        offset += 2;
                }
                else if (currentChannel.config.isVisible &&
                        currentChannel.getFastMode() != SensorConfig.SpeedMode.SUPERFAST &&
                        currentChannel.getFastMode() != SensorConfig.SpeedMode.ULTRAFAST)
                {
                    // The width of each channel's slot is given by getDataBytes.
                    int count = currentChannel.getDataBytes(); // кол-во считываемых байтов
                    final byte[] dataBlock = new byte[count];
                    System.arraycopy(data, offset, dataBlock, 0, dataBlock.length);
                    offset += dataBlock.length;

                    // The same counter twice delivers nothing, but the offset has still moved past
                    // the block.
                    int packetIndex = data[1] & 0xff;
                    if (currentChannel.lastSample == -1)
                    {
                        currentChannel.lastSample = packetIndex;
                        currentChannel.receive(dataBlock, 0);
                    }
                    else if (currentChannel.lastSample != packetIndex)
                    {
                        int delta;
                        if (currentChannel.lastSample + 1 != packetIndex &&
                                (packetIndex != 0 || currentChannel.lastSample != 255))
                        {
                            if (packetIndex > currentChannel.lastSample)
                                delta = packetIndex - currentChannel.lastSample;
                            else
                                delta = 256 - (currentChannel.lastSample) + packetIndex;
                            // A gap of 3 adds 2 to pendingCount, and receive fills those 2 samples
                            // from the current block.
                            currentChannel.pendingCount += delta - 1;
                        }
                        else
                        {
                            delta = 1;
                        }

                        currentChannel.lastSample = packetIndex;
                        currentChannel.receive(dataBlock, (delta - 1));
                    }
                }
                else
                    offset += 2;
                // Slots are numbered in packet order, so i must advance in step with offset.
                i++;
            }

            // Computed values are updated once per packet, only for calculated (virtual) and visible
            // channels.
            for (Channel ch : channels)
                if (ch.calculated)
                    if (ch.config.isVisible)
                        ch.updateCalculated();
        } catch (Exception ex)
        {
            Logger.logDebugThrowable(ex);
        }
    }

    /**
     * Waits for the reply whose first byte is cmd, reading at most 200 packets and sleeping 10 ms
     * after each.
     */
    public byte[] readResponse(byte cmd)
    {
        byte[] buffer = null;
        byte[] b = null;
        boolean received = false;
        for (int i = 0; i < 200 && !received; i++)
        {
            b = new byte[((UsbRequestDevice) tag).packetSize];
            // A failed read ends the wait at once, and an empty array is returned.
            if (!((UsbRequestDevice) tag).read(b))
                break;
            buffer = b;
            if (buffer[0] == cmd)
                received = true;
            try
            {
                // The sleep also follows the matching packet, so each successful reply costs at
                // least 10 ms more.
                Thread.sleep(10);
            } catch (InterruptedException e)
            {
                Logger.logDebugThrowable(e);
            }
        }

        // Callers check for the empty array rather than for null.
        if (!received)
            return new byte[0];

        return buffer;
    }
}
