/*
 * Empty marker type through which BleManager holds its GattManager, casting it back before each
 * use.
 */
package app.ble.device;

public interface BleCallback {
}
