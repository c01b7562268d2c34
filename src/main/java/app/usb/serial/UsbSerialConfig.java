/*
 * Holds no state; the constructor ignores its physName argument.
 */
package app.usb.serial;

public class UsbSerialConfig {
    public UsbSerialConfig(String physName) {
    }
}
