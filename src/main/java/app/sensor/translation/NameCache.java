/*
 * Shared static map from string keys to parsed sensor name lists.
 */
package app.sensor.translation;

import android.util.ArrayMap;

import java.util.Map;

public class NameCache {
    public final static Map<String, SensorNameList> cache = new ArrayMap<>();
}
