package app.ble.control;

import app.core.Device;

/**
 * A task that performs the onDeviceChanged operation on a Presenter.
 */
public final class DeviceChangedTask implements Runnable
{
    public final DeviceListFragment presenter;
    public final Device device;

    public DeviceChangedTask(DeviceListFragment presenter, Device device)
    {
        this.presenter = presenter;
        this.device = device;
    }

    @Override
    public final void run()
    {
        // Runs on the UI thread. presenter.listener must be set, or this throws
        // NullPointerException.
        presenter.listener.onDeviceChanged(device);
    }
}
