package standin.usb;

import android.hardware.usb.UsbConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the program's USB HID sensor box (RL_SensorBox), not the app: a device is not
 * rebuilt, so this plays one at Android's USB API ({@link UsbStandIn}). It has sensor slots, each
 * holding a sensor's address (a sensor with several ranges takes one slot per range), the reading
 * that the caller sets there in raw units, and five calibration coefficients in the box's memory
 * (NaN where the memory is blank). It answers the commands that the phone sends as HID output
 * reports (period, sensor list, coefficients read and written, start) with input reports computed
 * from that state, keeps the control values (0x0D) and the multiplexer's enabled slots (0x0B) that
 * it is sent. Every period it sends a report: once started, a data report (a counter that wraps at
 * 256, then the reading of every slot); before, as HID devices do at their idle rate, its last
 * report again when the phone has read everything.
 */
public final class SensorBox extends UsbStandIn {
    /** Bytes in every report, both ways; the report descriptor says so at its byte 49. */
    static final int REPORT = 64;
    /** 16-bit words after the command and counter bytes of a report. */
    public static final int SLOTS = (REPORT - 2) / 2;
    /** Data reports that the box holds for the phone; one more is lost, its counter spent. */
    static final int HELD = 32;

    public int periodMs = 100;
    public final int[] addresses = new int[SLOTS];
    /** The reading per slot, raw, as the sensor measures it now. */
    public final int[] readings = new int[SLOTS];
    public final double[][] coefficients = new double[SLOTS][5];
    /** Slots whose coefficient memory is worn out: what is written there does not stay. */
    public final boolean[] worn = new boolean[SLOTS];
    /** The last control value sent per slot (0x0D). */
    public final int[] control = new int[SLOTS];
    /** The slots that the multiplexer enables (0x0B). */
    public final boolean[] mux = new boolean[SLOTS];
    public volatile boolean streaming;
    /** The counter of the next data report. */
    public int counter;
    int lose;
    byte[] last;
    final Runnable tick = this::tick;
    /**
     * Its clock: Robolectric's, on which a test feeds it report by report, or a thread of its own
     * in real time, on which it keeps sending while the phone's main thread waits for readings.
     */
    public boolean realTime;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "sensor box");
        thread.setDaemon(true);
        return thread;
    });

    /** A box with these sensor addresses in its first slots, firmware 2.04. */
    public SensorBox(String serial, int... addresses) {
        super(0x16D0, 0x0B3F, 0x0204, "RL_SensorBox", serial, usbInterface(0, UsbConstants.USB_CLASS_HID,
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT),
                endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT)));
        Arrays.fill(this.addresses, 0xFFFF);
        System.arraycopy(addresses, 0, this.addresses, 0, addresses.length);
        for (double[] slot : coefficients) {
            Arrays.fill(slot, Double.NaN);
        }
    }

    @Override
    public SensorBox plugIn() {
        super.plugIn();
        if (realTime) {
            timer.scheduleAtFixedRate(tick, periodMs, periodMs, TimeUnit.MILLISECONDS);
        } else {
            clock.postDelayed(tick, periodMs);
        }
        return this;
    }

    @Override
    void pull() {
        super.pull();
        timer.shutdownNow();
    }

    void send(byte[] report) {
        in.add(report);
        last = report;
    }

    @Override
    int request(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType == 0x81 && request == 0x06 && value >> 8 == 0x22) {
            return copy(reportDescriptor(), buffer, length);
        }
        if (requestType == 0x21 && request == 0x09) {
            command(Arrays.copyOf(buffer, length));
            return length;
        }
        return -1;
    }

    /** Vendor-defined reports of REPORT bytes: input, two features, output. */
    static byte[] reportDescriptor() {
        int[] items = {0x06, 0x00, 0xFF, 0x09, 0x01, 0xA1, 0x01, 0x15, 0x00, 0x26, 0xFF, 0x00, 0x75, 0x08,
                0x09, 0x02, 0x95, REPORT, 0x81, 0x02,
                0x09, 0x03, 0x95, REPORT, 0xB1, 0x02, 0x35, 0x00, 0x46, 0xFF, 0x00, 0x55, 0x00, 0x65, 0x00,
                0x09, 0x04, 0x95, 0x01, 0xB1, 0x03,
                0x09, 0x05, 0x15, 0x00, 0x26, 0xFF, 0x00, 0x95, REPORT, 0x91, 0x02, 0xC0};
        byte[] bytes = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            bytes[i] = (byte) items[i];
        }
        return bytes;
    }

    @Override
    void received(byte[] data) {
        command(data);
    }

    static ByteBuffer report(int command, int second) {
        return ByteBuffer.allocate(REPORT).order(ByteOrder.LITTLE_ENDIAN).put((byte) command).put((byte) second);
    }

    synchronized void command(byte[] c) {
        ByteBuffer words = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
        int slot = (c[1] & 0xFF) / 5;
        switch (c[0]) {
            case 0x04:
                send(report(0x04, 0).putShort((short) periodMs).array());
                break;
            case 0x00: {
                ByteBuffer list = report(0x00, 0);
                for (int address : addresses) {
                    list.putShort((short) address);
                }
                send(list.array());
                break;
            }
            case 0x15: {
                ByteBuffer reply = report(0x15, c[1]);
                for (double coefficient : coefficients[slot]) {
                    reply.putFloat((float) coefficient);
                }
                send(reply.array());
                break;
            }
            case 0x05:
                send(report(0x05, c[1]).putDouble(coefficients[slot][c[1] % 5]).array());
                break;
            case (byte) 0x85:
                if (!worn[slot]) {
                    coefficients[slot][c[1] % 5] = words.getDouble(2);
                }
                send(report(0x85, c[1]).putDouble(coefficients[slot][c[1] % 5]).array());
                break;
            case 0x02:
                streaming = true;
                break;
            case 0x0D:
                for (int i = 0; i < SLOTS && 2 + 2 * i < c.length; i++) {
                    control[i] = words.getShort(1 + 2 * i) & 0xFFFF;
                }
                break;
            case 0x0B:
                // A slot's second byte enables it.
                for (int i = 0; i < SLOTS && 2 + 2 * i < c.length; i++) {
                    mux[i] = c[2 + 2 * i] != 0;
                }
                break;
        }
    }

    /** The next data reports are lost on the way, their counters spent. */
    public synchronized void lose(int reports) {
        lose += reports;
    }

    /** One period: a data report (the counter, then every slot's reading), or the idle report. */
    synchronized void tick() {
        if (streaming) {
            ByteBuffer data = report(0x02, counter);
            counter = (counter + 1) & 0xFF;
            for (int reading : readings) {
                data.putShort((short) reading);
            }
            if (lose > 0) {
                lose--;
            } else if (in.size() < HELD) {
                send(data.array());
            }
        } else if (last != null && in.isEmpty()) {
            in.add(last);
        }
        if (!realTime) {
            clock.postDelayed(tick, periodMs);
        }
    }
}
