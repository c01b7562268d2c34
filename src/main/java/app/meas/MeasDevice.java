/*
 * Drives a measuring device over a USB bulk serial link with a small framed protocol: each frame
 * holds an address, a two-byte function code low byte first, an item count, a payload, an XOR
 * checksum byte and a zero byte. loadConfig reads the device XML, creates the sensor channels and
 * opens the transport. startRefresh and checkRefresh then start worker threads that build request
 * frames with buildRequests and send a new round whenever pendingRequests drops to zero. Replies
 * arrive in handleResponse, which checks the checksum, decodes records by reply code (request code
 * plus 0x8000) and pushes values into the matching channels when countPeriods says a channel is
 * due. pendingRequests is the counter shared by the sending threads and the response callback, and
 * lastUpdateTime feeds the twenty second silence check in the measuring thread.
 */
package app.meas;

import android.util.Pair;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.context.ContextHolder;
import app.core.Channel;
import app.core.Device;
import app.core.SensorConfig.ConversionPoint;
import app.log.Logger;
import app.usb.serial.SerialDataProcessor;
import app.usb.serial.UsbSerialConfig;
import app.util.NumberUtil;
import device.usb.DeviceConfig;
import device.usb.UsbBulkDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.core.Persister;

/**
 * Implements the serial callback so the transport delivers each received frame to handleResponse
 * on this device.
 */
@SuppressWarnings({"AssignmentUsedAsCondition", "PointlessArithmeticExpression"})
public class MeasDevice extends Device implements SerialDataProcessor.Callback {
    // Created fresh by connect or loadConfig; every send goes through it, so one of those must
    // have run before any worker thread starts.
    public SerialDataProcessor transport = null;
    // Whole last received frame as uppercase hex, two digits per byte.
    public String lastHex = "";
    // Raised by one for each frame the worker threads send and lowered in handleResponse; the
    // threads send a new round only once it is zero or below, and they reset negative values to
    // zero.
    public int pendingRequests = 0; //отправленных но не обработанных запросов
    public Thread controlThread, calcThread;

    // Read from the device config and passed as the third argument of every transport.send.
    public boolean waitMaster;
    // Wall-clock milliseconds minus the start offset given to startRefresh, so now minus this
    // value is the elapsed measuring time including that offset.
    public long calcStartTime;
    // Local address from the device config, used by connect for its opening frame.
    public byte address;

    // Returns how many data periods a channel is behind at the given elapsed time in seconds; the
    // workers use above zero as "due" and above one as "gap to fill".
    public int countPeriods(Channel linkChannel, double time) {
        int addc;
        try {
            if (linkChannel.config.isSlave) {
                long controltime = (new Date().getTime() - 0);
                double send = (double) controltime * 0.001;
                return (send > 0.5 ? 1 : 0);
            } else {
                // Number of sample slots in one data period: baseRate times periodDiv over the
                // sample period, rounded to a whole number; e.g. 0.5 * 2 / 0.1 gives 10.
                int dataPeriod = (int) NumberUtil.roundDecimals((((double) linkChannel.baseRate) *
                        (double) linkChannel.config.periodDiv) / linkChannel.getSamplePeriod(), 0, false);
                // Slot the channel should have reached, looking 0.8 s ahead plus one whole period;
                // with time 2.0, sample period 0.1 and dataPeriod 10 this is 28 + 10 = 38.
                int dataIndex = (int) ((time + 0.8d) / linkChannel.getSamplePeriod() + dataPeriod);
                // Periods missing between that slot and the channel's writePos; writePos 18 gives
                // (38 - 18) / 10 = 2, and zero or less means nothing is due.
                addc = (int) NumberUtil.roundDecimals((dataIndex - linkChannel.writePos) / dataPeriod, 0, false);
            }
        } catch (Exception e) {
            // Any exception is logged and treated as nothing due.
            Logger.logDebugThrowable(e);
            addc = 0;
        }
        return addc;
    }

    // Opens a new transport on the USB device held in tag and hands it a 0x60 frame with no
    // payload for the configured address; if building that frame fails, null is passed instead.
    public boolean connect() {
        byte[] beef = null;
        try {
            byte[] data = new byte[]{};
            beef = buildFrame(address, 0x60, 0, data);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
        transport = new SerialDataProcessor();
        transport.listener = this;
        return transport.open((UsbBulkDevice) tag, beef, false);
    }

    // Decodes one received frame and stores its values in the channels; every path shown except
    // 0x8005 and unknown codes settles one outstanding request.
    @Override
    public void handleResponse(byte[] buf1) {
        try {
            // An empty or missing frame still settles one outstanding request, so the workers can
            // send again.
            if (buf1 == null || buf1.length == 0) {
                pendingRequests--;
                return;
            }

            lastHex = "";
            for (int i = 0; i < buf1.length; i++) {
                lastHex += String.format("%02X", buf1[i]);
            }

            //checksum
            int crc2 = 0;
            // XOR of every byte except the two trailing ones, the same sum buildFrame writes.
            for (int i = 0; i < buf1.length - 2; i++) {
                crc2 ^= buf1[i];
            }

            // A frame passes only when the low byte of the XOR matches the second-to-last byte and
            // the last byte is zero.
            boolean crcOk = ((byte) crc2 == buf1[buf1.length - 2] && buf1[buf1.length - 1] == 0);

            if (!crcOk) {
                pendingRequests--;
                return;
            }

            byte deviceAddress = buf1[0];
            // Reply code, low byte first, as buildFrame writes it; replies carry the request code
            // plus 0x8000.
            int opLE = NumberUtil.readShort(buf1, 1, true);
            ArrayList<UsbSerialConfig> configs = new ArrayList<>();

            // Item count from the header; each branch reads this many records.
            int dataLen = buf1[3];

            // Each record is six bytes: sensor index, value type, then four value bytes; e.g.
            // record j = 2 starts at byte 4 + 12 = 16.
            if (opLE == 0x8010) { //ответ на запрос по датчикам
                for (int j = 0; j < dataLen; j++) {
                    int offset = 4 + j * 6;

                    byte index = buf1[offset];
                    byte type = buf1[offset + 1];
                    double value = Double.NaN;

                    // Unknown types leave the value as NaN.
                    switch (type) {
                        case 1: //float
                            value = NumberUtil.bytesToFloat(Arrays.copyOfRange(buf1, offset + 2, offset + 6));
                            break;
                        case 2: //int
                            value = NumberUtil.bytesToInt(Arrays.copyOfRange(buf1, offset + 2, offset + 6));
                            break;
                        case 3: //bool
                            value = buf1[offset + 2] != 0 ? 1 : 0;
                            break;
                    }

                    UsbMeasSensor chan2 = null;
                    // The channel is matched on both sensor id and the frame's device address.
                    for (int i = 0; i < channels.size(); i++) {
                        UsbMeasSensor lchan = (UsbMeasSensor) channels.get(i);
                        if (lchan.sensorId == index && lchan.deviceAddress == deviceAddress) {
                            chan2 = lchan;
                            break;
                        }
                    }

                    if (chan2 != null) {
                        // Elapsed seconds since calcStartTime decide whether the channel is due; a
                        // value is stored only when at least one period is missing.
                        int times = countPeriods(chan2, (new Date().getTime() - calcStartTime) * 0.001d);
                        if (times > 0) {
                            chan2.updateValue(value, 0);
                        }
                    }
                }

                // Marks the device as heard from, for the twenty second check in the measuring
                // thread.
                lastUpdateTime = new Date().getTime();
                pendingRequests--;
                return;
            }
            // Records here vary in length: index, four-byte counter, type, then for types 0x21 and
            // 0x24 a two-byte sample count low byte first, then the samples, one byte each for
            // 0x21 and four bytes for the other types.
            if (opLE == 0x8011) { //значения со счетчиком
                int offset = 4;
                for (int j = 0; j < dataLen; j++) {
                    byte index = buf1[offset + 0];
                    offset++;

                    int countLE = NumberUtil.bytesToInt(Arrays.copyOfRange(buf1, offset, offset + 4));

                    offset += 4;
                    byte type = buf1[offset + 0];
                    offset++;

                    // Other types carry a single sample.
                    int acount = 1;
                    switch (type) {
                        case 0x21:
                        case 0x24:
                            acount = (buf1[offset + 1] & 0xFF) << 8 | (buf1[offset] & 0xFF);
                            offset += 2;
                            break;
                    }

                    UsbMeasSensor chan2 = null;
                    for (int i = 0; i < channels.size(); i++) {
                        // Unlike the 0x8010 branch, only the sensor id is compared here.
                        if (channels.get(i).sensorId == index) {
                            chan2 = (UsbMeasSensor) this.channels.get(i);
                            break;
                        }
                    }

                    if (chan2 != null) {
                        // lastUpdate2 holds the last counter accepted for this channel; zero means
                        // none yet in this session.
                        if (chan2.lastUpdate2 == 0) {
                            //первое чтение за текущую сессию
                            byte cindex = buf1[offset + acount * (type == 0x21 ? 1 : 4)];
                            if (cindex == index) {
                                offset += acount * (type == 0x21 ? 1 : 4);
                                continue;
                            }
                        }

                        int idxShift = 0;
                        // Counters at or below the last accepted one are repeats: their samples
                        // are stepped over so the following record is read from the right place.
                        if (countLE <= chan2.lastUpdate2) {
                            offset += acount * (type == 0x21 ? 1 : 4);
                            continue;
                        }
                        int countDifference = 0;
                        // Counter ticks between consecutive samples; e.g. a counter rising from
                        // 1000 to 1400 over 4 samples gives 100.
                        if (chan2.lastUpdate2 > 0) {
                            long cntDiff = countLE - chan2.lastUpdate2;
                            countDifference = (int) cntDiff / acount;
                        } else {
                            //берем только последнюю точку
                            offset += (type == 0x21 ? 1 * (acount - 1) : 4 * (acount - 1));
                            idxShift = acount - 1;
                        }

                        List<Double> vals = new ArrayList();
                        for (int i = idxShift; i < acount; i++) {
                            double value = 0;
                            int offs2 = 0;
                            switch (type) {
                                case 1:
                                    value = NumberUtil.bytesToFloat(Arrays.copyOfRange(buf1, offset, offset + 4));
                                    offs2 += 4;
                                    break;
                                case 2:
                                    value = NumberUtil.bytesToInt(Arrays.copyOfRange(buf1, offset, offset + 4));
                                    offs2 += 4;
                                    break;
                                // Booleans still take four bytes, matching the step used when
                                // records are skipped.
                                case 3:
                                    value = buf1[offset] != 0 ? 1 : 0;
                                    offs2 += 4;
                                    break;
                                case 0x21:
                                    value = buf1[offset];
                                    offs2 += 1;
                                    break;
                                case 0x24:
                                    value = NumberUtil.bytesToFloat(Arrays.copyOfRange(buf1, offset, offset + 4));
                                    offs2 += 4;
                                    break;
                            }

                            // Multi-sample records are collected for resampling; a single sample
                            // is stored only when the channel is due, and only then does its
                            // counter become the accepted one.
                            if (acount > 1) {
                                vals.add(value);
                            } else {
                                int times = countPeriods(chan2, (new Date().getTime() - calcStartTime) * 0.001d);
                                if (times > 0) {
                                    if (!chan2.deviceCode.equals("PN35")) {
                                        chan2.deviceCode.equals("n");
                                    }
                                    chan2.lastUpdate2 = countLE;
                                    chan2.updateValue(value, 0);
                                }
                            }
                            offset += offs2;
                        }

                        if (acount > 1 && vals.size() > 0) {
                            List<Double> vals2;

                            // Target spacing is the sample period in milliseconds, e.g. 0.1 s
                            // gives 100, compared with the counter ticks per sample; a first read
                            // has spacing 0 and one kept sample, so it passes through unchanged.
                            int etlU = (int) (1000d * chan2.getSamplePeriod());
                            vals2 = resample(vals, countDifference, etlU);

                            for (int k = 0; k < vals2.size(); k++) {
                                chan2.updateValue(vals2.get(k), 0);
                            }

                            // Recording the counter after pushing makes a repeat of this block
                            // fall into the stale check above.
                            chan2.lastUpdate2 = countLE;
                        }
                    }
                }

                lastUpdateTime = new Date().getTime();
                pendingRequests--;
                return;
            }
            // Nine-byte records: two bytes not read here, then index, status type, value type and
            // four value bytes.
            if (opLE == 0x8020 || opLE == 0x8030) {
                for (int j = 0; j < dataLen; j++) {
                    NumberUtil.readShort(buf1, 4, true);
                    int offset = 4 + j * 9;

                    byte index = buf1[offset + 2];
                    byte statusType = buf1[offset + 3];
                    byte type = buf1[offset + 4];

                    Object oval = "";

                    switch (type) {
                        case 1: //float
                            oval = NumberUtil.bytesToFloat(Arrays.copyOfRange(buf1, offset + 5, offset + 9));
                            break;
                        case 2: //int
                            oval = NumberUtil.bytesToInt(Arrays.copyOfRange(buf1, offset + 5, offset + 9));
                            break;
                        case 3: //bool
                            oval = buf1[offset + 5] != 0;
                            break;
                    }

                    UsbMeasSensor chan2 = null;
                    double nval = 0;
                    // The decoded object becomes a double; booleans give 1 or 0, and an unknown
                    // type stays the empty string and gives 0.
                    if (oval instanceof Double) {
                        nval = (Double) oval;
                    }
                    if (oval instanceof Integer) {
                        nval = (Integer) oval;
                    }
                    if (oval instanceof Float) {
                        nval = (Float) oval;
                    }
                    if (oval instanceof Boolean) {
                        nval = (Boolean) oval ? 1 : 0;
                    }

                    // Each record goes to the first PAHPATPMainOnOff channel at the frame's
                    // address; the record's own index does not select the channel.
                    for (int i = 0; i < channels.size(); i++) {
                        if (channels.get(i).deviceCode.equals("PAHPATPMainOnOff") && channels.get(i).deviceAddress == deviceAddress) {
                            chan2 = (UsbMeasSensor) this.channels.get(i);
                            break;
                        }
                    }

                    if (chan2 != null) {
                        chan2.updateValue(nval, 0);
                    }
                }

                lastUpdateTime = new Date().getTime();
                pendingRequests--;
                return;
            }
            if (opLE == 0x8005) {
                // Four-byte counter from the start of the payload.
                int countLE = NumberUtil.bytesToInt(Arrays.copyOfRange(buf1, 4, 8));

                configs.add(new UsbSerialConfig(String.valueOf(countLE)));
            }
        } catch (Exception e) {
            // Any decoding failure, such as a frame shorter than its header promises, is logged
            // and still settles one outstanding request.
            Logger.logDebugThrowable(e);
            pendingRequests--;
        }
    }

    // Sends one 0x40 frame with a four-byte payload: id as two bytes low byte first, then ct and
    // et; nothing is sent if the frame could not be built.
    public void writeValue(byte address, int id, byte ct, byte et) {
        byte[] arr5 = null;
        try {
            byte[] arr2 = new byte[4 * 1];
            for (int i = 0; i < 1; i++) {
                int j = i * 4;
                NumberUtil.putShortLE(arr2, 0 + j, id);
                arr2[j + 2] = ct;
                arr2[j + 3] = et;
            }

            arr5 = buildFrame(address, 0x40, 1, arr2);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
        try {
            if (arr5 != null) {
                transport.send(arr5, 200, waitMaster);
            }
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    @Override
    public void setChannelValues(Channel chan, double[] vals) {
    }

    // Returns an existing channel with the same code instead of creating a duplicate.
    @Override
    public Channel createVirtualChannel(String templateName, int ordering) {
        Channel vchan = findChannelByCode(templateName);
        if (vchan != null) return vchan;

        // Raw config comes back as XML then title; fewer than two entries or no XML yields null.
        String[] xmlt = ContextHolder.getInstance().loadRawConfig(templateName);
        if (!(xmlt.length >= 2) || xmlt[0] == null) {
            return null;
        }

        String xml = xmlt[0];
        String title = xmlt[1];

        vchan = new UsbMeasSensor(ordering, this, templateName, xml, title, interval);

        // Only a channel whose initialize succeeds is added to channels, so a failed template
        // leaves nothing behind.
        if (vchan.initialize()) {
            channels.add(vchan);
            return vchan;
        }

        return null;
    }

    @Override
    public void calibrate(Channel chan) {
    }

    // Builds a frame as address, function low then high byte, quantity, data, XOR of all earlier
    // bytes, 0; e.g. address 1, function 0x0010, quantity 2 and data 03 05 give 01 10 00 02 03 05
    // 15 00. Any failure, e.g. null data, is logged and returns null.
    @SuppressWarnings("SameParameterValue")
    public final byte[] buildFrame(byte address, int function, int quantity, byte[] data) {
        byte[] buff = null;

        try {
            // Four header bytes, the payload, then checksum and terminator.
            byte[] arr1 = new byte[4 + data.length + 2];
            arr1[0] = address;
            arr1[1] = (byte) (function & 0x00FF);
            arr1[2] = (byte) ((function & 0xFF00) >> 8);
            arr1[3] = (byte) quantity;

            for (int i = 0; i < data.length; i++) {
                arr1[i + 4] = data[i];
            }

            int crc = 0;
            for (int i = 0; i < arr1.length - 2; i++) {
                crc ^= arr1[i];
            }

            // Only the low byte of the XOR is kept; the closing zero is what handleResponse checks
            // for.
            arr1[arr1.length - 2] = (byte) crc;
            arr1[arr1.length - 1] = (byte) 0x00;
            buff = arr1;

            StringBuilder log = new StringBuilder();
            for (int i = 0; i < arr1.length; i++) {
                log.append(String.format("%02X", arr1[i]).toUpperCase());
            }
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }

        return buff;
    }

    // Control loop for slave channels: runs while the inherited pendingRefresh flag is clear and
    // refreshed and active are set, and sends a round of requests each time no request is
    // outstanding.
    private Runnable controlProcess(final List<byte[]> buffs) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    while (!pendingRefresh && refreshed && active) {
                        if (pendingRequests <= 0) {
                            //очищаем список отправленных запросов к устройству
                            pendingRequests = 0;

                            for (int i = 0; i < buffs.size(); i++) {
                                boolean send = false;
                                for (Channel chan : channels) {
                                    // A request is sent only if some slave channel at its device
                                    // address, the first byte of the frame, is due.
                                    if (chan.config.isSlave && chan.deviceAddress == buffs.get(i)[0]) {
                                        int times2 = countPeriods(chan, 0);
                                        if (times2 > 0)
                                            send = true;
                                    }
                                }

                                if (send) {
                                    // Raised before the send, so a reply handled right away is
                                    // matched against this increment.
                                    pendingRequests++;
                                    transport.send(buffs.get(i), 200, waitMaster);
                                }
                            }
                        }
                        
                        // Short pause keeps the loop from spinning while replies are outstanding.
                        Thread.sleep(5);
                    }

                    refreshed = false;
                } catch (Exception e) {
                    Logger.logDebugThrowable(e);
                }
            }
        };
    }

    // Runs the base refresh check, then starts a control thread for slave channels unless one is
    // still alive or no slave request can be built.
    @Override
    public void checkRefresh() {
        try {
            super.checkRefresh();

            if (controlThread != null && controlThread.isAlive())
                return;

            final List<byte[]> buffs = new ArrayList();
            boolean writed = buildRequests(buffs, true);
            if (!writed)
                return;

            controlThread = new Thread(controlProcess(buffs));
            controlThread.setPriority(5);
            controlThread.setName("ControlWorkProcess" + code);
            controlThread.start();
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    // Returns the expected reply length after the four-byte header, including checksum and
    // terminator; buff is the request frame and hdr the expected reply header from makeHeader.
    public final int payloadLength(byte[] buff, byte[] hdr) {
        int size = 0;
        int payloadSize = 0;

        int op = NumberUtil.readShort(hdr, 1, true);
        switch (op) {
            case 0x8010:
            case 0x8011:
                byte offset = 0;
                // For 0x8011 each sample counts four bytes more than the channel's valueSize.
                if (op == 0x8011)
                    offset = 4;

                byte deviceAddress = buff[0];
                byte len = buff[3];

                for (int z = 0; z < len; z++) {
                    // Sensor ids are read from the request frame, one byte each after the header.
                    byte index = buff[4 + z];
                    UsbMeasSensor channel = null;
                    for (int i = 0; i < this.channels.size(); i++) {
                        if (this.channels.get(i).sensorId == index && this.channels.get(i).deviceAddress == deviceAddress) {
                            channel = (UsbMeasSensor) this.channels.get(i);
                            break;
                        }
                    }

                    if (channel != null) {
                        int sc = channel.sampleCount;
                        payloadSize += (channel.valueSize + offset) * sc;
                    }
                }

                // Two bytes more for checksum and terminator; e.g. two 0x8010 sensors with
                // valueSize 6 and one sample each give 2 + 12 = 14.
                size = 2 + payloadSize;
                break;
            case 0x8020:
            case 0x8030:
                // Fixed-size records: nine bytes each for status replies, four for 0x8040 and
                // 0x8005, none for 0x8050; any other code gives 0.
                size = 2 + hdr[3] * 9;
                break;
            case 0x8040:
            case 0x8005:
                size = 2 + hdr[3] * 4;
                break;
            case 0x8050:
                size = 2;
                break;
        }

        return size;
    }

    // Loads the device XML, applies its settings, creates one channel per configured sensor and
    // opens the transport; returns false when the config is missing or unreadable or anything
    // fails.
    public boolean loadConfig() {
        try {
            // Without a label the physical name is used, lowercased and without hyphens, e.g.
            // MEAS-12 becomes meas12.
            String name = label.isEmpty() ? physName.toLowerCase().replace("-", "") : label;
            String[] xmlt = ContextHolder.getInstance().loadRawConfig(name);
            if (!(xmlt.length >= 2) || xmlt[0] == null) {
                return false;
            }

            String xstr = xmlt[0];

            Persister persister = new Persister();
            DeviceConfig config = null;
            try {
                // Non-strict read, so XML elements that DeviceConfig does not map are ignored
                // instead of failing the parse.
                config = persister.read(DeviceConfig.class, xstr, false);
            } catch (Exception e) {
                Logger.logDebugThrowable(e);
            }

            if (config == null)
                return false;

            this.interval = config.period;
            this.address = config.localAddress;
            this.waitMaster = config.isWaitMaster;

            // autoRefresh keeps its previous value when the config omits the flag.
            if (config.isEnabledControlCalc != null) {
                this.autoRefresh = config.isEnabledControlCalc;
            }

            for (DeviceConfig.SensorConfig sensor : config.sensorArray) {
                // Each configured sensor is created with ordering -1; templates that fail to load
                // are skipped.
                Channel c = createVirtualChannel(sensor.template, -1);
                if (c != null) {
                    sensor.applyTo(c);
                }
            }

            linkExtraData();

            transport = new SerialDataProcessor();
            transport.listener = this;
            // Unlike connect, the transport is opened without an initial frame.
            return transport.open((UsbBulkDevice) tag, null, false);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            return false;
        }
    }

    // Measuring loop: tells each channel about the start, then polls all channels, fills gaps with
    // NaN and stops the device after twenty seconds without a decoded reply.
    private Runnable calcProcess(final double time, final MeasureMode mode) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    for (Channel chan : channels) {
                        chan.onMeasureMode(time, mode);
                    }

                    // Backdates the start by the given offset, e.g. time 2.5 sets calcStartTime to
                    // now minus 2500 ms.
                    calcStartTime = new Date().getTime() - (int) (time * 1000);
                    List<byte[]> buffs = new ArrayList();
                    // All channels are polled here, not only slaves; with no buildable request the
                    // thread ends at once.
                    boolean writed = buildRequests(buffs, false);
                    if (!writed)
                        return;

                    while (pendingRefresh && active) {
                        // lastUpdateTime is set by handleResponse on decoded sensor and status
                        // replies.
                        long countl = (new Date().getTime() - lastUpdateTime);
                        if (countl >= 20000) {
                            //если двадцать секунд нет ответа - то отключаю
                            deactivate();
                            return;
                        }

                        if (pendingRequests <= 0) {
                            //очищаем список отправленных запросов к устройству
                            pendingRequests = 0;

                            long count = (new Date().getTime() - calcStartTime);
                            for (int i = 0; i < buffs.size(); i++) {
                                boolean send = false;
                                for (Channel lchan : channels) {
                                    if (lchan.deviceAddress == buffs.get(i)[0]) {
                                        // Periods missing for this channel at the current elapsed
                                        // time.
                                        int times2 = countPeriods(lchan, count / 1000.0);
                                        if (times2 > 1) {
                                            // More than one missing period is a gap: addc is its
                                            // length in seconds, (times2 - 1) data periods; e.g.
                                            // times2 3, dataPeriod 10 and sample period 0.1 give
                                            // 2.0 s.
                                            double addc = (times2 - 1) * (int) NumberUtil.roundDecimals(((double) lchan.baseRate * (double) lchan.config.periodDiv) / lchan.getSamplePeriod(), 0, false) * lchan.getSamplePeriod();
                                            if (lchan.device.active && lchan.config.isVisible) {
                                                // Converted back to sample slots, 20 in that
                                                // example, and filled with NaN only for visible
                                                // non-slave channels of an active device.
                                                int times = (int) (Math.ceil(addc / lchan.getSamplePeriod()) + 0.000001d);
                                                if (!lchan.config.isSlave && times > 0) {
                                                    lchan.pushBatch(times, Double.NaN, "lastvalue");
                                                }
                                            }
                                        }
                                        // Any due channel at the address, slave or not, makes the
                                        // request go out.
                                        if (times2 > 0)
                                            send = true;
                                    }
                                }

                                if (send) {
                                    pendingRequests++;
                                    transport.send(buffs.get(i), 200, waitMaster);
                                }
                            }
                        }
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    Logger.logDebugThrowable(e);
                }
            }
        };
    }

    // After the base class starts the refresh, launches the measuring thread at maximum priority
    // unless one is already alive, in which case it only logs.
    @SuppressWarnings("deprecation")
    @Override
    public void startRefresh(final double time, final MeasureMode mode) {
        try {
            super.startRefresh(time, mode);

            if (calcThread != null && calcThread.isAlive()) {
                Logger.logDebug("Calc thread already started");
                return;
            }

            calcThread = new Thread(calcProcess(time, mode));
            calcThread.setPriority(10);
            calcThread.setName("reqdataMEAS" + code);
            calcThread.start();
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    // From a request frame, builds the reply header to expect and the payload length that follows
    // it.
    public Pair<byte[], Integer> makeHeader(byte[] buff) {
        try {
            byte[] command = new byte[4];

            command[0] = buff[0];
            // Reply code is the request code plus 0x8000, e.g. 0x0010 becomes 0x8010.
            int op = NumberUtil.readShort(buff, 1, true) + 0x8000;
            command[1] = (byte) (op & 0x00FF);
            command[2] = (byte) ((op & 0xFF00) >> 8);
            command[3] = buff[3];

            // For sensor replies the count becomes the total samples of the requested sensors,
            // e.g. sensors with sampleCount 1 and 3 give 4.
            if (op == 0x8010 || op == 0x8011) {
                byte deviceAddress = buff[0];
                byte len = buff[3];

                int totals = 0;
                for (int z = 0; z < len; z++) {
                    byte index = buff[4 + z];
                    UsbMeasSensor channel = null;
                    for (int i = 0; i < this.channels.size(); i++) {
                        if (this.channels.get(i).sensorId == index && this.channels.get(i).deviceAddress == deviceAddress) {
                            channel = (UsbMeasSensor) this.channels.get(i);
                            break;
                        }
                    }

                    if (channel != null) {
                        int sc = channel.sampleCount;
                        totals += sc;
                    }
                }
                command[3] = (byte) totals;
            }

            // 0x8050 replies carry no items and 0x8005 replies carry one.
            if (op == 0x8050) {
                command[3] = 0;
            }
            if (op == 0x8005) {
                command[3] = 1;
            }

            // payloadLength takes sensor ids from the request and counts from this header.
            int len = payloadLength(buff, command);
            return new Pair<>(command, len);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }

        // On failure an empty header and length 0 are returned.
        return new Pair<>(new byte[]{}, 0);
    }

    // Passes the MEAS type, code and msg to the base device.
    public MeasDevice(String code, String msg, Object tag) {
        super(DeviceType.MEAS, code, msg, null);
    }

    // After the base update, closes any open transport, forgets outstanding requests and
    // deactivates the device.
    @Override
    public void updateChannels() {
        try {
            super.updateChannels();
            if (transport != null) {
                transport.close();
            }
            pendingRequests = 0;
            deactivate();
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    // Fills buffs with one 0x0010 sensor request per device address, then one 0x20 status request
    // per PAHPATPMainOnOff channel; returns whether any frame was added.
    public final boolean buildRequests(List<byte[]> buffs, boolean onlySlaves) {
        boolean writed = false;

        //формируем запрос
        List<Integer> deviceAddrs = new ArrayList<>();
        for (Channel chan : channels) {
            // With onlySlaves set, non-slave channels add no address and no sensor id.
            if (onlySlaves && !chan.config.isSlave)
                continue;
            
            // Negative addresses are left out, and each address is listed once.
            if (chan.deviceAddress >= 0 && !deviceAddrs.contains(chan.deviceAddress)) {
                deviceAddrs.add(chan.deviceAddress);
            }
        }

        //сначала запросы по датчикам
        for (Integer deviceAddress : deviceAddrs) {
            byte[] arr5 = null;
            try {
                List<Byte> sensorIds = new ArrayList<>();
                for (int i = 0; i < this.channels.size(); i++) {
                    if (onlySlaves && !this.channels.get(i).config.isSlave)
                        continue;
                    
                    // Sensor ids are narrowed to one byte each; negative ids are left out.
                    if (this.channels.get(i).deviceAddress == (byte) (int) deviceAddress && this.channels.get(i).sensorId >= 0) {
                        sensorIds.add((byte) this.channels.get(i).sensorId);
                    }
                }

                int szBytes = sensorIds.size() * 1;
                if (szBytes != 0) {
                    byte[] arr2 = new byte[szBytes];
                    for (int i = 0; i < sensorIds.size(); i++) {
                        int j = i * 1;
                        arr2[0 + j] = sensorIds.get(i);
                    }

                    arr5 = buildFrame((byte) (int) deviceAddress, 0x0010, sensorIds.size(), arr2);
                }
            } catch (Exception e) {
                Logger.logDebugThrowable(e);
            }

            // An address with no sensor ids makes the whole method return false, even if frames
            // were already added.
            if (arr5 == null)
                return false;

            buffs.add(arr5);
        }

        //потом запросы по уставкам
        for (Channel chan : channels) {
            byte[] arr5 = null;

            // Status request payload: status address low byte first, then status index and status
            // type.
            if (chan.deviceCode.equals("PAHPATPMainOnOff")) {
                try {
                    byte[] data = new byte[1 * 4];
                    int addr = chan.statusAddress;
                    byte[] bi = new byte[]{(byte) (addr & 0x00FF), (byte) ((addr & 0xFF00) >> 8)};
                    System.arraycopy(bi, 0, data, 0, 2);
                    data[2] = (byte) (int) chan.statusIndex;
                    data[3] = (byte) (int) chan.statusType;

                    arr5 = buildFrame((byte) chan.deviceAddress, 0x20, 1, data);
                } catch (Exception e) {
                    Logger.logDebugThrowable(e);
                }

                buffs.add(arr5);
            }
        }

        if (buffs.size() != 0)
            writed = true;

        return writed;
    }

    // Re-spaces samples that are countDifference apart onto steps of etalonDifference by linear
    // interpolation; e.g. three samples 200 apart with target 100 give six values at 0, 100, up to
    // 500, the last one extrapolated.
    public final List<Double> resample(List<Double> samples, int countDifference, int etalonDifference) {
        List<Double> vals2 = samples;
        
        // Equal spacing, or spacing zero as after a first read, returns the samples unchanged.
        if (countDifference != etalonDifference && countDifference != 0) {
            try {
                List<ConversionPoint> inputs = new ArrayList<>();
                for (int i = 0; i < samples.size(); i++) {
                    ConversionPoint n = new ConversionPoint();
                    n.x = i * countDifference;
                    n.y = samples.get(i);

                    inputs.add(n);
                }

                vals2 = new ArrayList<>();
                int delt = (countDifference * samples.size() / etalonDifference);

                for (int i = 0; i < (countDifference * samples.size()); i += etalonDifference) {
                    double inter2 = interpolate(i, inputs);
                    vals2.add(inter2);
                }
            } catch (Exception ex) {
                // On failure null is returned.
                vals2 = null;
                Logger.logDebugThrowable(ex);
            }
        }

        return vals2;
    }

    // Linear interpolation over points ordered by x; past either end it extrapolates from the
    // first or last segment. Fewer than two points returns the input itself, and any failure gives
    // NaN.
    public double interpolate(double value, List<ConversionPoint> points) {
        try {
            double result;
            if (points.size() < 2)
                return value;

            //поиск скольжением
            int i = 1;
            ConversionPoint ps = points.get(0);
            ConversionPoint pe = points.get(1);
            // Slides the segment forward while value is at or past its right point, stopping at
            // the last segment; e.g. points at 0, 200, 400 and value 500 use 200 to 400, giving
            // y(200) plus 1.5 times that segment's rise.
            while (i < points.size() - 1 && value >= points.get(i).x) {
                ps = pe;
                pe = points.get(++i);
            }

            result = ps.y + (pe.y - ps.y) * (value - ps.x) / (pe.x - ps.x);
            return result;
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            return Double.NaN;
        }
    }

    // Builds a single-item frame whose six-byte payload matches the 0x8010 record layout: index,
    // type, four value bytes. Types 1 and 2 need a Double and type 3 a Boolean; a boolean fills
    // only the first value byte, and other types send four zero bytes. A wrong value class is
    // logged and gives null.
    public final byte[] buildShortFrame(byte address, int function, byte index, byte type, Object v) {
        byte[] buff = null;

        try {
            byte[] arr2 = new byte[(2 + 4) * 1];
            for (int i = 0; i < 1; i++) {
                int j = i * (2 + 4);
                arr2[0 + j] = index;
                arr2[1 + j] = type;

                byte[] bval = new byte[4];
                switch (type) {
                    case 1: //float
                        bval = NumberUtil.floatToBytes((float) (double) (Double) v);
                        break;
                    case 2: //int
                        bval = NumberUtil.intToBytes((int) (double) (Double) v);
                        break;
                    case 3: //bool
                        bval = (Boolean) v ? new byte[]{(byte) 1} : new byte[]{(byte) 0};
                        break;
                }

                System.arraycopy(bval, 0, arr2, 2 + j, bval.length);
            }

            buff = buildFrame(address, function, 1, arr2);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }

        return buff;
    }

    // Builds a 0x30 frame with one eight-byte item: the function argument as a two-byte address
    // low byte first, index, type, setMode, then four value bytes. setMode picks the encoding: 1
    // needs a Float, 2 and 3 an Integer, and other modes send zeros. A wrong value class is logged
    // and gives null.
    public final byte[] buildLongFrame(byte address, int function, byte index, byte type, byte setMode, Object v) {
        byte[] buff = null;

        try {
            byte[] arr2 = new byte[1 * (2 + 1 + 1 + 4)];
            int adr = function;
            byte[] bi = new byte[]{(byte) (adr & 0x00FF), (byte) ((adr & 0xFF00) >> 8)};
            System.arraycopy(bi, 0, arr2, 0, 2);
            arr2[2] = index;
            arr2[3] = type;
            arr2[4] = setMode;

            byte[] bval = new byte[4];
            switch (setMode) {
                case 1: //float
                    bval = NumberUtil.floatToBytes((Float) v);
                    break;
                case 2:
                case 3:
                    bval = NumberUtil.intToBytes((Integer) v);
                    break;
            }

            System.arraycopy(bval, 0, arr2, 5, bval.length);

            buff = buildFrame(address, 0x30, 1, arr2);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }

        return buff;
    }
}
