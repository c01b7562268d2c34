/*
 * Rotates the compass fragment's arrow to a channel heading on every main-loop tick. onReady draws
 * once and then subscribes to MainLoop, and stopUpdates unsubscribes, so the two must be paired
 * around the fragment's resume and pause. The heading comes from the channel itself when its
 * compass axis is X, and otherwise from the first X-axis channel of the same device.
 */
package app.compass;

import app.core.Channel;
import app.core.SensorConfig;
import app.loop.MainLoop;

public class CompassPresenterImpl implements CompassPresenter {

    public Channel sensor;
    public CompassView view;

    /**
     * view must be a CompassFragment, because the constructor installs itself as the fragment's
     * presenter and any other CompassView fails the cast.
     */
    public CompassPresenterImpl(CompassView view, Channel sensor) {
        this.sensor = sensor;
        this.view = view;
        ((CompassFragment) view).presenter = this;
    }

    @Override
    public void onTick() {
        float heading;
        if (sensor.config.compassAxis == SensorConfig.Axis.X) {
            heading = (float) sensor.heading;
        } else {
            // Use the heading of the first channel of the device bound to the X axis
            Channel compassAxisChannel = null;
            for (Channel channelIterator : sensor.device.channels) {
                if (channelIterator.config.compassAxis == SensorConfig.Axis.X) {
                    compassAxisChannel = channelIterator;
                    break;
                }
            }
            // If the device has no X-axis channel, the arrow rests at 0 degrees instead of
            // failing.
            heading = compassAxisChannel != null ? (float) compassAxisChannel.heading : 0f;
        }
        ((CompassFragment) view).arrowView.setRotation(heading);
    }

    @Override
    public void onReady() {
        onTick();
        MainLoop.getInstance().addTickListener(this);
    }

    @Override
    public void stopUpdates() {
        MainLoop.getInstance().removeTickListener(this);
    }
}
