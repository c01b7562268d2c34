/*
 * Owns every DeviceGroup and sits between them and a single outer listener. addGroup makes the
 * manager each group's listener, so group events pass through here before being forwarded. The
 * constructor loads the physical-name tables that Device uses for captions. The current device and
 * entry index select which session channels getDevices returns. startAll and stopAll bracket a
 * measurement run across all groups.
 */
package app.device.manager;

import android.content.BroadcastReceiver;

import app.bus.MeasureMode;
import app.context.ContextHolder;
import app.core.ChangeEvent;
import app.core.Channel;
import app.core.Device;
import app.core.DeviceGroup;
import app.core.DeviceListener;
import app.log.Logger;
import app.sensor.translation.NameCache;
import app.sensor.translation.SensorNameList;
import app.session.ChannelEntry;
import app.session.EntryList;
import app.session.MeasureSession;
import device.usb.EventType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.simpleframework.xml.core.Persister;

public class DeviceManager implements DeviceListener {

	public DeviceListener listener;
	public BroadcastReceiver receiver;
	public List<DeviceGroup> groups = new ArrayList<>();
	public boolean started = false;
	public Device currentDevice = null;
	public int currentIndex = -1;
	public EntryList loggingEntries = null;
	public double loggingPeriod = -1;

	public DeviceManager(){
		Map<String, SensorNameList> cache = NameCache.cache;
		ArrayList<String> languages = new ArrayList<>();
		languages.add("ru");
		languages.add("en");
		Persister persister = new Persister();
		for(String lang: languages){
			// Loads the raw configs named "physnames_ru" and "physnames_en". A language with no
			// config, or whose XML fails to parse, is logged and left out of the cache.
			String fileName = "physnames_" + lang;
			String[] xmlArr = ContextHolder.getInstance().loadRawConfig(fileName);
			if(xmlArr.length == 0) continue;
			String xml = xmlArr[0];
			try {
				// The false argument reads in non-strict mode, so XML elements not mapped in
				// SensorNameList do not cause a failure.
				SensorNameList physNameList = persister.read(SensorNameList.class, xml, false);
				cache.put(lang, physNameList);
			}
			catch(Exception e){
				Logger.logDebugThrowable(e);
			}
		}
	}

	public void setGroupMode(int id){
		for(DeviceGroup group : groups)
			group.mode = id;
	}

	public synchronized void addGroup(DeviceGroup group) {
		groups.add(group);
		// Without this, the group's events would not reach this manager or the outer listener.
		group.listener = this;
	}

	/**
	 * Counts channels, not devices: every visible channel that belongs to an active device.
	 */
	public synchronized int countVisibleDevices() {
		int count = 0;
		for (DeviceGroup group : groups) {
			int sub = 0;
			for(Device device: group.devices) {
				int subsub = 0;
                for (Channel channel : device.channels) {
                    if (channel.device.active && channel.config.isVisible)
                        subsub++;
                }
				sub += subsub;
			}
			count += sub;
		}
		return count;
	}

	public int getCurrentMode(){
		// Reports 1 when there is no current device or it is not ready. This matches the state
		// that isReady rejects.
		if(currentDevice == null || !currentDevice.isReady()) return 1;
		return currentDevice.dataSet.state;
	}

	public List<Channel> getDevices(){
		if(currentDevice.dataSet == null) return new ArrayList<>();
		MeasureSession set = currentDevice.dataSet;
		List<Channel> list = new ArrayList<>();
		// Entries that are missing, or that have no channel, are skipped, so the list can be
		// shorter than count.
		int count = set.getEntryCount(currentIndex);
		for(int i = 0; i < count; i++){
			ChannelEntry entry = set.findEntry(currentIndex, i);
			if(entry == null)
				continue;
			if(entry.channel == null) continue;
			list.add(entry.channel);
		}
		return list;
	}

	public synchronized Channel findDeviceByCode(String code) {
        for (DeviceGroup group : groups) {
            for (Device device : group.devices) {
                for (Channel channel : device.channels) {
                    if (channel.deviceCode.equals(code)) {
                        return channel;
                    }
                }
            }
        }
		return null;
	}

	public synchronized Channel findSensorByUuid(UUID uuid) {
        for (DeviceGroup group : groups) {
            for (Device device : group.devices) {
                for (Channel channel : device.channels) {
                    if (channel.uuid.equals(uuid)) {
                        return channel;
                    }
                }
            }
        }
		return null;
	}

	public final boolean isLoggerReady() {
        return currentDevice != null && currentDevice.isReady() && currentDevice.dataSet.state == 3;
    }

	/**
	 * Only the first call does anything until stopAll clears started.
	 */
	public synchronized void startAll(double start, MeasureMode mode) {
        if (started)
            return;
        started = true;
        for (DeviceGroup group : groups) {
            group.dirty = true;
            // For start = 2.5 this moves startTime back by 2000 + 500 = 2500 ms.
            group.startTime = new Date().getTime() - (long) start * 1000L - (long) ((start * 1000.0) % 1000.0);
			for (Device device : group.devices)
                device.startRefresh(start, mode);
        }
	}

	@Override public void onData(EventType eventType) {
        if (listener == null) {
            return;
        }
        listener.onData(eventType);
    }

	@Override public void onDeviceAdded(Device device, ChangeEvent e) {
        if (listener == null) {
            return;
        }
        listener.onDeviceAdded(device, e);
	}

	@Override public void onDeviceStarted(Device device, ChangeEvent e) {
        if (listener == null) {
            return;
        }
        listener.onDeviceStarted(device, e);
	}

	@Override public void onDeviceStopped(Device device, ChangeEvent e) {
        // A logger that leaves is current no more, so the next one opened is read afresh.
        if (device == currentDevice) {
            currentDevice = null;
        }
        if (listener == null) {
            return;
        }
        listener.onDeviceStopped(device, e);
	}

	/**
	 * Compares exact classes, so a subclass of klass does not match.
	 */
	public DeviceGroup findGroupByClass(Class<?> klass) {
        for (DeviceGroup group : groups) {
            if (group.getClass() == klass) {
                return group;
            }
        }
		return null;
	}

	public synchronized Device findDevice(UUID uuid) {
        for (DeviceGroup group : groups) {
            Device device = group.findDeviceByUuid(uuid);
            if (device != null)
                return device;
        }
		return null;
	}

	public boolean isConnected() {
        return currentDevice != null && currentIndex > -1;
    }

	public synchronized void cleanupAll() {
        for (DeviceGroup group : groups)
            group.cleanup();
    }

	public synchronized void stopAll(MeasureMode mode) {
        started = false;
        for (DeviceGroup group : groups)
            group.stop(mode);
    }

	public synchronized void refreshAll() {
        for (DeviceGroup group : groups)
			group.refresh();
	}

}
