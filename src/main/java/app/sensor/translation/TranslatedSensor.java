/*
 * Sensor texts extended with per-mode texts and messages. The loader reads the raw config named
 * translation_sensor_ followed by the code, parses it as a TranslationList and maps each item's id
 * to its translated sensor.
 */
package app.sensor.translation;

import android.util.ArrayMap;

import app.core.SensorConfig;
import common.util.Clock;
import app.context.ContextHolder;
import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Persister;

public class TranslatedSensor extends SensorTexts {
    @ElementList(entry = "Mode", required = false, name = "ModeArray")
    public List<SensorTexts> modeArray = new ArrayList<>();

    @ElementList(required = false, name = "MessageArray", entry = "message")
    public List<SensorConfig.Message> messageArray = new ArrayList<>();

    public static ArrayMap<String, TranslatedSensor> loadTranslations(String code) {
        String configName = Clock.concat("translation_sensor_", code);
        String[] res = ContextHolder.getInstance().loadRawConfig(configName);
        // A missing config yields an empty map; only the first returned string is parsed.
        if (res.length == 0) {
            return new ArrayMap<>();
        }
        ArrayMap<String, TranslatedSensor> local = new ArrayMap<>();
        String xmlData = res[0];
        Persister persister = new Persister();
        TranslationList config = null;
        try {
            // Non-strict read, so unknown XML elements are ignored; a parse failure is logged and
            // yields an empty map.
            config = persister.read(TranslationList.class, xmlData, false);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
        if (config == null) {
            return local;
        }
        for (TranslationItem it : config.localizedItems) {
            // A duplicate id keeps the value of the last item.
            local.put(it.id, it.value);
        }
        return local;
    }
}
