/*
 * Binds an optional name and device type from XML attributes, defaulting to an empty name and
 * MEAS.
 */
package device.usb;

import app.bus.DeviceType;

import org.simpleframework.xml.Attribute;

public class ParamEntry {
	@Attribute(name = "name", required = false)
	public String name;

	@Attribute(name = "type", required = false)
	public DeviceType type;

	public ParamEntry() {
		this.name = "";
		this.type = DeviceType.MEAS;
	}
}
