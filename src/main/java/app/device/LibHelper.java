/*
 * Builds the DeviceManager with five device groups and acts as its only listener, fanning each
 * callback out to the registered DeviceListeners. init must run before getManager or
 * getBleManager, which throw otherwise, and addListener calls made before init are dropped. The
 * constructor also registers a receiver for USB detach broadcasts.
 */
package app.device;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

import app.ble.device.BleManager;
import app.context.ContextHolder;
import app.core.ChangeEvent;
import app.core.Device;
import app.core.DeviceGroup;
import app.core.DeviceListener;
import app.device.manager.DeviceManager;
import app.device.manager.UsbDetachReceiver;
import app.device.mux.UsbHidMonitor;
import app.device2.UsbOscScanner;
import app.gps2.VirtualGpsSearch;
import app.meas.UsbSensorManager;
import device.usb.EventType;

public class LibHelper implements DeviceListener {
    public static LibHelper instance;

    public final DeviceManager manager;
    /**
     * CopyOnWriteArraySet lets the fan-out loops iterate a snapshot while listeners are added from
     * other threads; adding a listener twice has no effect.
     */
    public final Set<DeviceListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Only the first call builds the helper; later calls are ignored, whatever context they pass.
     */
    public synchronized static void init(Context context){
        if(instance == null)
            instance = new LibHelper(context);
    }

    public LibHelper(Context context){
        // This single UsbManager is shared by the three USB-based groups.
        UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        manager = new DeviceManager();
        manager.addGroup(new UsbHidMonitor(false, um));
        manager.addGroup(new BleManager(false));
        manager.addGroup(new UsbSensorManager(false, um));
        manager.addGroup(new UsbOscScanner(false, um));
        manager.addGroup(new VirtualGpsSearch(false, ""));
        // The manager reports to this object, which forwards to the static instance's listeners.
        manager.listener = this;
        // listen for USB devices being detached
        if (manager.receiver == null) {
            manager.receiver = new UsbDetachReceiver(manager);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            // Registration uses ContextHolder's application rather than the context argument, so
            // ContextHolder must be initialized before init.
            ContextHolder.getInstance().application.registerReceiver(manager.receiver, filter);
        }
    }

    public synchronized static void addListener(DeviceListener dl){
        if(instance == null) return;
        instance.listeners.add(dl);
    }

    public synchronized static BleManager getBleManager(){
        if(instance == null)
            throw new RuntimeException("LibHelper not initialized");

        DeviceGroup bleDevices = instance.manager.findGroupByClass(BleManager.class);
        // instanceof is false for null, so a missing group also ends in the "not initialized"
        // exception.
        if(bleDevices instanceof  BleManager) return (BleManager)bleDevices;
        else throw new RuntimeException("BleDevManager not initialized");
    }

    public synchronized static DeviceManager getManager(){
        if(instance == null)
            throw new RuntimeException("LibHelper not initialized");

        return instance.manager;
    }

    // +++++++++++++++++ Обработка прошедших/проходящих событий +++++++++++++++++
    @Override
    public void onData(final EventType event) {
        // Events that arrive before init has assigned instance, including any raised while the
        // constructor runs, are dropped.
        if(instance == null) return;
        for (final DeviceListener listener : instance.listeners) {
            listener.onData(event);
        }
    }//onData





    // ================= методы, вызываемые диспетчером устройств =================
    @Override
    public void onDeviceAdded(final Device device, final ChangeEvent event) {
        if(instance == null) return;
        for (final DeviceListener listener : instance.listeners) {
            listener.onDeviceAdded(device, event);
        }
    }//onDeviceAdded

    @Override
    public void onDeviceStarted(final Device device, final ChangeEvent event) {
        if(instance == null) return;
        for (final DeviceListener listener : instance.listeners) {
            listener.onDeviceStarted(device, event);
        }
    }//onDeviceStarted

    @Override
    public void onDeviceStopped(final Device device, final ChangeEvent event) {
        if(instance == null) return;
        for (final DeviceListener listener : instance.listeners) {
            listener.onDeviceStopped(device, event);
        }
    }//onDeviceStopped
}
