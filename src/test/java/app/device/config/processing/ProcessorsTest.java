package app.device.config.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.app.Application;

import app.core.Channel;
import app.device.mux.BoxFeed;
import app.device.mux.UsbHidSensor;
import app.sensor.list.SensorListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.main.RlApp;
import standin.usb.SensorBox;

/**
 * The processor that a sensor's algorithm names, fed by a HID box with a simulated signal: the
 * pulse rate from the program's start, the other processors set up and fed by BoxFeed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessorsTest {

    @After
    public void close() {
        BoxFeed.close();
        App.reset();
    }

    /** A box with these sensors, sending a data report every so many ms once measuring. */
    private static SensorBox stand(int periodMs, int... addresses) {
        SensorBox stand = new SensorBox("0000000000000020", addresses);
        stand.periodMs = periodMs;
        return stand;
    }

    /**
     * The box measures a signal at the given slot for so many seconds: raw = (signal(t) - offset)
     * / slope, t in s, one reading per period.
     */
    private static void stream(SensorBox stand, UsbHidSensor box, int slot, double seconds, double slope, double offset,
            DoubleUnaryOperator f) {
        List<int[]> readings = new ArrayList<>();
        for (int n = 0; n < Math.round(seconds * 1000 / stand.periodMs); n++) {
            int[] raw = new int[slot + 1];
            raw[slot] = (int) Math.round((f.applyAsDouble(n * stand.periodMs / 1000.0) - offset) / slope);
            readings.add(raw);
        }
        BoxFeed.measure(stand, box);
        BoxFeed.feed(stand, readings);
    }

    private static double reading(Channel channel, int line) {
        String text = channel.config.extraDataArray.get(line).value;
        return Double.parseDouble(text.split(" ")[0].replace(',', '.'));
    }

    /** Cuff pressure: inflation at 30 mmHg/s to top, then deflation at the given rate to 30 mmHg, with pulses at 72 per min. */
    private static UsbHidSensor cuff(double top, double deflation) throws InterruptedException {
        SensorBox stand = stand(1, 0x0A20);
        UsbHidSensor box = BoxFeed.open(stand);
        double rise = top / 30;
        stream(stand, box, 0, rise + (top - 30) / deflation, 0.01, 0, t -> {
            double p = t < rise ? 30 * t : top - deflation * (t - rise);
            // pulse envelope peaks at 95 mmHg; it falls to 0.35 of its top at 120 mmHg and to 0.7 at 80 mmHg,
            // the amplitude ratios at which the method reads systolic and diastolic pressure
            double width = p > 95 ? 25 / Math.sqrt(-2 * Math.log(0.35)) : 15 / Math.sqrt(-2 * Math.log(0.7));
            return p + 3 * Math.exp(-Math.pow(p - 95, 2) / (2 * width * width)) * Math.sin(2 * Math.PI * 1.2 * t);
        });
        return box;
    }

    @Test
    public void cuffDeflationGivesBloodPressureAndPulse() throws Exception {
        UsbHidSensor box = cuff(180, 3);
        Channel pressure = box.findChannelByCode("0A20");
        assertEquals("MESSAGE_INFLATE_THE_CUFF", pressure.config.extraDataArray.get(0).value);
        assertEquals(120, reading(pressure, 1), 3);
        assertEquals(80, reading(pressure, 2), 3);
        assertEquals(72, reading(pressure, 3), 1.5);
        // the pulse wave channel (CD0A) copies the cuff's filtered pulse signal sample by sample
        Channel wave = box.findChannelByCode("CD0A");
        assertEquals(pressure.sampleCount, wave.sampleCount);
        assertEquals(pressure.derivedValue, wave.lastValue, 1e-9);
    }

    @Test
    public void shortOrWeakCuffMeasurementGivesNoReading() throws Exception {
        // deflating at 30 mmHg/s leaves fewer than eight pulses
        Channel fast = cuff(180, 30).findChannelByCode("0A20");
        assertEquals("MESSAGE_SHORT_DURATION", fast.config.extraDataArray.get(0).value);
        assertEquals("", fast.config.extraDataArray.get(1).value);
        assertEquals("", fast.config.extraDataArray.get(3).value);
        // a cuff never inflated past 100 mmHg is not measured, on a box plugged in in place of the first
        BoxFeed.close();
        Channel low = cuff(90, 3).findChannelByCode("0A20");
        assertEquals("MESSAGE_INFLATE_THE_CUFF", low.config.extraDataArray.get(0).value);
        assertEquals("", low.config.extraDataArray.get(1).value);
    }

    /**
     * A pulse sensor on the sensor box, plugged in before the program starts: while measuring, the
     * list shows the pulse rate of its plethysmogram.
     */
    @Test
    @Config(application = RlApp.class, qualifiers = "w1024dp-h600dp-land")
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void pulseRateFromPlethysmogramShowsInTheList() throws Exception {
        SensorBox stand = stand(10, 0x0A21);
        stand.plugIn();
        MainActivity activity = App.start();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        App.until(() -> list.adapter.getItemCount() == 1);
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        App.until(() -> stand.streaming);
        // 0.8 s per beat around the detection level 50, one reading per period
        List<int[]> readings = new ArrayList<>();
        for (int n = 0; n < 2000; n++) {
            readings.add(new int[]{(int) Math.round((50 + 40 * Math.sin(2 * Math.PI * n * 0.01 / 0.8)) / (100 / 4096.0))});
        }
        BoxFeed.feed(stand, readings);
        // Within half a beat a minute, as the box's reports reach the program's reader in real time.
        App.until(() -> App.rows(list).equals(List.of("Heart rate 75 bpm")));
    }

    @Test
    public void breathRateFromFlowAfterZeroOnStart() throws Exception {
        SensorBox stand = stand(10, 0x0A40);
        UsbHidSensor box = BoxFeed.open(stand);
        // one breath per 3 s
        stream(stand, box, 0, 30, 0.01, -327.68, t -> 50 * Math.sin(2 * Math.PI * t / 3));
        assertEquals(20.0, box.findChannelByCode("0A40").lastDisplayValue, 0.5);
    }

    @Test
    public void breathRateFallsToZeroWhenBreathingStops() throws Exception {
        SensorBox stand = stand(10, 0x0A40);
        UsbHidSensor box = BoxFeed.open(stand);
        // 30 s of breathing, then 6 s without flow
        stream(stand, box, 0, 36, 0.01, -327.68, t -> t < 30 ? 50 * Math.sin(2 * Math.PI * t / 3) : 0);
        assertEquals(0.0, box.findChannelByCode("0A40").lastDisplayValue, 0);
    }

    @Test
    public void peakAmplitudeOverTheLastMinute() throws Exception {
        SensorBox stand = stand(5, 0x0A22, 0x0A22);
        UsbHidSensor box = BoxFeed.open(stand);
        Channel ecg = box.findChannelByCode("0A22");
        ecg.switchMode(1); // "amplitude over 60 s": the box reports this mode in the next slot
        // R peaks of 1.5 mV for 10 s, then 1.0 mV for 61 s, with S waves of -0.5 mV
        stream(stand, box, 1, 71, 1 / 1024.0, -2, t -> {
            double r = t < 10 ? 1.5 : 1.0;
            double phase = t % 1;
            return phase < 0.02 ? r : phase < 0.04 ? -0.5 : 0;
        });
        assertEquals(1.0, ecg.lastDisplayValue, 1e-9);
    }
}
