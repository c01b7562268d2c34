package app.ble.device;

/**
 * Declares no methods; BleManager implements it and BleDevice2 keeps it as its transport.
 */
public interface BleDeviceListener {
}
