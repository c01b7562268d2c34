package standin.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in, not the app: Robolectric's UsbDeviceConnection has no device behind it (no
 * descriptors, control transfers that leave their buffer as it was, bulk transfers that ignore the
 * direction). This shadow puts the plugged-in {@link UsbStandIn} at the other end of the cable. A
 * connection to a device that is gone, or closed, fails as Android's does: -1, null, false.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {
    @RealObject
    UsbDeviceConnection connection;
    volatile boolean closed;
    /** The request that the phone queued last, waiting for the device. */
    volatile ShadowUsbRequestQueue queued;

    UsbStandIn device() {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        return closed ? null : UsbStandIn.at(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return device() != null;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        UsbStandIn device = device();
        return device == null ? null : device.descriptors();
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbStandIn device = device();
        return device == null ? -1 : device.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbStandIn device = device();
        try {
            return device == null ? -1 : device.bulk(endpoint, buffer, length, timeout);
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /**
     * Waits until the device sends what fills the queued request; null once the device is gone.
     * While it waits, the device knows that the phone asks for its next report.
     */
    @Implementation
    protected UsbRequest requestWait() {
        ShadowUsbRequestQueue request = queued;
        queued = null;
        UsbStandIn asked = request == null ? null : device();
        if (asked == null) {
            return null;
        }
        asked.asked.incrementAndGet();
        try {
            while (device() == asked) {
                byte[] report;
                synchronized (asked.in) {
                    report = asked.in.peekFirst();
                    if (report != null) {
                        asked.asked.decrementAndGet();
                        asked.in.pollFirst();
                    }
                }
                if (report == null) {
                    Thread.sleep(1);
                    continue;
                }
                for (int i = 0; i < report.length && i < request.buffer.capacity(); i++) {
                    request.buffer.put(i, report[i]);
                }
                return request.request;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        asked.asked.decrementAndGet();
        return null;
    }
}
