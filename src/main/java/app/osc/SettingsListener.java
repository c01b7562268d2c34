/*
 * Callbacks for a device's channel color request and for its removal, keyed by UUID.
 */
package app.osc;

import java.util.UUID;

public interface SettingsListener {
    void openChannelColor(UUID deviceId, int channel);

    void onDeviceRemoved(UUID deviceId);
}
