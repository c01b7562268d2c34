/*
 * Drives the logging device screen. It fills the fragment's free-space and experiment-count labels
 * from the device data set, switches between the experiments and settings tabs, and reloads data
 * when the screen is ready and after an erase. Each reload posts a loading dialog to the UI thread
 * and runs LoggingStartTask on a new thread. The view callbacks field is dereferenced directly, so
 * it must be set before refreshData, a tab switch or a matching entry removal.
 */
package app.logging.ui;

import android.app.Activity;

import app.ble.device.BleDevice2;
import app.ble.device.CommandProtocol;
import app.core.Channel;
import app.core.Device;
import app.device.LibHelper;
import app.device.manager.DeviceManager;
import app.sync.DeviceEntry;

/**
 * Presenter for the logging device screen. It is registered with app.sync.DeviceManager from onReady
 * until stopUpdates.
 */
public class DeviceSamplingPresenter implements LoggingDeviceView {
    public final LoggingDeviceContract fragment;
    public Device device;

    public LoggingCallbacks view;

    /**
     * The fragment must be a LoggingDeviceFragment, because the constructor casts it and points
     * the fragment's view field back at this presenter.
     */
    public DeviceSamplingPresenter(LoggingDeviceContract fragment, Device device) {
        this.device = device;
        this.fragment = fragment;
        ((LoggingDeviceFragment)fragment).view = this;
    }

    @Override
    public void onReady() {
        LoggingDeviceFragment frag = (LoggingDeviceFragment)fragment;
        frag.experimentsLayout.setSelected(true);
        frag.loggingSettingsLayout.setSelected(false);
        // Add the listener.
        app.sync.DeviceManager manager = app.sync.DeviceManager.getInstance();
        manager.addListener(this);

        showLoadingAndDownload();
    }

    @Override
    public void stopUpdates() {
        app.sync.DeviceManager.getInstance().removeListener(this);
    }

    @Override
    public void onEntryAdded(DeviceEntry entry) {

    }

    @Override
    public void onEntryRemoved(DeviceEntry entry) {
        // Null channels are skipped, and onLoggingStarted fires once, for the first channel whose
        // uuid equals the removed entry's deviceId. If no channel matches, nothing happens.
        for (Channel channel : device.channels) {
            if (channel != null && channel.uuid.equals(entry.deviceId)) {
                view.onLoggingStarted();
                break;
            }
        }
    }

    @Override
    public void onEntryUpdated(DeviceEntry entry) {

    }

    @Override
    public void onEntryHidden(DeviceEntry device) { }

    @Override
    public void refreshData() {
        // For example, flags 40 gives "40%", and batchCount 3 with status 10 gives "3/10".
        String progress = device.dataSet.flags + "%";
        ((LoggingDeviceFragment)fragment).freeSpaceText.setText(progress);
        String count = device.dataSet.batchCount + "/" + device.dataSet.status;
        ((LoggingDeviceFragment)fragment).experimentCountText.setText(count);
        view.onDataUpdated();
    }

    @Override
    public void openExperiments() {
        view.showLoggerExperiments();

        LoggingDeviceFragment frag = (LoggingDeviceFragment)fragment;
        frag.experimentsLayout.setSelected(true);
        frag.loggingSettingsLayout.setSelected(false);
    }

    @Override
    public void openLoggingSettings() {
        view.showLoggerSettings();

        LoggingDeviceFragment frag = (LoggingDeviceFragment)fragment;
        frag.experimentsLayout.setSelected(false);
        frag.loggingSettingsLayout.setSelected(true);
    }

    @Override
    public void eraseData() {
        // The erase uses the LibHelper manager's current device, not the device given to the
        // constructor. When that device is null or not ready nothing is sent, but the reload below
        // still runs.
        DeviceManager manager = LibHelper.getManager();
        Device device = manager.currentDevice;
        if (device != null && device.isReady()) {
            CommandProtocol protocol = (CommandProtocol) device.dataSet;
            protocol.state = 2;
            byte[] command = {1, 0, 69, 82, 83, 0};
            ((BleDevice2) protocol.writer).routeWrite(command, protocol.writeUuid);
            protocol.abort();
        }

        showLoadingAndDownload();
    }

    /**
     * The dialog is posted only while the fragment has an activity, but the LoggingStartTask
     * thread is started either way.
     */
    public final void showLoadingAndDownload() {
        LoggingDeviceFragment frag = (LoggingDeviceFragment)fragment;
        Activity activity = frag.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new LoadingDialogTask(frag));
        }
        DeviceManager manager = LibHelper.getManager();
        new Thread(new LoggingStartTask(this, manager)).start();
    }
}
