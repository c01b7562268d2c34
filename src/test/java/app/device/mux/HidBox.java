package app.device.mux;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.bus.MeasureMode;
import app.context.ContextHolder;
import device.usb.UsbRequestDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Test double of a USB HID sensor box: UsbHidSensor sends its commands to Robolectric's
 * connection, and the box's reports are read from a script.
 */
public class HidBox extends UsbRequestDevice {
    public static final double[] KEEP = {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    public final ArrayDeque<byte[]> reports = new ArrayDeque<>();

    HidBox() {
        super(null, Shadow.newInstanceOf(UsbDevice.class));
        connection = Shadow.newInstanceOf(UsbDeviceConnection.class);
        deviceVersion = 0x0201; // coefficients come one float64 per request (command 0x05)
    }

    @Override
    public Boolean connect() {
        return true;
    }

    @Override
    public boolean read(byte[] data) {
        byte[] report = reports.poll();
        if (report == null) {
            return false;
        }
        System.arraycopy(report, 0, data, 0, Math.min(report.length, data.length));
        return true;
    }

    /** The app's context as RlApp sets it. */
    public static void context() {
        ContextHolder.instance = null;
        ContextHolder.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * A box with the given period (ms) and sensor addresses by slot, initialized by UsbHidSensor.
     * coefs[slot] are the five coefficients stored in the box (NaN keeps the config's), or null
     * where the box sends none.
     */
    public static UsbHidSensor open(int periodMs, int[] addresses, double[]... coefs) {
        context();
        HidBox box = new HidBox();
        box.reports.add(new byte[]{4, 0, (byte) periodMs, (byte) (periodMs >> 8)});
        byte[] list = new byte[64];
        Arrays.fill(list, 2, 64, (byte) 0xFF);
        for (int slot = 0; slot < addresses.length; slot++) {
            list[2 + 2 * slot] = (byte) addresses[slot];
            list[3 + 2 * slot] = (byte) (addresses[slot] >> 8);
        }
        box.reports.add(list);
        for (int slot = 0; slot < coefs.length; slot++) {
            for (int i = 0; coefs[slot] != null && i < 5; i++) {
                ByteBuffer reply = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
                box.reports.add(reply.put((byte) 5).put((byte) (slot * 5 + i)).putDouble(coefs[slot][i]).array());
            }
        }
        UsbHidSensor sensor = new UsbHidSensor("0000000000000001", "RL_SensorBox", null);
        sensor.tag = box;
        sensor.initialize();
        return sensor;
    }

    /** A data report: counter, then one little-endian 16-bit raw value per slot. */
    public static byte[] packet(int counter, int... raw) {
        byte[] data = new byte[64];
        data[0] = 2;
        data[1] = (byte) counter;
        for (int slot = 0; slot < raw.length; slot++) {
            data[2 + 2 * slot] = (byte) raw[slot];
            data[3 + 2 * slot] = (byte) (raw[slot] >> 8);
        }
        return data;
    }

    /** Runs a measurement: the sensor's read thread takes the packets until the box runs dry. */
    public static void stream(UsbHidSensor sensor, List<byte[]> packets) throws InterruptedException {
        HidBox box = (HidBox) sensor.tag;
        box.reports.add(new byte[64]); // first report is not data: the reader sends the start command
        box.reports.addAll(packets);
        sensor.startRefresh(0, MeasureMode.Experiment);
        sensor.readThread.join();
    }
}
