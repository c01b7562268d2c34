/*
 * One translation entry: a required id attribute and its TranslatedSensor value.
 */
package app.sensor.translation;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class TranslationItem {
    @Attribute(name = "id")
    public String id = "";

    @Element(name = "value")
    public TranslatedSensor value;
}
