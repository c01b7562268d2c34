package app.ble.control;

import app.device.EventRelay;

/**
 * Simple interface to let device selection fragments listen for discovery and connectivity events.
 */
public interface ScanListener extends EventRelay.RelayListener
{
}
