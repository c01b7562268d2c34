/*
 * Makes the filter screen an EventRelay listener, adding no methods of its own.
 */
package app.ble.control;

import app.device.EventRelay;

public interface BleFilterPageView extends EventRelay.RelayListener {

}
