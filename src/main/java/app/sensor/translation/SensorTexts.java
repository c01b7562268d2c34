/*
 * Optional XML texts for a sensor or mode: name, caption, and general, additional and warning
 * text; missing elements keep empty-string defaults.
 */
package app.sensor.translation;

import org.simpleframework.xml.Element;

public class SensorTexts {
    @Element(required = false, name = "name")
    public String name = "";

    @Element(required = false, name = "Caption")
    public String caption = "";

    @Element(required = false, name = "GeneralText")
    public String generalText = "";

    @Element(required = false, name = "AdditionalText")
    public String additionalText = "";

    @Element(required = false, name = "WarningText")
    public String warningText = "";
}
