/*
 * Singleton DeviceListener that registers with LibHelper and forwards callbacks to its own
 * RelayListener set. Added maps to onConnect, started to onStateChange, and stopped to
 * onDisconnect. Every forward holds the single lock while iterating. Building the relay requires
 * an initialized LibHelper that has a BleManager group.
 */
package app.device;

import app.ble.control.SortMode;
import app.core.ChangeEvent;
import app.core.Device;
import app.core.DeviceListener;
import device.usb.EventType;

import java.util.HashSet;
import java.util.Set;

public class EventRelay implements DeviceListener {
	public static EventRelay instance;

	public String deviceName;
	public String deviceAddress;
	public final Object lock = new Object();
	/**
	 * Iterated under lock; code that adds or removes entries must hold the same lock, because
	 * HashSet iteration fails fast on concurrent modification.
	 */
	public final Set<RelayListener> listeners = new HashSet<>();
	public SortMode transport = SortMode.SERIAL;

	/**
	 * The first call builds the relay, which also subscribes it to LibHelper.
	 */
	public static EventRelay getInstance() {
		if (instance == null) {
			instance = new EventRelay();
		}

		return instance;
	}

	public EventRelay() {
		// getBleManager throws when LibHelper is not initialized, so the relay cannot be built
		// first; addListener, by contrast, silently skips registration without an instance.
		LibHelper.getBleManager().checkSupport();
		LibHelper.addListener(this);
	}

	// +++++++++++++++++ Обработка прошедших/проходящих событий +++++++++++++++++
	@Override
	public void onData(final EventType event) {
		synchronized (lock) {
			// Listeners run while the lock is held, so each device callback waits for any other
			// forward in progress.
			for (final RelayListener listener : listeners) {
				listener.onData(event);
			}
		}
	}//onData



	// ================= методы, вызываемые диспетчером устройств =================
	@Override
	public void onDeviceAdded(final Device device, final ChangeEvent event) {
		synchronized (lock) {
			for (final RelayListener listener : listeners) {
				// The ChangeEvent is not passed on; listeners receive only the device.
				listener.onConnect(device);
			}
		}
	}//onDeviceAdded

	@Override
	public void onDeviceStarted(final Device device, final ChangeEvent event) {
		synchronized (lock) {
			for (final RelayListener listener : listeners) {
				listener.onStateChange(device);
			}
		}
	}//onDeviceStarted

	@Override
	public void onDeviceStopped(final Device device, final ChangeEvent event) {
		synchronized (lock) {
			for (final RelayListener listener : listeners) {
				listener.onDisconnect(device);
			}
		}
	}//onDeviceStopped



	// -----------------------------------------------------------------------------------------------
	public interface RelayListener {
		void onConnect(Device device);

		void onDisconnect(Device device);

		void onStateChange(Device device);

		void onData(EventType event);
	}//RelayListener


}//EventRelay
