/*
 * XML entry with required physname and caption attributes and an optional short caption.
 */
package app.sensor.translation;

import org.simpleframework.xml.Attribute;

public class SensorName {
    @Attribute(name = "physname")
    public String physName = "";

    @Attribute(name = "caption")
    public String caption = "";

    @Attribute(required = false, name = "shortcaption")
    public String shortCaption = "";
}
