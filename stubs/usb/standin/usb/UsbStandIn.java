package standin.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in, not the app: what the USB device stand-ins share. A device is not rebuilt; each one
 * plays its part at Android's USB API. It is plugged in through Robolectric's UsbManager with the
 * user's permission, and {@link ShadowUsbConnection} hands it what the phone sends: its descriptors
 * (made from its identity), control transfers and bulk writes. What it sends back waits in its IN
 * queue, oldest first, until the phone reads it. A device answers a request at once; what it sends
 * on its own time (data at a rate) goes through a Handler on the main looper, so it comes as the
 * test runs Robolectric's clock (a sensor box may keep real time instead, see SensorBox).
 */
public abstract class UsbStandIn {
    static final Map<String, UsbStandIn> PLUGGED = new ConcurrentHashMap<>();
    static final String PROGRAM = "ru.rl.rl4";
    static int made;

    public final UsbDevice device;
    final String product;
    final String serial;
    final int release;
    final UsbInterface[] interfaces;
    final Handler clock = new Handler(Looper.getMainLooper());
    /** What the device has sent and the phone has not read yet. */
    final LinkedBlockingDeque<byte[]> in = new LinkedBlockingDeque<>();
    /** Requests of the phone that wait for the device's next report. */
    final AtomicInteger asked = new AtomicInteger();

    UsbStandIn(int vendorId, int productId, int release, String product, String serial, UsbInterface... interfaces) {
        this.product = product;
        this.serial = serial;
        this.release = release;
        this.interfaces = interfaces;
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++made), vendorId, productId, 0, 0, 0,
                "RL", product, "1.0", new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    static UsbEndpoint endpoint(int address, int type, int size) {
        return new UsbEndpoint(address, type, size, 1);
    }

    static UsbStandIn at(UsbDevice device) {
        return device == null ? null : PLUGGED.get(device.getDeviceName());
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Plugs the device in; the user has let the program use it. Robolectric's UsbManager keeps its
     * devices and permissions in static tables, filled here without starting the program, so that
     * a test that starts the program later has the device there from the start.
     */
    public UsbStandIn plugIn() {
        PLUGGED.put(device.getDeviceName(), this);
        ReflectionHelpers.<Map<String, UsbDevice>>getStaticField(ShadowUsbManager.class, "usbDevices")
                .put(device.getDeviceName(), device);
        ReflectionHelpers.<Map<String, List<UsbDevice>>>getStaticField(ShadowUsbManager.class, "grantedDevicePermissions")
                .computeIfAbsent(PROGRAM, name -> new ArrayList<>()).add(device);
        return this;
    }

    /** Pulls the plug: every transfer fails from now on, and Android announces the detach. */
    public void unplug() {
        pull();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    void pull() {
        PLUGGED.remove(device.getDeviceName());
        clock.removeCallbacksAndMessages(null);
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    /** Unplugs every stand-in without a word, as between two runs of the program. */
    public static void unplugAll() {
        for (UsbStandIn standIn : PLUGGED.values()) {
            standIn.pull();
        }
    }

    /** How many of the device's transfers wait for the phone to read them. */
    public int unread() {
        return in.size();
    }

    /** Whether the phone has read all that the device sent and asks for more. */
    public boolean drained() {
        synchronized (in) {
            return in.isEmpty() && asked.get() > 0;
        }
    }

    /** Device, configuration, interface and endpoint descriptors, as the device describes itself. */
    byte[] descriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = 9;
        for (UsbInterface i : interfaces) {
            total += 9 + 7 * i.getEndpointCount();
        }
        write(out, 18, 1, 0x00, 0x02, 0, 0, 0, 64, device.getVendorId(), device.getVendorId() >> 8,
                device.getProductId(), device.getProductId() >> 8, release, release >> 8, 1, 2, 3, 1);
        write(out, 9, 2, total, total >> 8, interfaces.length, 1, 0, 0x80, 50);
        for (UsbInterface i : interfaces) {
            write(out, 9, 4, i.getId(), 0, i.getEndpointCount(), i.getInterfaceClass(), 0, 0, 0);
            for (int e = 0; e < i.getEndpointCount(); e++) {
                UsbEndpoint endpoint = i.getEndpoint(e);
                write(out, 7, 5, endpoint.getAddress(), endpoint.getAttributes(), endpoint.getMaxPacketSize(),
                        endpoint.getMaxPacketSize() >> 8, endpoint.getInterval());
            }
        }
        return out.toByteArray();
    }

    static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    /** A control transfer from the phone; returns the bytes moved, or -1 for a request it refuses. */
    int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType == 0x80 && request == 0x06 && value >> 8 == 0x03) {
            // GET_DESCRIPTOR of a string: index 0 lists the language, then maker, product, serial.
            int id = value & 0xFF;
            byte[] text = id == 0 ? new byte[]{0x09, 0x04}
                    : (id == 1 ? "RL" : id == 2 ? product : id == 3 ? serial : "").getBytes(StandardCharsets.UTF_16LE);
            if (id > 3) {
                return -1;
            }
            byte[] reply = new byte[2 + text.length];
            reply[0] = (byte) reply.length;
            reply[1] = 0x03;
            System.arraycopy(text, 0, reply, 2, text.length);
            return copy(reply, buffer, length);
        }
        return request(requestType, request, value, index, buffer, length);
    }

    static int copy(byte[] from, byte[] to, int length) {
        int n = Math.min(from.length, Math.min(length, to.length));
        System.arraycopy(from, 0, to, 0, n);
        return n;
    }

    /** A device's own control requests. */
    abstract int request(int requestType, int request, int value, int index, byte[] buffer, int length);

    /** Bytes the phone wrote to the device's OUT endpoint. */
    abstract void received(byte[] data);

    /**
     * A bulk transfer: OUT goes to the device; IN takes what the device has sent, up to length
     * bytes, waiting up to the timeout for it (-1 when nothing came).
     */
    int bulk(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] sent = in.poll(timeout <= 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS);
        if (sent == null) {
            return -1;
        }
        int n = Math.min(sent.length, length);
        System.arraycopy(sent, 0, buffer, 0, n);
        if (n < sent.length) {
            in.addFirst(Arrays.copyOfRange(sent, n, sent.length));
        }
        return n;
    }
}
