/*
 * Non-strict XML root whose inline name elements become SensorName entries; the list may be
 * absent.
 */
package app.sensor.translation;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SensorNameList {
    @ElementList(entry = "name", inline = true, name = "names", required = false)
    public List<SensorName> physNames = new ArrayList<>();
}
