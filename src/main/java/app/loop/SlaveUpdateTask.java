/*
 * Timer task that MainLoop's slave timer runs every half second. It builds a SetEntry of device
 * code, formatted value and address kind for each active slave channel among the device entries.
 * It then posts that set to the set listeners on the main thread and afterwards posts a tick.
 */
package app.loop;

import app.core.Channel;
import app.device.LibHelper;
import app.sync.DeviceEntry;
import app.sync.DeviceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

public class SlaveUpdateTask extends TimerTask {
    private final MainLoop loop;

    public SlaveUpdateTask(MainLoop loop) {
        super();
        this.loop = loop;
    }

    @Override
    public void run() {
        app.device.manager.DeviceManager manager = LibHelper.getManager();

        List<DeviceEntry> entries = DeviceManager.getInstance().getEntriesCopy();

        Set<MainLoop.SetListener.SetEntry> setSet = new HashSet<>();
        for (DeviceEntry remote : entries) {
            Channel channel = manager.findSensorByUuid(remote.deviceId);
            // Entries with no channel, an inactive device or a non-slave config are skipped; when
            // none qualify, an empty set is still sent.
            if (channel == null || !channel.device.active || !channel.config.isSlave) {
                continue;
            }

            String value = (channel.getFormattedValue());

            MainLoop.SetListener.SetEntry set = new MainLoop.SetListener.SetEntry(
                    channel.deviceCode,
                    value,
                    channel.getAddressKind()
            );
            setSet.add(set);
        }

        MainLoop.notifySetListeners(this.loop, setSet, true);
        this.loop.notifyTick(true);
    }
}
