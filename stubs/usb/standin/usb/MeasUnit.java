package standin.usb;

import android.hardware.usb.UsbConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for one of the program's MEAS devices, not the app: a device is not rebuilt, so this
 * plays one at Android's USB API ({@link UsbStandIn}): a USB serial (CDC) bridge to a measuring
 * module on its bus. Its product string names its configuration in res/raw (GlassHouse1:
 * glasshouse1.xml, RLGenerator: rlgenerator.xml). The module has a bus address and a value per
 * sensor id, which the caller sets and which the phone may write (0x0050) or switch (0x0040); it
 * answers the frames that it hears at the line coding that the phone set (115200 baud, 8N1), each
 * frame being address, function (16-bit LE), count, data, the XOR of all the bytes before and a
 * zero: sensor polls (0x0010) with one record per id (id, type 1, float32 LE), writes with an
 * empty reply, switch commands with their records back. Frames to another address, garbled ones,
 * and all of them while the module is switched off, go unanswered.
 */
public final class MeasUnit extends UsbStandIn {
    public final int address;
    /** What each sensor id measures or was set to. */
    public final Map<Integer, Float> values = new ConcurrentHashMap<>();
    /** Every frame that the phone wrote, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    public volatile boolean powered = true;
    int baud;

    public MeasUnit(String product, String serial, int address) {
        super(0x0483, 0x5740, 0x0200, product, serial,
                usbInterface(0, UsbConstants.USB_CLASS_COMM, endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8)),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64),
                        endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64)));
        this.address = address;
    }

    @Override
    int request(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType == 0x21 && request == 0x20 && length >= 7) {
            // SET_LINE_CODING: rate, stop bits, parity, data bits
            baud = buffer[4] == 0 && buffer[5] == 0 && buffer[6] == 8
                    ? ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0) : 0;
            return length;
        }
        return requestType == 0x21 ? length : -1;
    }

    @Override
    synchronized void received(byte[] frame) {
        written.add(frame);
        int xor = 0;
        for (int i = 0; i < frame.length - 2; i++) {
            xor ^= frame[i];
        }
        if (!powered || baud != 115200 || frame.length < 6 || (byte) xor != frame[frame.length - 2]
                || frame[frame.length - 1] != 0 || (frame[0] & 0xFF) != address) {
            return;
        }
        ByteBuffer data = ByteBuffer.wrap(frame, 4, frame.length - 6).slice().order(ByteOrder.LITTLE_ENDIAN);
        int function = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
        int count = frame[3] & 0xFF;
        switch (function) {
            case 0x0010: {
                ByteBuffer records = ByteBuffer.allocate(6 * count).order(ByteOrder.LITTLE_ENDIAN);
                int found = 0;
                for (int i = 0; i < count; i++) {
                    Float value = values.get(data.get(i) & 0xFF);
                    if (value != null) {
                        records.put(data.get(i)).put((byte) 1).putFloat(value);
                        found++;
                    }
                }
                reply(function, found, Arrays.copyOf(records.array(), records.position()));
                break;
            }
            case 0x0040:
                // Switch commands: [command LE16, sensor id, bit], each flipping that bit.
                for (int i = 0; i < count; i++) {
                    int id = data.get(4 * i + 2) & 0xFF;
                    values.put(id, (float) (values.getOrDefault(id, 0f).intValue() ^ 1 << data.get(4 * i + 3)));
                }
                reply(function, count, Arrays.copyOfRange(frame, 4, 4 + 4 * count));
                break;
            case 0x0050:
                for (int i = 0; i < count; i++) {
                    int id = data.get(6 * i) & 0xFF;
                    int type = data.get(6 * i + 1);
                    values.put(id, type == 1 ? data.getFloat(6 * i + 2) : (float) data.getInt(6 * i + 2));
                }
                reply(function, 0, new byte[0]);
                break;
        }
    }

    /** A reply: the address, the function with its top bit set, the count, the records, XOR, 0. */
    void reply(int function, int count, byte[] records) {
        byte[] frame = new byte[records.length + 6];
        frame[0] = (byte) address;
        frame[1] = (byte) function;
        frame[2] = (byte) ((function >> 8) | 0x80);
        frame[3] = (byte) count;
        System.arraycopy(records, 0, frame, 4, records.length);
        for (int i = 0; i < frame.length - 2; i++) {
            frame[frame.length - 2] ^= frame[i];
        }
        in.add(frame);
    }
}
