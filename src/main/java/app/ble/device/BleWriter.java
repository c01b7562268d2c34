/*
 * Empty marker type; CommandProtocol casts its writer to BleDevice2 before writing.
 */
package app.ble.device;

public interface BleWriter {
}
