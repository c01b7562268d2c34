package app.osc;

/**
 * The oscilloscope settings panel as its presenter sees it: voltages in millivolts, times in
 * microseconds.
 */
public interface OscSettingsView {
    void showChannelOffset(int active, double offset);

    void showChannelScale(int active, double voltsPerDiv);

    void showTimeOffset(double offset);

    void showTimeScale(double timePerDiv);

    void updateTriggerSeekBar(double value, double unit, double maxVolts);

    void showTriggerLevel(double v);
}
