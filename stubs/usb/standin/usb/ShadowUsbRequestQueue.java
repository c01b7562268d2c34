package standin.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in, not the app: Robolectric's UsbRequest reads from a pipe that only a test feeds. Here a
 * queued request waits on its connection ({@link ShadowUsbConnection#requestWait}) for what the
 * device at the other end sends next.
 */
@Implements(UsbRequest.class)
public class ShadowUsbRequestQueue {
    @RealObject
    UsbRequest request;
    UsbDeviceConnection connection;
    ByteBuffer buffer;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        ShadowUsbConnection link = connection == null ? null : Shadow.extract(connection);
        if (link == null || link.device() == null) {
            return false;
        }
        this.buffer = buffer;
        link.queued = this;
        return true;
    }

    @Implementation
    protected void close() {
        connection = null;
    }
}
