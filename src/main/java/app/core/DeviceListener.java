/*
 * Callbacks for data events and for devices being added, started or stopped.
 */
package app.core;

import device.usb.EventType;

public interface DeviceListener {

	void onData(EventType eventType);

	void onDeviceAdded(Device device, ChangeEvent e);

	void onDeviceStarted(Device device, ChangeEvent e);

	void onDeviceStopped(Device device, ChangeEvent e);

}
