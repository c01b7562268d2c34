/*
 * Virtual device whose channels are fed from GpsTracker instead of hardware. initialize creates
 * the CD01, CD02 and CD03 channels, posts GpsStartTask to the main looper and marks the device
 * active. startRefresh then runs a reader thread while pendingRefresh and active hold; it pushes
 * altitude to CD02, speed to CD03 and the position text items to CD01. updateChannels posts
 * GpsStopTask and deactivates the device.
 */
package app.gps2;

import android.os.Handler;
import android.os.Looper;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.context.ContextHolder;
import app.core.Channel;
import app.core.Device;
import app.core.SensorConfig;
import app.log.Logger;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class VirtualGpsDevice extends Device {
    public Thread readerThread;

    @Override
    public void calibrate(Channel channel) {
        channel.reloadCalibration();
    }

    @Override
    public Channel createVirtualChannel(String channelCode, int index) {
        // Reuses a channel already registered under this code instead of creating a second one.
        Channel channel = findChannelByCode(channelCode);
        if (channel != null) {
            return channel;
        }

        String[] result = ContextHolder.getInstance().loadRawConfig(channelCode);
        // result[0] and result[1] feed the channel's path and name, so fewer than two entries
        // produce no channel.
        if (result.length < 2) {
            return null;
        }
        channel = new GpsDevice(index, this, channelCode, result[0], result[1], interval);

        if (channel.initialize()) {
            // On success the current mode gets eight zeros as calibration data, and channels coded
            // CD01 start disabled. Only then is the channel added to the list.
            double[] values = new double[8];
            if (channel.initialize()) {
                channel.setCalibData(channel.config.modeIndex, values);
                if (channel.deviceCode.equals("CD01")) {
                    channel.enabled = false;
                }
            }
            channels.add(channel);
            return channel;
        } else {
            return null;
        }
    }

    @Override
    public void updateChannels() {
        super.updateChannels();
        GpsTracker tracker = GpsTracker.getInstance();
        Objects.requireNonNull(tracker);
        // Location updates are removed on the main thread, where GpsStartTask registered them.
        new Handler(Looper.getMainLooper()).post(new GpsStopTask(tracker));
        deactivate();
    }

    @Override
    public void setChannelValues(Channel channel, double[] values) {
        channel.setCalibData(channel.config.modeIndex, values);
    }

    @Override
    public void startRefresh(final double seconds, final MeasureMode measureMode) {
        super.startRefresh(seconds, measureMode);
        try {
            readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    GpsTracker tracker = GpsTracker.getInstance();

                    try {
                        for (Channel channel : channels) {
                            channel.onMeasureMode(seconds, measureMode);
                        }
                        // Starting the clock `seconds` earlier makes the elapsed time begin at
                        // that lead. With seconds 2 and interval 0.5, the first estimate is 10 +
                        // 2000/1000/0.5 = 14.
                        long start = (long) (new Date().getTime() - seconds * 1000L);
                        // Poll the tracker as long as the refresh is running
                        while (pendingRefresh && active) {
                            int estimatedSampleIndex = 10 + (int) (1.0 * (new Date().getTime() - start) / 1000.0 / 1.0 / interval);

                            // Values are pushed only while the estimate is ahead of the second
                            // channel's sampleCount. With fewer than two channels, get(1) throws,
                            // the catch logs it and the thread ends.
                            if (estimatedSampleIndex > channels.get(1).sampleCount) {
                                for (Channel channel : channels) {
                                    double value = 0;
                                    // A CD01 channel showing text gets the tracker's formatted
                                    // position list as extra data and no numeric value; other CD01
                                    // channels and unknown codes are skipped.
                                    if (channel.getGraphContentType() == SensorConfig.ContentType.TEXT && channel.deviceCode.equals("CD01")) {
                                        List<SensorConfig.ExtraData> extraDataArray = tracker.getPositionItems();
                                        channel.config.extraDataArray = extraDataArray;
                                        continue;
                                    }
                                    switch (channel.deviceCode) {
                                        case "CD01":

                                            continue;
                                        case "CD02":
                                            synchronized (tracker.lock) {
                                                value = tracker.altitude;
                                            }
                                            break;
                                        case "CD03":
                                            synchronized (tracker.lock) {
                                                value = tracker.speed;
                                            }
                                            break;
                                        default:
                                            continue;
                                    }

                                    channel.updateValue(value, 0);
                                }
                            }
                            lastUpdateTime = new Date().getTime();
                        }
                    } catch (Exception e) {
                        Logger.logDebugThrowable(e);
                    }
                }
            });

            readerThread.setPriority(Thread.MAX_PRIORITY);
            readerThread.setName("readDataVIRTUAL" + code);
            readerThread.start();
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    public boolean initialize() {
        try {
            // An interrupted pause is only logged; setup goes on, and initialize returns true
            // whatever createVirtualChannel returned.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Logger.logDebugThrowable(e);
        }
        createVirtualChannel("CD01", 0);
        createVirtualChannel("CD02", 1);
        createVirtualChannel("CD03", 2);

        GpsTracker tracker = GpsTracker.getInstance();
        Objects.requireNonNull(tracker);
        new Handler(Looper.getMainLooper()).post(new GpsStartTask(tracker));
        linkExtraData();
        active = true;
        return true;
    }

    public VirtualGpsDevice(String deviceCode, String productName, Object platformSpecific) {
        super(DeviceType.VIRTUAL, deviceCode, productName, null);
    }

}
