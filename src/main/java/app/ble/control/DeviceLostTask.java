package app.ble.control;

import app.core.Device;

/**
 * A task that performs the onDeviceLost operation on a Presenter.
 */
public final class DeviceLostTask implements Runnable
{
    public final DeviceListFragment presenter;
    public final Device device;

    public DeviceLostTask(DeviceListFragment presenter, Device device)
    {
        this.presenter = presenter;
        this.device = device;
    }

    @Override
    public final void run()
    {
        // Runs on the UI thread. presenter.listener must be set, or this throws
        // NullPointerException.
        presenter.listener.onDeviceLost(device);
    }
}
