/*
 * One channel in DeviceManager's list. index stays -1 until updateIndices numbers the shown
 * entries.
 */
package app.sync;

import java.util.UUID;

public class DeviceEntry {

    public UUID deviceId;
    public UUID groupId;
    public int role;
    public boolean pendingRemoval = false;
    public int index = -1;

    public DeviceEntry(UUID deviceId, UUID groupId, int role) {
        this.deviceId = deviceId;
        this.groupId = groupId;
        this.role = role;
    }

}
