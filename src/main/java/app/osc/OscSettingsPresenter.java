package app.osc;

import android.view.View;

import app.device2.CalibratedDevice;
import app.device2.OffsetCalibrator;
import app.device2.OscDevice;

/**
 * Presenter of the oscilloscope settings panel. It changes the device's ChannelSettings: the time
 * base (timePerDiv, TIME_STEPS, in microseconds) and time offset, and per channel the volts per
 * division (voltsPerDiv, VOLTS_STEPS, in millivolts), position, x10 probe and the trigger level
 * (triggerLevel). Each change is sent to the device and the chart is told through the settings'
 * listener. Method names follow ScopeView; the comments name the control that calls each one.
 */
public class OscSettingsPresenter implements ScopeView {
    public OscSettingsView view;
    public CalibratedDevice config;
    public ChannelSettings channel;
    /**
     * Opens the colour screen of a channel. May be null; the colour rows then do nothing.
     */
    public SettingsListener listener;

    public OscSettingsPresenter(OscSettingsView view, CalibratedDevice cfg) {
        this.view = view;
        this.config = cfg;
        ((OscSettingsFragment) view).presenter = this;
    }

    @Override
    public void onReady() {
        channel = ChannelSettings.getInstance(config.uuid);
        OscSettingsFragment fragment = (OscSettingsFragment) view;
        fragment.switchChannel1.setChecked(channel.mainDataSet.n);
        fragment.switchChannel2.setChecked(channel.altDataSet.n);
        fragment.switchChannel1X10.setChecked(channel.probeX10);
        fragment.switchChannel2X10.setChecked(channel.probeX10Alt);
        // setChecked calls back only on a change, so the rows of a hidden channel are hidden here.
        setChannelEnabled(0, channel.mainDataSet.n);
        setChannelEnabled(1, channel.altDataSet.n);
        showAll();
    }

    public void showAll() {
        view.showTimeScale(channel.timePerDiv);
        view.showTimeOffset(channel.offset);
        for (int i = 0; i < 2; i++) {
            view.showChannelScale(i, i == 0 ? channel.getVoltsPerDiv() : channel.getVoltsPerDivAlt());
            view.showChannelOffset(i, i == 0 ? channel.getOffset() : channel.getOffsetAlt());
        }
        view.updateTriggerSeekBar(channel.triggerLevel, channel.getVoltsPerDivOver10(), channel.getVoltsPerDivTimes10());
        view.showTriggerLevel(channel.getTriggerLevel());
    }

    /** Sends the settings and redraws the chart and this panel. */
    public void apply() {
        channel.sendSettings(channel.startValue);
        if (channel.listener != null) {
            channel.listener.onChanged();
        }
        showAll();
    }

    /** The trigger row: the trigger moves to the other channel. */
    @Override
    public void onTriggerClick() {
        channel.activeChannel = channel.activeChannel % 2 == 0 ? 1 : 0;
        apply();
    }

    /** The trigger seek bar; its progress counts tenths of a division from -5 divisions. */
    @Override
    public void setTriggerLevel(int value) {
        channel.triggerLevel = value * channel.getVoltsPerDivOver10() - channel.getVoltsPerDivTimes10() / 2.0;
        apply();
    }

    @Override
    public void decreaseOffset() {
        moveOffset(-channel.timePerDiv);
    }

    @Override
    public void increaseOffset() {
        moveOffset(channel.timePerDiv);
    }

    /** Moves the time offset by one division, within getMinOffset() and getMaxOffset(). */
    public void moveOffset(double step) {
        double oldOffset = channel.offset;
        channel.offset = Math.max(channel.getMinOffset(), Math.min(channel.getMaxOffset(), oldOffset + step));
        channel.savedOffset = Double.NaN;
        channel.shiftData(oldOffset, channel.offset);
        apply();
    }

    @Override
    public void decreaseScale() {
        stepScale(-1);
    }

    @Override
    public void increaseScale() {
        stepScale(1);
    }

    public void stepScale(int direction) {
        int index = indexOf(channel.timePerDiv) + direction;
        if (index >= 0 && index < ChannelSettings.TIME_STEPS.length) {
            channel.setTimePerDiv(ChannelSettings.TIME_STEPS[index]);
            apply();
        }
    }

    public int indexOf(double timePerDiv) {
        for (int i = 0; i < ChannelSettings.TIME_STEPS.length; i++) {
            if (Math.abs(ChannelSettings.TIME_STEPS[i] - timePerDiv) < 0.00001) {
                return i;
            }
        }
        return 0;
    }

    /** The channel's offset "-" button. */
    @Override
    public void decreaseChannelOffset(int channelIndex) {
        moveChannel(channelIndex, -1);
    }

    @Override
    public void increaseChannelOffset(int channelIndex) {
        moveChannel(channelIndex, 1);
    }

    /** Moves the channel's position by a tenth of its division, the grid setVoltsPerDiv snaps to. */
    public void moveChannel(int channelIndex, int direction) {
        int scale = channelIndex == 0 ? channel.voltsPerDiv : channel.voltsPerDivAlt;
        double oldPosition = channelIndex == 0 ? channel.position : channel.positionAlt;
        double newPosition = oldPosition + direction * scale / 10;
        if (channelIndex == 0) {
            channel.position = newPosition;
        } else {
            channel.positionAlt = newPosition;
        }
        // Stored entries hold the position in chart units, 10000 per division.
        channel.shiftValues(channelIndex, oldPosition * 10000 / scale, newPosition * 10000 / scale);
        apply();
    }

    @Override
    public void decreaseChannelScale(int channelIndex) {
        stepChannelScale(channelIndex, -1);
    }

    @Override
    public void increaseChannelScale(int channelIndex) {
        stepChannelScale(channelIndex, 1);
    }

    public void stepChannelScale(int channelIndex, int direction) {
        int scale = channelIndex == 0 ? channel.voltsPerDiv : channel.voltsPerDivAlt;
        for (int i = 0; i < ChannelSettings.VOLTS_STEPS.length; i++) {
            int index = i + direction;
            if (ChannelSettings.VOLTS_STEPS[i] == scale && index >= 0 && index < ChannelSettings.VOLTS_STEPS.length) {
                channel.setVoltsPerDiv(channelIndex, ChannelSettings.VOLTS_STEPS[index]);
                apply();
                return;
            }
        }
    }

    /** The channel's colour row. */
    @Override
    public void openChannelColor(int channelIndex) {
        if (listener != null) {
            listener.openChannelColor(config.uuid, channelIndex);
        }
    }

    /** The channel's x10 switch. */
    @Override
    public void setProbeX10(int channelIndex, boolean isX10) {
        if (channelIndex == 0) {
            channel.probeX10 = isX10;
        } else {
            channel.probeX10Alt = isX10;
        }
        showAll();
    }

    /** The channel's reset button: zero-offset calibration of the channel on the device. */
    @Override
    public void calibrateZeroOffset(int channelIndex) {
        new Thread(new OffsetCalibrator((OscDevice) config.device, channelIndex)).start();
    }

    /** The channel's on/off switch: shows or hides its line and its settings rows. */
    @Override
    public void setChannelEnabled(int channelIndex, boolean enabled) {
        OscSettingsFragment fragment = (OscSettingsFragment) view;
        (channelIndex == 0 ? channel.mainDataSet : channel.altDataSet).n = enabled;
        int visibility = enabled ? View.VISIBLE : View.GONE;
        View[] rows = channelIndex == 0
                ? new View[] {fragment.layoutChannel1Offset, fragment.separatorChannel1Offset, fragment.layoutChannel1Scale,
                        fragment.separatorChannel1Scale, fragment.layoutChannel1Color, fragment.separatorChannel1Color,
                        fragment.switchChannel1X10, fragment.separatorChannel1X10, fragment.buttonChannel1Reset}
                : new View[] {fragment.layoutChannel2Offset, fragment.separatorChannel2Offset, fragment.layoutChannel2Scale,
                        fragment.separatorChannel2Scale, fragment.layoutChannel2Color, fragment.separatorChannel2Color,
                        fragment.switchChannel2X10, fragment.separatorChannel2X10, fragment.buttonChannel2Reset};
        for (View row : rows) {
            row.setVisibility(visibility);
        }
        if (channel.listener != null) {
            channel.listener.onChanged();
        }
    }

    /** The gather button: sends ChannelSettings' mode 2 command instead of the setup. */
    @Override
    public void gather() {
        channel.sendSettings(2);
    }
}
