package app.device.mux;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import app.bus.MeasureMode;
import app.context.ContextHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.usb.SensorBox;
import standin.usb.UsbStandIn;

/**
 * A USB sensor box stand-in set up by the program's own HID scan, without the screens, and then
 * measured report by report: each step's readings go out in one data report, the box's period
 * apart on Robolectric's clock.
 */
public final class BoxFeed {
    static final List<UsbHidSensor> OPENED = new ArrayList<>();

    /** The app's context as RlApp sets it. */
    public static void context() {
        ContextHolder.instance = null;
        ContextHolder.initialize(RuntimeEnvironment.getApplication());
    }

    /** Plugs the box in and lets the HID group scan the bus; the box's device, or null. */
    public static UsbHidSensor open(SensorBox box) {
        context();
        box.plugIn();
        UsbHidMonitor group = new UsbHidMonitor(false,
                (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        UsbHidMonitor.scanDevices(group);
        OPENED.addAll((List) group.devices);
        return group.devices.isEmpty() ? null : (UsbHidSensor) group.devices.get(0);
    }

    /** Unplugs the boxes and closes their devices, which ends the readers. */
    public static void close() {
        UsbStandIn.unplugAll();
        for (UsbHidSensor sensor : OPENED) {
            sensor.updateChannels();
        }
        OPENED.clear();
    }

    /** Starts measuring: the reader takes the box's idle report and starts the box. */
    public static void measure(SensorBox box, UsbHidSensor sensor) {
        sensor.startRefresh(0, MeasureMode.Experiment);
        period(box);
        await(() -> box.streaming);
    }

    /** One data report per step, with the step's readings from slot 0; returns once all are read. */
    public static void feed(SensorBox box, List<int[]> steps) {
        for (int i = 0; i < steps.size(); i++) {
            System.arraycopy(steps.get(i), 0, box.readings, 0, steps.get(i).length);
            period(box);
            if (i % 16 == 15) {
                await(box::drained);
            }
        }
        await(box::drained);
    }

    static void period(SensorBox box) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(box.periodMs));
    }

    /** Waits for the program's reader thread, without running the box's clock. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("still waiting after 20 s", System.currentTimeMillis() < end);
            LockSupport.parkNanos(200_000);
        }
    }
}
