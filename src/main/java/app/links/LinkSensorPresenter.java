/*
 * Drives the screen for editing one link. It fills the fragment's two lists, linked sensors and
 * available ones, and keeps them in step with the link's sensor entries as the user taps, selects
 * all, clears or changes an axis, and as devices appear or vanish. Each list of candidates comes
 * from DeviceManager: scoped to the current device when the app version is 4, and global
 * otherwise. Most changes update the fragment's views, then the settings, then refresh the axis
 * controls and report the link's uuid to store. onReady registers the presenter as a DeviceManager
 * listener and onPause removes it.
 */
package app.links;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import common.factory.DividerFactory;
import app.bus.DeviceType;
import app.core.Channel;
import app.core.Device;
import app.core.SensorConfig;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.sync.DeviceEntry;
import app.sync.DeviceManager;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.RlApp;
import ru.rl.rl4android.ui.ItemListWidgetView;
import ru.rl.rl4android.ui.StyleableLayout;

public class LinkSensorPresenter implements LinkSettingsPresenter {
    /**
     * The link being edited; the order of its sensors list is the order of the linked list on
     * screen and the basis for insert positions.
     */
    public Link settings;
    /**
     * Must be a LinkSettingsFragment, since every method casts it to that type.
     */
    public SensorHost host;
    /**
     * Receives change notifications keyed by the link's uuid; the constructor does not set it, so
     * it must be assigned before the caption or sensors change.
     */
    public LinkEventListener store;

    /**
     * Stores this presenter on the fragment so tap listeners can reach it through
     * screen.presenter, and shows the link title at once.
     */
    public LinkSensorPresenter(SensorHost host, Link settings) {
        this.settings = settings;
        this.host = host;
        ((LinkSettingsFragment)host).presenter = this;
        ((LinkSettingsFragment)host).showTitle(settings.title);
    }

    // Number of unlinked devices up to and including the given one
    public final int indexOfSensor(UUID sensorId) {
        List<DeviceEntry> all;
        // Version 4 limits the list to the current device's visible entries, and other versions
        // use every visible entry; onReady, onSelectAllClicked and insertPosition make the same
        // choice, so their positions refer to the same list.
        if (RlApp.getVersion() == 4) {
            DeviceManager m = DeviceManager.getInstance();
            Device deviceCode = LibHelper.getManager().currentDevice;
            all = m.getVisibleEntriesIn(deviceCode);
        } else {
            all = DeviceManager.getInstance().getVisibleEntries();
        }
        // Example: visible [A linked, B unlinked, C linked, D unlinked] and sensorId C gives 1,
        // counting only B; when called from toggleSensor the target is still linked, so it is not
        // counted itself.
        int result = 0;
        for (int i = 0, cnt = all.size(); i < cnt; i++) {
            DeviceEntry d = all.get(i);
            if (!settings.hasSensor(d.deviceId)) {
                result++;
            }
            // The break comes after the count, so an unlinked target counts itself; an id that is
            // not in the list lets the loop count every unlinked entry.
            if (all.get(i).deviceId.equals(sensorId)) {
                break;
            }
        }
        return result;
    }

    @Override
    public void onReady() {
        LinkSettingsFragment h = (LinkSettingsFragment) host;
        String caption = settings.title;
        h.captionEdit.setText(caption);

        List<Channel> available = new ArrayList<>();
        List<Channel> used = new ArrayList<>();
        // Linked channels keep the order of settings.sensors; entries whose channel is missing or
        // not visible are left out of the view but stay in the settings.
        for (SensorEntry e: settings.sensors) {
            Channel c = LibHelper.getManager().findSensorByUuid(e.sensorId);
            if (c != null && c.config.isVisible) {
                used.add(c);
            }
        }
        List<DeviceEntry> allDevices;
        if (RlApp.getVersion() == 4) {
            DeviceManager m = DeviceManager.getInstance();
            Device deviceCode = LibHelper.getManager().currentDevice;
            allDevices = m.getVisibleEntriesIn(deviceCode);
        } else {
            allDevices = DeviceManager.getInstance().getVisibleEntries();
        }
        // Available channels follow the device manager's order, minus the ones already linked.
        for (DeviceEntry d: allDevices) {
            if (!settings.hasSensor(d.deviceId)) {
                Channel c = LibHelper.getManager().findSensorByUuid(d.deviceId);
                if (c != null && c.config.isVisible) {
                    available.add(c);
                }
            }
        }
        DeviceType ble = DeviceType.BLE;
        FragmentActivity activity = h.getActivity();
        // Views are rebuilt only while the fragment is attached to an activity, which the dividers
        // need; the axis refresh and listener registration below run either way.
        if (activity != null) {
            // The layout and linkedViews are cleared together because linkedViews mirrors the
            // layout's children, cells and dividers alike, and onEntryRemoved relies on that.
            h.linkedSensorsLayout.removeAllViews();
            h.linkedViews.clear();
            // One listener serves every cell here; it reads the channel uuid from the tag set just
            // below.
            SensorTapListener tapListener = new SensorTapListener(h);
            int usedCount = used.size();
            for (int i = 0; i < usedCount; i++) {
                Channel c = used.get(i);
                LinearLayout cell = (LinearLayout) h.getLayoutInflater().inflate(R.layout.layout_link_sensor, h.linkedSensorsLayout, false);
                cell.setTag(c.uuid);
                cell.setOnClickListener(tapListener);
                ((TextView) cell.findViewById(R.id.view_mini_widget_text)).setText(c.device.physName.substring(0, 5));
                ((ItemListWidgetView) cell.findViewById(R.id.view_mini_widget)).setIsBle(c.device.type == ble);
                ((TextView) cell.findViewById(R.id.text_sensor_caption)).setText(c.getCaption());
                cell.findViewById(R.id.text_sensor_caption).setSelected(true);
                ((ImageView) cell.findViewById(R.id.image_icon)).setImageResource(ContextHelper.getInstance().getSensorDrawableId(c.getIcon(), 1));
                // Linked cells get axis buttons for their uuid; available cells hide their axis
                // labels instead.
                h.setupAxisButtons(cell, c.uuid);
                h.linkedSensorsLayout.addView(cell);
                h.linkedViews.add(cell);
                // Dividers go only between cells: three cells give cell, divider, cell, divider,
                // cell, so five views end up in linkedViews.
                if (i < usedCount - 1) {
                    View separator = DividerFactory.createDivider(activity);
                    h.linkedSensorsLayout.addView(separator);
                    h.linkedViews.add(separator);
                }
            }
            h.availableSensorsLayout.removeAllViews();
            h.availableViews.clear();
            int availableCount = available.size();
            for (int i = 0; i < availableCount; i++) {
                Channel c = available.get(i);
                LinearLayout cell = (LinearLayout) h.getLayoutInflater().inflate(R.layout.layout_link_sensor, h.availableSensorsLayout, false);
                cell.setTag(c.uuid);
                cell.setOnClickListener(tapListener);
                ((TextView) cell.findViewById(R.id.view_mini_widget_text)).setText(c.device.physName.substring(0, 5));
                ((ItemListWidgetView) cell.findViewById(R.id.view_mini_widget)).setIsBle(c.device.type == ble);
                ((TextView) cell.findViewById(R.id.text_sensor_caption)).setText(c.getCaption());
                ((ImageView) cell.findViewById(R.id.image_icon)).setImageResource(ContextHelper.getInstance().getSensorDrawableId(c.getIcon(), 1));
                h.hideAxisLabels(cell);
                h.availableSensorsLayout.addView(cell);
                h.availableViews.add(cell);
                if (i < availableCount - 1) {
                    View separator = DividerFactory.createDivider(activity);
                    h.availableSensorsLayout.addView(separator);
                    h.availableViews.add(separator);
                }
            }
            h.updateEdgeStyles();
        }
        // The axis controls are refreshed from the settings, together with whether X is still free
        // and whether several sensors sit on Y1.
        h.updateSensorAxes(settings.sensors, settings.isXAxisFree(), settings.hasMultipleY1());
        // Paired with removeListener in onPause; until then the onEntry callbacks below can reach
        // this presenter.
        DeviceManager.getInstance().addListener(this);
    }

    @Override
    public void onCaptionChanged(String caption) {
        // The title is set first, so store and showTitle both see the new caption.
        settings.title = caption;
        store.onLinkCaptionChanged(settings.uuid);
        ((LinkSettingsFragment) host).showTitle(settings.title);
    }

    @Override
    public void onPause() {
        // Stops the device callbacks that onReady started.
        DeviceManager.getInstance().removeListener(this);
    }

    @Override
    public String getCaption() {
        return settings.title;
    }

    @Override
    public void onSelectAllClicked() {
        List<DeviceEntry> all;
        if (RlApp.getVersion() == 4) {
            DeviceManager m = DeviceManager.getInstance();
            Device deviceCode = LibHelper.getManager().currentDevice;
            all = m.getVisibleEntriesIn(deviceCode);
        } else {
            all = DeviceManager.getInstance().getVisibleEntries();
        }
        for (DeviceEntry e: all) {
            if (!settings.hasSensor(e.deviceId)) {
                // The insert position is computed against the entries added so far in this loop,
                // so the linked order follows the device list.
                SensorEntry entry = new SensorEntry(e.deviceId);
                int index = insertPosition(entry.sensorId);
                ((LinkSettingsFragment) host).addLinkedSensor(e.deviceId, index);
                if (!settings.sensors.contains(entry)) {
                    settings.sensors.add(index, entry);
                }
            }
        }
        LinkSettingsFragment h = (LinkSettingsFragment) host;
        List<SensorEntry> states = settings.sensors;
        boolean axisX = settings.isXAxisFree();
        boolean multiY1 = settings.hasMultipleY1();
        h.updateSensorAxes(states, axisX, multiY1);
        // Store is told once, after all missing devices have been added.
        store.onLinkSensorsChanged(settings.uuid);
    }

    @Override
    public void onSensorAxisChanged(UUID sensorId, SensorState state) {
        // Only one sensor may be on X: a request for X is refused while any entry already holds X,
        // and other states are applied to the matching entry.
        boolean hasX = false;
        SensorEntry entry = null;
        List<SensorEntry> states = settings.sensors;
        for (SensorEntry s: states) {
            if (s.state == SensorState.X) {
                hasX = true;
            }
            if (s.sensorId.equals(sensorId)) {
                entry = s;
            }
        }
        // An unknown id changes nothing, but the axis controls are still refreshed below.
        if (entry != null && (!hasX || state != SensorState.X)) {
            entry.state = state;
            settings.ensureY1();
        }
        LinkSettingsFragment h = (LinkSettingsFragment) host;
        List<SensorEntry> states2 = settings.sensors;
        boolean axisX = settings.isXAxisFree();
        boolean multiY1 = settings.hasMultipleY1();
        h.updateSensorAxes(states2, axisX, multiY1);
    }

    @Override
    public void onClearSensorsClicked() {
        // Iterates a copy because removeSensor is called on the same settings inside the loop;
        // each view index is taken before its removal, while that sensor still counts as linked.
        List<SensorEntry> linked = new ArrayList<>(settings.sensors);
        for (SensorEntry link: linked) {
            ((LinkSettingsFragment) host).removeLinkedSensor(link.sensorId, indexOfSensor(link.sensorId));
            settings.removeSensor(link.sensorId);
        }
        store.onLinkSensorsChanged(settings.uuid);
    }

    // Position just after the nearest earlier device that is already linked, or 0
    public final int insertPosition(UUID sensorId) {
        List<DeviceEntry> all;
        if (RlApp.getVersion() == 4) {
            DeviceManager m = DeviceManager.getInstance();
            Device deviceCode = LibHelper.getManager().currentDevice;
            all = m.getVisibleEntriesIn(deviceCode);
        } else {
            all = DeviceManager.getInstance().getVisibleEntries();
        }
        // Example: visible [A, B, C, D], sensors [D, A], inserting C gives target 2; B is not
        // linked, A is at index 1, so the result is 2 and sensors become [D, A, C]. An id missing
        // from the list leaves target 0 and returns 0.
        int target = 0;
        for (int i = 0, cnt = all.size(); i < cnt; i++) {
            if (all.get(i).deviceId.equals(sensorId)) {
                target = i;
                break;
            }
        }
        // Walks back from the device just before the target; the first one found in
        // settings.sensors decides the position.
        for (int i = target - 1; i >= 0; i--) {
            UUID soughtId = all.get(i).deviceId;
            List<SensorEntry> entries = settings.sensors;
            int itemIndex = -1;
            for (int j = 0, cnt = entries.size(); j < cnt; j++) {
                if (entries.get(j).sensorId.equals(soughtId)) {
                    itemIndex = j;
                    break;
                }
            }
            if (itemIndex != -1) {
                return itemIndex + 1;
            }
        }
        return 0;
    }

    @Override
    public void toggleSensor(UUID sensorId) {
        // A new entry starts on Y1.
        SensorEntry entry = new SensorEntry(sensorId);
        // On removal, the view index is read before removeSensor so the sensor still counts as
        // linked; on addition, the view and the settings use the same position.
        if (settings.hasSensor(sensorId)) {
            ((LinkSettingsFragment) host).removeLinkedSensor(entry.sensorId, indexOfSensor(entry.sensorId));
            settings.removeSensor(entry.sensorId);
        } else {
            int position = insertPosition(entry.sensorId);
            ((LinkSettingsFragment) host).addLinkedSensor(sensorId, position);
            if (!settings.sensors.contains(entry)) {
                settings.sensors.add(position, entry);
            }
        }
        // ensureY1 runs after either branch and before the axis controls are refreshed.
        settings.ensureY1();
        LinkSettingsFragment h = (LinkSettingsFragment) host;
        List<SensorEntry> states = settings.sensors;
        boolean axisX = settings.isXAxisFree();
        boolean multiY1 = settings.hasMultipleY1();
        h.updateSensorAxes(states, axisX, multiY1);
        store.onLinkSensorsChanged(settings.uuid);
    }

    @Override
    public void onEntryRemoved(DeviceEntry entry) {
        // Only entries with role 1 are handled; any other role leaves the screen untouched.
        if (entry.role != 1) {
            return;
        }

        boolean found = false;
        boolean linked = false;
        View separator = null;
        View cell = null;
        LinkSettingsFragment thiz = (LinkSettingsFragment)host;
        // Linked views are searched first, then available ones; the instanceof check skips any
        // view without a UUID tag.
        for (int temp = 0, cnt = thiz.linkedViews.size(); temp < cnt; temp++) {
            cell = thiz.linkedViews.get(temp);
            if (cell.getTag() instanceof UUID && cell.getTag().equals(entry.deviceId)) {
                found = true;
                // The divider removed with the cell is the view after it, or the one before it for
                // the last cell. In [A, divider, B], removing A or removing B both take index 1,
                // so cells and dividers keep alternating.
                if (temp + 1 < cnt) {
                    separator = thiz.linkedViews.get(temp + 1);
                } else if (temp > 0) {
                    separator = thiz.linkedViews.get(temp - 1);
                }
                linked = true;
                break;
            }
        }
        if (!found) {
            for (int temp = 0, cnt = thiz.availableViews.size(); temp < cnt; temp++) {
                cell = thiz.availableViews.get(temp);
                if (cell.getTag() instanceof UUID && cell.getTag().equals(entry.deviceId)) {
                    found = true;
                    if (temp + 1 < cnt) {
                        separator = thiz.availableViews.get(temp + 1);
                    } else if (temp > 0) {
                        separator = thiz.availableViews.get(temp - 1);
                    }
                    break;
                }
            }
        }
        if (found) {
            if (!linked) {
                thiz.availableViews.remove(cell);
                thiz.availableSensorsLayout.removeView(cell);
                if (separator != null) {
                    thiz.availableViews.remove(separator);
                    thiz.availableSensorsLayout.removeView(separator);
                }
            } else {
                thiz.linkedViews.remove(cell);
                thiz.linkedSensorsLayout.removeView(cell);
                if (separator != null) {
                    thiz.linkedViews.remove(separator);
                    thiz.linkedSensorsLayout.removeView(separator);
                }
            }
        }
        // The settings are cleaned up even when no view matched, and store is told either way.
        settings.removeSensor(entry.deviceId);
        settings.ensureY1();
        LinkSettingsFragment h = (LinkSettingsFragment) host;
        List<SensorEntry> states = settings.sensors;
        boolean axisX = settings.isXAxisFree();
        boolean multiY1 = settings.hasMultipleY1();
        h.updateSensorAxes(states, axisX, multiY1);
        store.onLinkSensorsChanged(settings.uuid);
    }

    @Override
    public void onEntryAdded(DeviceEntry entry) {
        // In version 4 a new entry is not added to the list while the screen is open.
        if (RlApp.getVersion() == 4) {
            return;
        }
        if (entry.role != 1) {
            return;
        }
        Channel channel = LibHelper.getManager().findSensorByUuid(entry.deviceId);
        if (channel == null) {
            return;
        }
        SensorConfig config = channel.config;
        // Requires the visible flag and not hidden, while onReady checks only isVisible.
        if (config.isVisible && !config.isHidden) {
            LinkSettingsFragment thiz = (LinkSettingsFragment)host;
            // The inflated root is cast to StyleableLayout, so layout_link_sensor must have one at
            // its root.
            LinearLayout cell = (StyleableLayout) thiz.getLayoutInflater().inflate(R.layout.layout_link_sensor, thiz.availableSensorsLayout, false);
            String caption = (channel.device.physName.substring(0, 5));
            TextView c = cell.findViewById(R.id.view_mini_widget_text);
            c.setText(caption);
            ItemListWidgetView b = cell.findViewById(R.id.view_mini_widget);
            b.setIsBle(channel.device.type == DeviceType.BLE);
            c = cell.findViewById(R.id.text_sensor_caption);
            c.setText(channel.getCaption());
            ImageView img = cell.findViewById(R.id.image_icon);
            int drawableId = ContextHelper.getInstance().getSensorDrawableId(channel.getIcon(), 1);
            img.setImageResource(drawableId);
            cell.setTag(channel.uuid);
            // Each added cell gets its own LinkSensorTapListener, which also toggles the tapped
            // sensor.
            cell.setOnClickListener(new LinkSensorTapListener(thiz));
            thiz.hideAxisLabels(cell);
            // A divider goes before the new cell only when the list already has views, so there is
            // none at the ends; with no activity the divider is skipped.
            if (thiz.availableViews.size() > 0 && thiz.getActivity() != null) {
                View separator = DividerFactory.createDivider(thiz.getActivity());
                thiz.availableViews.add(separator);
                thiz.availableSensorsLayout.addView(separator);
            }
            thiz.availableViews.add(cell);
            thiz.availableSensorsLayout.addView(cell);
            thiz.updateEdgeStyles();
        }
    }

    @Override
    public void onEntryHidden(DeviceEntry entry) {}

    @Override
    public void onEntryUpdated(DeviceEntry entry) {}
}
