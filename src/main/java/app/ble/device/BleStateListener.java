/*
 * Empty interface implemented by BleManager; it declares no methods.
 */
package app.ble.device;

public interface BleStateListener {
}
