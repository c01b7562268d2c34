/*
 * Finds attached USB HID sensors and keeps the group's device list in step with the USB bus.
 * refresh and onCleanup go through startCheckThread, which runs scanDevices on a background thread
 * and allows at most one pending repeat scan. Under the group lock, scanDevices asks
 * findHidDevices for the permitted devices whose vendor and product ids are in deviceIds. It then
 * closes HID devices that are no longer on the bus and may remove them. Last, it creates and
 * initializes sensors for new devices, reconnects inactive ones, and opens whichever of the two
 * succeeded.
 */
package app.device.mux;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.core.Channel;
import app.core.Device;
import app.core.DeviceGroup;
import app.log.Logger;
import device.usb.UsbRequestDevice;
import common.factory.DividerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbHidMonitor extends DeviceGroup
{
    /**
     * Менеджер Usb устройств
     */
    public UsbManager usbManager;
    /**
     * Поток проверки подключенных USB HID устройств
     */
    public Thread checkThread;
    /**
     * Поток повторной проверки, если процесс проверки уже запущен
     */
    public Thread repeatThread;

    // Список пар [vid, pid] устройств
    public final int[][] deviceIds = new int[][]{
            {5840,  0x0B3F},
            {0X32AB, 0X1001},
            {0X32AB, 0X1002},
            {0X32AB, 0X1003},
            {0X32AB, 0X4005},
    };

    /**
     * Only stores the manager; no scan happens until refresh or onCleanup is called.
     */
    public UsbHidMonitor(boolean _enabled, UsbManager manager)
    {
        super(_enabled);

        usbManager = manager;
    }

    /**
     * Calls notifyAllDevicesStarted before queueing a rescan; the scan runs on a background
     * thread, so refresh returns before any device is opened.
     */
    @Override
    public void refresh()
    {
        notifyAllDevicesStarted();
        startCheckThread();
    }

    /**
     * Cleanup also triggers a rescan, so devices unplugged meanwhile are closed and new ones are
     * picked up.
     */
    @Override
    public void onCleanup()
    {
        startCheckThread();
    }

    /**
     * Запуск потоков chekThread и/или repeatThread принудительной проверки USB устройств
     */
    public final void startCheckThread()
    {
        try {
            // At most one scan runs and at most one waits. While a scan runs, a call starts the
            // repeat thread, which blocks on the group lock until that scan ends and so sees the
            // later bus state. A call made while both threads are alive is dropped.
            if (checkThread != null && checkThread.isAlive())
            {
                if (repeatThread == null || !repeatThread.isAlive())
                {
                    repeatThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scanDevices(UsbHidMonitor.this);
                        }
                    });
                    repeatThread.setPriority(Thread.MAX_PRIORITY);
                    repeatThread.setName("RepeatCheckForChangeHid" + repeatThread.getId());
                    repeatThread.start();
                }
            }
            else
            {
                checkThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scanDevices(UsbHidMonitor.this);
                    }
                });
                checkThread.setPriority(Thread.MAX_PRIORITY);
                checkThread.setName("CheckForChangeHid" + checkThread.getId());
                checkThread.start();
            }
        } catch (Exception e)
        {
            // If a thread cannot be created or started, the error is only logged and this call
            // leads to no scan.
            Logger.logDebugThrowable(e);
        }
    }

    /**
     * Метод для сканирования и добавления датчиков HID
     *
     * @param group - объект DeviceGroup
     */
    public static void scanDevices(UsbHidMonitor group)
    {
        // The group lock is held for the whole scan, so the check and repeat threads never run
        // this body at the same time; an exception is logged and the lock is released after the
        // try block.
        DeviceType hid = DeviceType.HID;
        try
        {
            group.lock.lock();

            // The bus snapshot is taken once under the lock; both passes below work on this one
            // list.
            List<UsbRequestDevice> uhDevices = group.findHidDevices();

            // Отключение устройств которых нет в списке UsbDevice
            for (int i = 0; i < group.devices.size(); i++)
            {
                // First pass: each HID device whose code matches no serial number in the bus list
                // is treated as unplugged.
                Device device = group.devices.get(i);
                if (device.type.equals(hid))
                {
                    UsbRequestDevice uhDevice = (UsbRequestDevice) DividerFactory.findByCode(uhDevices, device.code);
                    if (uhDevice == null)
                    {
                        // Closing first means an unplugged device is always deactivated, even when
                        // it stays in the list.
                        device.updateChannels();
                        // Removal happens only at lifecycleState 3, or at state 2 when the group
                        // mode is 2; in every other state the device is kept, inactive, so it can
                        // be reconnected when it comes back.
                        if ((group.mode == 2 && device.lifecycleState == 2) || device.lifecycleState == 3)
                        {
                            group.removeDevice(device);
                            // The next iteration then revisits this position, where the following
                            // element lands if removeDevice takes the device out of devices.
                            i--;
                        }
                    }
                }
            }

            UsbHidSensor hDev = null;
            for (UsbRequestDevice uhDev : uhDevices)
            {
                // Second pass: each bus device is looked up among the group's HID devices by its
                // serial number.
                hDev = (UsbHidSensor) group.findDeviceByCodeAndType(hid, uhDev.serialNumber);
                boolean needOpen = false;
                if (hDev == null)
                {
                    String code = uhDev.serialNumber;
                    // A device with an empty serial number gets no sensor, so it is skipped this
                    // scan.
                    if (!code.isEmpty())
                    {
                        hDev = new UsbHidSensor(code, uhDev.productName, null);
                        hDev.listener = group.listener;
                    }
                    if (hDev != null)
                        hDev.tag = uhDev;

                    if (hDev != null)
                    {
                        // The sensor is added to devices before initialize, because initialize
                        // reads the tag set just above.
                        group.devices.add(hDev);
                        //добавляем устройство
                        if (!hDev.initialize())
                        {
                            // A failed initialize closes the connection opened for it, and the
                            // device is not opened this round.
                            hDev.updateChannels();
                            hDev = null;
                        }
                    }
                    if (hDev == null)
                        continue;

                    // In an enabled group, a sensor that reported no usable channels is dropped
                    // and closed; otherwise it is marked with lifecycleState 1.
                    if (group.enabled)
                    {
                        if (hDev.channels.size() <= 0)
                        {
                            group.removeDevice(hDev);
                            hDev.updateChannels();
                            continue;
                        }
                        hDev.lifecycleState = 1;
                    }

                    needOpen = true;
                }
                else if (!hDev.active)
                {
                    // The tag is replaced by the fresh bus entry before connecting, because later
                    // reads and commands go through the tag.
                    hDev.tag = uhDev;
                    if (uhDev.connect())
                        needOpen = true;
                }
                // Opening re-sends mux enable for each channel that asks for it, resumes measuring
                // if the group is dirty (passing the group's elapsed seconds to startRefresh in
                // Continuation mode), then activates the sensor.
                if (needOpen)
                {
                    for (final Channel ch : hDev.channels)
                    {
                        if (ch.config.muxEnable)
                        {
                            MuxChannel muxCh = (MuxChannel) ch;
                            muxCh.sendMuxEnable(muxCh.device, muxCh.index);
                        }
                    }
                    if (group.dirty)
                        hDev.startRefresh(group.getElapsedSeconds(), MeasureMode.Continuation);
                    hDev.activate();
                }
            }
        } catch (Exception e)
        {
            Logger.logDebugThrowable(e);
        }
        group.lock.unlock();
    }

    /**
     * Метод поиска HID устройств
     * <p/>
     * Пытается найти устройство с помощью списка deviceIds и UsbManager
     *
     * @return List<UsbRequestDevice>
     */
    public final List<UsbRequestDevice> findHidDevices()
    {
        // Builds the list that scanDevices matches against, one entry per permitted device with a
        // listed id pair.
        List<UsbRequestDevice> list = new ArrayList<UsbRequestDevice>();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice ud : deviceList.values())
        {
            for (int i = 0; i < deviceIds.length; i++)
            {
                // Matching stops at the first id pair that fits, so a device is added at most once
                // even if pairs repeat.
                if (deviceIds[i][0] == ud.getVendorId() && deviceIds[i][1] == ud.getProductId())
                {
                    // A device the app has no permission for is left out, so the first pass treats
                    // it as unplugged.
                    if (usbManager.hasPermission(ud))
                    {
                        UsbRequestDevice usbHidDevice = null;
                        //ищем устройство по списку тех, которые уже подключены
                        for (Device dev : devices)
                        {
                            if (dev.type == DeviceType.HID)
                            {
                                // A known sensor's existing UsbRequestDevice is reused, so its
                                // connection, request and the period stored in index stay with it
                                // across scans.
                                UsbRequestDevice uhDev = (UsbRequestDevice) dev.getTag();
                                if (uhDev.device.equals(ud))
                                {
                                    usbHidDevice = (UsbRequestDevice) dev.getTag();
                                    break;
                                }
                            }
                        }
                        // Only a device with no matching tag gets a new UsbRequestDevice.
                        if (usbHidDevice == null)
                            usbHidDevice = new UsbRequestDevice(usbManager, ud); //иначе
                        list.add(usbHidDevice);
                        break;
                    }
                }
            }
        }
        return list;
    }
}
