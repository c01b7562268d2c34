package app.osc;

/**
 * The oscilloscope settings panel as its presenter sees it: voltages in millivolts, times in
 * microseconds.
 */
public interface OscSettingsView {
    void showChannelOffset(int channelIndex, double offset);

    void showChannelScale(int channelIndex, double voltsPerDiv);

    void showTimeOffset(double offset);

    void showTimeScale(double timePerDiv);

    void updateTriggerSeekBar(double value, double unit, double maxVolts);

    void showTriggerLevel(double v);
}
