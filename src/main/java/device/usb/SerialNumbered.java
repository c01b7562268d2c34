/*
 * Lets callers read a device's serial number through one shared interface.
 */
package device.usb;

public interface SerialNumbered {

	String getSerialNumber();

}
