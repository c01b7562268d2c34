package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.ble.device.BleDevice2;
import app.device.mux.BoxFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The weather station's virtual channels computed from its temperature, humidity, pressure and
 * wind channels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualChannelsTest {

    /**
     * A BLE weather station set up as GattManager does it (channel list, channel config, period),
     * with its virtual channels, then 2 s of notifications: °C, %, mmHg, m/s.
     */
    private static BleDevice2 station(double celsius, double humidity, double mmHg, double wind, int windMode) {
        BoxFeed.context();
        BleDevice2 station = new BleDevice2("00:11:22:33:44:55", "RL_WindExt", null);
        station.addChannels(new byte[]{6, 10, 7, 10, 8, 10, 9, 10}); // 0A06 0A07 0A08 0A09
        station.applyConfig(new byte[]{0, 1, 0, 1, 0, 1, 0, 2}); // 16-bit, one mode each (wind: two)
        station.addVirtualChannels();
        station.linkExtraData();
        station.findChannelByCode("0A09").switchMode(windMode);
        int[] raw = {(int) Math.round((celsius + 40) / 0.05), (int) Math.round(humidity / 0.1),
                (int) Math.round(mmHg / 0.1), (int) Math.round(wind / 0.01)};
        for (int n = 0; n < 20; n++) {
            for (int i = 0; i < raw.length; i++) {
                station.findChannelByIndex(i).receive(new byte[]{(byte) raw[i], (byte) (raw[i] >> 8)}, 0);
            }
            station.flushPending();
        }
        return station;
    }

    private static double value(BleDevice2 station, String code) {
        return station.findChannelByCode(code).lastValue;
    }

    @Test
    public void weatherValuesFromSourceChannels() {
        BleDevice2 warm = station(32.2, 60, 760, 3, 0);
        // 90 °F at 60 %: heat index 100 °F (NWS heat index chart)
        assertEquals((100 - 32) / 1.8, value(warm, "CD07"), 0.5);
        // Magnus formula (Alduchov and Eskridge coefficients): dew point 23.45 °C
        double gamma = Math.log(0.60) + 17.625 * 32.2 / (243.04 + 32.2);
        assertEquals(243.04 * gamma / (17.625 - gamma), value(warm, "CD05"), 0.15);
        // vapour density e / (Rv T), e = 60 % of 48.12 hPa (saturation at 32.2 °C, Buck's formula)
        assertEquals(0.60 * 4812 / (461.5 * 305.35), value(warm, "CD04"), 0.0003);

        BleDevice2 cold = station(-10, 50, 760, 20 / 3.6, 0);
        // -10 °C at 20 km/h: wind chill -17.9 °C (Environment Canada wind chill table)
        assertEquals(-17.9, value(cold, "CD06"), 0.15);
    }

    @Test
    public void windChillOutsideItsRangeGivesAMessage() {
        Channel warm = station(32.2, 60, 760, 3, 0).findChannelByCode("CD06");
        assertTrue(Double.isNaN(warm.lastValue));
        assertEquals("MESSAGE_VALUES_ARE_AVAILABLE_AT_10_CELSIUS", warm.message);
        Channel calm = station(-10, 50, 760, 1, 0).findChannelByCode("CD06");
        assertTrue(Double.isNaN(calm.lastValue));
        assertEquals("MESSAGE_VALUES_ARE_AVAILABLE_AT_1_3_M_S", calm.message);
        Channel rotation = station(-10, 50, 760, 5, 1).findChannelByCode("CD06");
        assertTrue(Double.isNaN(rotation.lastValue));
        assertEquals("MESSAGE_SWITCH_TO_M_S_DIAPASON", rotation.message);
    }

    /** The regression form at 90 °F is in weatherValuesFromSourceChannels. */
    @Test
    public void heatIndexTakesTheSimpleFormWhereItGivesBelow80Fahrenheit() {
        // -6 °C (21.2 °F) at 55 %: NWS's simple form 0.5 (T + 61 + 1.2 (T - 68) + 0.094 RH) gives
        // 15.6 °F, where the regression would give 210 °F.
        assertEquals((15.6 - 32) / 1.8, value(station(-6, 55, 760, 3, 0), "CD07"), 0.05);
    }
}
