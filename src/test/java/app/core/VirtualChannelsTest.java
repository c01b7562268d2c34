package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.app.Application;

import app.ble.device.BleDevice2;
import app.device.mux.BoxFeed;
import app.sensor.list.SensorListFragment;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.main.RlApp;
import standin.ble.BleSensor;

/**
 * The weather station's virtual channels computed from its temperature, humidity, pressure and
 * wind channels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualChannelsTest {

    @After
    public void end() {
        App.reset();
    }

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

    BleSensor weatherStation;
    MainActivity activity;

    /** The station at 32.2 °C, 60 %, 760 mmHg and 3 m/s, measuring in the experiment list. */
    private SensorListFragment measuringStation() throws InterruptedException {
        weatherStation = new BleSensor("WindExt", "1210050").channel(0x0A06, 16, 1).channel(0x0A07, 16, 1)
                .channel(0x0A08, 16, 1).channel(0x0A09, 16, 2);
        int[] raw = {1444, 600, 7600, 300}; // 0.05 °C from -40 °C, 0.1 %, 0.1 mmHg, 0.01 m/s
        for (int i = 0; i < raw.length; i++) {
            weatherStation.slots[i].reading = raw[i];
        }
        activity = App.scan(weatherStation);
        App.connect(activity, "1210050");
        activity.experimentButton.performClick();
        App.idle();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        activity.playButton.performClick();
        return list;
    }

    /**
     * The weather station connected over BLE at the program's start, at 32.2 °C, 60 %, 760 mmHg
     * and 3 m/s: while measuring, the list shows the channels computed from its own, the wind
     * chill (too warm) without a value.
     */
    @Test
    @Config(application = RlApp.class, qualifiers = "w1024dp-h600dp-land")
    public void theStationsComputedChannelsShowInTheList() throws InterruptedException {
        SensorListFragment list = measuringStation();
        // Dew point 23.45 °C by the Magnus formula (Alduchov and Eskridge coefficients); vapour
        // density e / (Rv T), e = 60 % of 48.12 hPa (saturation at 32.2 °C, Buck's formula).
        App.until(() -> App.rows(list).equals(List.of("Temperature 32.2 °C", "Humidity 60 %", "Pressure 760 mmHg",
                "Wind speed 3 m/s", "Absolute humidity 0.0205 kg/m³", "Dew point 23.4 °C", "Wind chill  °C")));
    }

    /** At 32.2 °C the wind chill's row says it is too warm; cold and calm, it says the wind is too weak. */
    @Test
    @Config(application = RlApp.class, qualifiers = "w1024dp-h600dp-land")
    public void theWindChillsMessageInTheListFollowsTheWeather() throws InterruptedException {
        SensorListFragment list = measuringStation();
        App.until(() -> App.shown(list.recyclerView).contains(activity.getString(R.string.MESSAGE_VALUES_ARE_AVAILABLE_AT_10_CELSIUS)));
        weatherStation.slots[3].reading = 100; // 1 m/s, still too warm
        App.until(() -> "1".equals(App.value(list, "Wind speed")));
        weatherStation.slots[0].reading = 600; // -10 °C
        App.until(() -> App.shown(list.recyclerView).contains(activity.getString(R.string.MESSAGE_VALUES_ARE_AVAILABLE_AT_1_3_M_S)));
    }

    @Test
    public void weatherValuesFromSourceChannels() {
        BleDevice2 warm = station(32.2, 60, 760, 3, 0);
        // 90 °F at 60 %: heat index 100 °F (NWS heat index chart)
        assertEquals((100 - 32) / 1.8, value(warm, "CD07"), 0.5);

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
