package app.logging.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.ble.device.BleDevice2;
import app.ble.device.CommandProtocol;
import app.core.Device;
import app.device.LibHelper;
import app.device.manager.DeviceManager;
import app.log.Logger;
import app.session.ChannelEntry;
import app.session.MeasureSession;
import app.session.EntryList;

/**
 * Must run off the main thread because it sleeps. If no device is current, it makes the
 * presenter's device current and sends the start writes. It then polls the connection mode every
 * 100 ms until the mode is 3 or 1.
 */
public final class LoggingStartTask implements Runnable {
    public final DeviceManager connection;
    public final DeviceSamplingPresenter owner;

    public LoggingStartTask(DeviceSamplingPresenter ownerArg, DeviceManager connectionArg) {
        this.owner = ownerArg;
        this.connection = connectionArg;
    }

    @Override
    public final void run() {
        CommandProtocol protocol;
        DeviceSamplingPresenter presenter = this.owner;
        DeviceManager connection = this.connection;

        if (connection.currentDevice == null) {
            // If no current device, look it up and make it current
            Device device = connection.findDevice(presenter.device.uuid);
            if (device != null && device.isReady()) {
                connection.currentDevice = device;
                MeasureSession dataSet = device.dataSet;
                if (dataSet.state == 2) {
                    protocol = (CommandProtocol) dataSet;
                    // Any state other than 1 is forced to 4. The write block below therefore runs
                    // unless the protocol was in state 1.
                    int i = 1;
                    if (1 == protocol.state) {
                        i = 0;
                    }
                    if (i != 0) {
                        protocol.state = 4;
                    }
                    if (protocol.state == 4) {
                        if (protocol.writer != null) {
                            try {
                                ((BleDevice2) protocol.writer).routeWrite(new byte[]{13, (byte) -128}, protocol.writeUuid);
                                ((BleDevice2) protocol.writer).routeWrite(new byte[]{15, (byte) 0}, protocol.writeUuid);
                                // Two writes are sent per batch index, with the index cast to a
                                // single byte.
                                for (i = 0; i < protocol.batchCount; i = i + 1) {
                                    ((BleDevice2) protocol.writer).routeWrite(new byte[]{(byte) 2, (byte) i}, protocol.writeUuid);
                                    ((BleDevice2) protocol.writer).routeWrite(new byte[]{(byte) 13, (byte) i}, protocol.writeUuid);
                                }
                                ((BleDevice2) protocol.writer).writeCharacteristic(protocol.dataUuid, null);
                                protocol.sendTimeSync();
                            } catch (Exception e) {
                                Logger.logDebugThrowable(e);
                            }
                        }
                    }
                }
            }
        }
        // Fixed 1 s delay before polling starts. An interrupt is only logged and waiting carries
        // on.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            Logger.logDebugThrowable(e1);
        }
        // There is no timeout. Mode 3 returns from inside the loop and mode 1 ends the loop.
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                Logger.logDebugThrowable(e1);
            }

            if (connection.getCurrentMode() == 3) {
                DeviceManager manager = LibHelper.getManager();
                Device device = manager.findDevice(presenter.device.uuid);

                // With the logger ready, new entries are built from the device's channel,
                // divider and modeIndex and become the editable entry list. Otherwise the
                // current device is cleared.
                if (manager.isLoggerReady()) {
                    EntryList state = device.dataSet.entries;
                    EntryList logState = new EntryList();
                    for (ChannelEntry entry : state.entries) {
                        logState.entries.add(new ChannelEntry(entry.channel, entry.divider, entry.modeIndex));
                    }
                    manager.loggingEntries = logState;
                    manager.loggingPeriod = device.dataSet.period;
                } else {
                    manager.currentDevice = null;
                }

                // Dismiss waiting dialog and refresh params
                LoggingDeviceFragment fragment = (LoggingDeviceFragment) presenter.fragment;
                // When getActivity() gives null, no dialog dismissal or refresh is posted.
                Activity dialog = fragment.getActivity();
                if (dialog != null) {
                    dialog.runOnUiThread(new DismissDialogTask(fragment));
                }

                fragment = (LoggingDeviceFragment) presenter.fragment;
                Activity handler = fragment.getActivity();
                if (handler != null) {
                    handler.runOnUiThread(new ViewRefreshRunnable(fragment));
                }
                return;
            }
        } while (connection.getCurrentMode() != 1);

        LoggingDeviceFragment fragment = (LoggingDeviceFragment) presenter.fragment;
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DismissDialogTask(fragment));
        }
        // Posted through the main looper rather than the activity, so the view callback runs even
        // when getActivity() gave null.
        new Handler(Looper.getMainLooper()).post(new OwnerCallbackRunnable(presenter));
    }
}
