package standin.usb;

import android.hardware.usb.UsbConstants;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the program's USB oscilloscope, not the app: a device is not rebuilt, so this plays
 * one at Android's USB API ({@link UsbStandIn}), over a pair of bulk endpoints. Its product string
 * (Oscill_v1, v2, v3) names its configuration in res/raw (fd01 … fd03). It has two channels, each
 * with the signal that the caller sets at its input (volts = dc + amplitude·sin(2π·t/period)), a
 * 12-bit converter over ±10 V, and its calibration in the device's memory (mV per step, mV at step
 * 0, a third value unused here), which it sends as its table when asked (FC FC 20) and which a
 * snapshot (FC FC 21) replaces and acknowledges. A setup (FF FF and eight bytes: timebase, channel,
 * trigger level, trigger, policy and the two ranges) starts sweeps; FF FF with six bytes stops
 * them. Every 100 ms it sends a sweep of 500 samples over ten divisions of the setup's timebase,
 * each sample the two channels' raw values (u16 LE), under a header that repeats the setup: FF FF,
 * setup bytes 2 to 7, FD, 0, the length (u16 LE).
 */
public final class Oscilloscope extends UsbStandIn {
    static final double[] MICROSECONDS_PER_DIVISION = {2.5, 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000,
            25000, 50000, 100000};
    static final int SAMPLES = 500;
    static final int SWEEP_MS = 100;
    static final double STEP_MV = 20000.0 / 4096;
    static final double ZERO_MV = -10000;

    public final double[][] calibration = {{STEP_MV, ZERO_MV, 0}, {STEP_MV, ZERO_MV, 0}};
    public final double[] dc = new double[2];
    public final double[] amplitude = new double[2];
    public final double[] periodMs = {1, 1};
    /** The setup last taken; null while stopped. */
    public volatile byte[] setup;
    public volatile int sweeps;
    final Runnable sweep = this::sweep;

    public Oscilloscope(String product, String serial) {
        super(0x16D0, 0x0C6C, 0x0100, product, serial, usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC,
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64),
                endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64)));
    }

    @Override
    int request(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return requestType == 0x21 ? length : -1;
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    synchronized void received(byte[] c) {
        if (c.length >= 4 && c[0] == (byte) 0xFC && c[1] == (byte) 0xFC && c[2] == 0x20) {
            ByteBuffer table = le(54).put(c, 0, 3).put((byte) 1);
            for (double[] channel : calibration) {
                for (double value : channel) {
                    table.putDouble(value);
                }
            }
            in.add(table.array());
        } else if (c.length >= 52 && c[0] == (byte) 0xFC && c[1] == (byte) 0xFC && c[2] == 0x21) {
            ByteBuffer snapshot = ByteBuffer.wrap(c, 4, 48).slice().order(ByteOrder.LITTLE_ENDIAN);
            for (double[] channel : calibration) {
                for (int i = 0; i < channel.length; i++) {
                    channel[i] = snapshot.getDouble();
                }
            }
            in.add(Arrays.copyOf(c, 52));
        } else if (c.length >= 8 && c[0] == (byte) 0xFF && c[1] == (byte) 0xFF) {
            clock.removeCallbacks(sweep);
            setup = c.length >= 10 ? c : null;
            if (setup != null) {
                clock.postDelayed(sweep, SWEEP_MS);
            }
        }
    }

    /** One sweep of both channels, from now on by the setup's timebase. */
    synchronized void sweep() {
        if (setup == null) {
            return;
        }
        double step = 10 * MICROSECONDS_PER_DIVISION[Math.max(0, Math.min(14, setup[2] + 6))] / SAMPLES;
        double start = SystemClock.uptimeMillis() * 1000.0;
        ByteBuffer frame = le(12 + 4 * SAMPLES).put(setup, 0, 8).put((byte) 0xFD).put((byte) 0)
                .putShort((short) (4 * SAMPLES));
        for (int i = 0; i < SAMPLES; i++) {
            for (int ch = 0; ch < 2; ch++) {
                double volts = dc[ch] + amplitude[ch] * Math.sin(2 * Math.PI * (start + i * step) / (periodMs[ch] * 1000));
                long raw = Math.round((volts * 1000 - ZERO_MV) / STEP_MV);
                frame.putShort((short) Math.max(0, Math.min(4095, raw)));
            }
        }
        in.add(frame.array());
        sweeps++;
        clock.postDelayed(sweep, SWEEP_MS);
    }
}
