/*
 * Groups devices of one kind under a shared listener, which is the DeviceManager that registers
 * it. cleanup first runs stop, which applies each device's pending measure mode. It then holds the
 * lock while it prunes stopped devices and resets channels, and finally calls the subclass's
 * onCleanup hook. When forwarding is false, start and stop notifications are suppressed.
 */
package app.core;

import android.util.Pair;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.log.Logger;
import app.util.NumberUtil;
import device.usb.EventType;
import device.usb.ParamEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public abstract class DeviceGroup {

	public DeviceListener listener;
	public int mode = 2;
	public List<Pair<Integer, Integer>> rangeList = new ArrayList();
	public List<ParamEntry> pendingMessages = new ArrayList<>();
	public boolean enabled = false;
	public List<Device> devices = new ArrayList<>();
	public boolean forwarding = true;
	public boolean dirty = false;
	/**
	 * DeviceManager.startAll moves this back by the requested start offset, and getElapsedSeconds
	 * counts from it.
	 */
	public long startTime = System.currentTimeMillis();
    public ReentrantLock lock;

	public DeviceGroup(boolean forwarding){
        lock = new ReentrantLock();
		enabled = forwarding;
	}

	public Device findDeviceByUuid(UUID uuid) {
        for (Device device : devices) {
            if (device.uuid != null && device.uuid.equals(uuid))
                return device;
        }
		return null;
	}

	public Device findDeviceByCodeAndType(DeviceType type, String code){
        for (Device device : devices) {
            if (device.code != null && device.code.equals(code) && device.type == type) {
                return device;
            }
        }
		return null;
	}

	public Device findDeviceByPhysName(DeviceType type, String physName){
        for (Device device : devices) {
            if (device.physName != null && device.physName.equals(physName) && device.type == type) {
                return device;
            }
        }
		return null;
	}

	public void removeDevice(Device d) {
        devices.remove(d);
        if (forwarding)
            listener.onDeviceStopped(d, null);
    }

	public void cleanup(){
		try {
            stop(MeasureMode.Continuation);
            lock.lock();
            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);
                // Because && binds tighter than ||, the test reads: inactive and (mode 2 with
                // state 2, or state 3).
                if (!device.active && (mode == 2 && device.lifecycleState == 2 || device.lifecycleState == 3)) {
                    removeDevice(device);
                    // removeDevice shifts the next device into slot i, so the index steps back to
                    // avoid skipping it.
                    i--;
                }
            }
            for(Device device : devices) {
                device.refreshChannels();
            }
		}
		catch(Exception ex){
			Logger.logDebugThrowable(ex);
		}
		finally {
            // stop runs before the lock is taken, so an exception there reaches finally with the
            // lock not held. The guard keeps unlock from throwing in that case.
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
        // Each group's own step, a rescan for the USB groups.
        onCleanup();
	}

	public void onCleanup(){}

	public abstract void refresh();

	public void notifyDeviceStarted(Device d) {
        if (!forwarding) return;
        listener.onDeviceStarted(d, null);
	}

	public void notifyDeviceStopped(Device d) {
        if(!forwarding) return;
        listener.onDeviceStopped(d, null);
    }

	/**
	 * Returns seconds since startTime, rounded by NumberUtil to two decimals.
	 */
	public double getElapsedSeconds(){ return NumberUtil.roundDecimals((System.currentTimeMillis() - startTime) / 1000.0, 2, false); }

	/**
	 * Unlike start and stop notifications, data events ignore forwarding and only need a listener.
	 */
	public void notifyData(EventType controlData) {
        if (listener == null) {
            return;
        }
        listener.onData(controlData);
    }

	public void notifyAllDevicesStarted() {
        for (Device dev : devices)
            notifyDeviceStarted(dev);
    }

	/**
	 * Clears dirty, which startAll set, and lets each device apply its armed mode.
	 */
	public void stop(MeasureMode mode) {
        dirty = false;
        for (Device dev : devices) {
            dev.applyPending(mode);
        }
    }

}
