package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.device.mux.BoxFeed;
import app.device.mux.UsbHidSensor;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.usb.SensorBox;

/** HID sensor box packets decoded by Channel.receive into values (temperature 0A06, humidity 0A07). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelDecodeTest {
    // temperature: the box stores its own offset (-39.5 °C) beside the config slope 0.05 °C per step
    private static final double[] TEMPERATURE = {0.05, -39.5, Double.NaN, Double.NaN, Double.NaN};

    @After
    public void close() {
        BoxFeed.close();
    }

    private static double[] slots(Channel channel, int count) {
        return Arrays.copyOf(channel.filteredBuffer, count);
    }

    /** The box set up and measuring, its own temperature offset in its memory. */
    private static UsbHidSensor measuring(SensorBox stand) {
        stand.coefficients[0] = TEMPERATURE.clone();
        UsbHidSensor box = BoxFeed.open(stand);
        BoxFeed.measure(stand, box);
        return box;
    }

    @Test
    public void lostPacketsAreFilledAndOutOfRangeValuesLimited() throws Exception {
        SensorBox stand = new SensorBox("0000000000000007", 0x0A06, 0x0A07);
        stand.counter = 254;
        UsbHidSensor box = measuring(stand);
        // counter wraps 255 -> 0 without loss; 1, 2 and 3 are lost
        BoxFeed.feed(stand, Arrays.asList(new int[]{1200, 500}, new int[]{1210, 1100}, new int[]{1220, 65535}));
        stand.lose(3);
        BoxFeed.feed(stand, Arrays.asList(new int[]{1230, 0}, new int[]{1240, 0}, new int[]{1250, 0},
                new int[]{1260, 520}));

        Channel temperature = box.findChannelByCode("0A06");
        // the three lost samples lie on the line from 21.5 to 23.5
        assertArrayEquals(new double[]{20.5, 21.0, 21.5, 22.0, 22.5, 23.0, 23.5}, slots(temperature, 7), 1e-5);
        // humidity 110 % is held at the sensor's 100 %; 65535 means no reading
        double[] humidity = slots(box.findChannelByCode("0A07"), 3);
        assertEquals(50.0, humidity[0], 1e-9);
        assertEquals(100.0, humidity[1], 1e-9);
        assertTrue(Double.isNaN(humidity[2]));
    }
}
