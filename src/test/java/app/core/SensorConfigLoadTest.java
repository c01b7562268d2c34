/*
 * Checks that a USB sensor box's channels take their configuration from the raw resources, and
 * their captions and mode names from the current language. DefaultLanguage.defaultLanguage is a
 * static that is read each time a caption is asked for, so the same channel answers in English or
 * Russian as the static changes.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.device.manager.DeviceManager;
import app.device.mux.BoxFeed;
import app.device.mux.MuxChannel;
import app.device.mux.UsbHidSensor;
import app.sensor.translation.DefaultLanguage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.usb.SensorBox;

/** Sensor configurations and their translations loaded from the raw resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorConfigLoadTest {

    /**
     * Runs after every test so that a language set by one test, or a box left open, does not carry
     * into the next test.
     */
    @After
    public void restoreLanguage() {
        DefaultLanguage.defaultLanguage = "ru";
        BoxFeed.close();
    }

    @Test
    public void configAndNamesByLanguage() {
        BoxFeed.context();
        new DeviceManager(); // device names by language, from physnames_ru / physnames_en
        UsbHidSensor box = BoxFeed.open(new SensorBox("0000000000000009", 0x0A09));
        Channel wind = box.findChannelByCode("0A09");
        assertEquals(2, wind.config.modeArray.size());
        assertEquals("м/с", wind.getSiUnitName());
        assertEquals(1.0, wind.getSamplingFrequency(), 0);

        // The box and channel are not opened again: switching the language alone changes the
        // captions and mode names they return.
        DefaultLanguage.defaultLanguage = "en";
        assertEquals("USB sensor hub", box.getCaption());
        assertEquals("Wind speed", wind.getCaption());
        assertEquals("0…20 rev/s", wind.getModeName(1));
        DefaultLanguage.defaultLanguage = "ru";
        assertEquals("Концентратор датчиков USB", box.getCaption());
        assertEquals("Скорость ветра", wind.getCaption());
        assertEquals("0…20 об/с", wind.getModeName(1));
    }

    @Test
    public void missingConfigurations() {
        // an address with no sensor configuration is skipped; the next sensor keeps its slot
        UsbHidSensor box = BoxFeed.open(new SensorBox("0000000000000006", 0x0BAD, 0x0A06));
        assertTrue(box.active);
        assertEquals(1, box.channels.size());
        assertEquals(1, box.findChannelByCode("0A06").index);
        // no translation for the language: the configuration's own texts
        DefaultLanguage.defaultLanguage = "de";
        assertEquals("Температура", box.findChannelByCode("0A06").getCaption());
        // a configuration without modes
        assertFalse(new MuxChannel(0, box, "0A06", "<SensorConfig/>", "temperature", 0.1).initialize());
    }
}
