/*
 * Drives one generator channel's screen and sends its settings to the device. Fragment values go
 * through sendValue, which finds the device channel for a parameter code, clamps some codes, sends
 * a frame and remembers the value to suppress repeats. MainLoop set updates arrive in
 * onSetChanged: "Type1"/"Type2" entries select the waveform for the matching channel, and other
 * entries move the matching slider unless the user is working on it. The last set received is
 * cached in ListenerRegistry so onReady can replay it when the screen is rebuilt, or fall back to
 * waveform 0.
 */
package app.generator;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import app.core.Channel;
import app.device.FormatHelper;
import app.device.LibHelper;
import app.log.Logger;
import app.loop.MainLoop;
import app.meas.MeasDevice;
import app.meas.UsbMeasSensor;
import app.util.NumberUtil;

import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

import ru.rl.rl4.R;

public class GeneratorChannelPresenterImpl implements GeneratorChannelPresenter {
    /**
     * 1 selects channel 1 codes; every other value is handled as channel 2 by the else branches
     * below.
     */
    public int channel = 1;
    public GeneratorChannelView view;

    /**
     * The cast requires a GeneratorChannelFragment, and this constructor must run before that
     * fragment's onViewCreated, which reads the presenter field set here.
     */
    public GeneratorChannelPresenterImpl(GeneratorChannelView generatorChannelFragment, int channelNumber) {
        this.channel = channelNumber;
        this.view = generatorChannelFragment;
        ((GeneratorChannelFragment) generatorChannelFragment).presenter = this;
    }

    /**
     * Returns without sending when the code has no UsbMeasSensor behind it.
     */
    public final void sendValue(String code, double value) {
        Channel channel = LibHelper.getManager().findDeviceByCode(code);
        if (!(channel instanceof UsbMeasSensor)) {
            return;
        }
        UsbMeasSensor sensor = (UsbMeasSensor) channel;
        try {
            // only send when the value differs from the last one sent
            if (Double.isNaN(sensor.lastValue) || Math.abs(NumberUtil.roundDecimals(sensor.lastValue, 1, false) - value) > 1e-07) {
                // Per-code limits: FanSet 10..100, LightSet 0..100, LightSet00 0..350; for
                // example, 400 for LightSet00 is sent as 350.
                if (sensor.deviceCode.equals("FanSet")) {
                    if (value < 10.0) {
                        value = 10.0;
                    }
                    if (value > 100.0) {
                        value = 100.0;
                    }
                }
                double limitedValue = value;
                if (sensor.deviceCode.equals("LightSet")) {
                    if (limitedValue < 0.0) {
                        limitedValue = 0.0;
                    }
                    if (limitedValue > 100.0) {
                        limitedValue = 100.0;
                    }
                }
                if (sensor.deviceCode.equals("LightSet00")) {
                    if (limitedValue < 0.0) {
                        limitedValue = 0.0;
                    }
                    if (limitedValue > 350.0) {
                        limitedValue = 350.0;
                    }
                }
                MeasDevice device = (MeasDevice) sensor.device;
                // The narrowing casts keep only the low eight bits of each address field.
                byte deviceId = (byte) sensor.deviceAddress;
                byte channelId = (byte) sensor.sensorId;
                byte parameterId = (byte) sensor.nisType;
                try {
                    byte[] command = device.buildShortFrame(deviceId, 80, channelId, parameterId, limitedValue);
                    // A null frame sends nothing, and a send exception is only logged; in both
                    // cases the value below is still recorded as the last one sent.
                    if (command != null) {
                        device.transport.send(command, 200, device.waitMaster);
                    }
                } catch (Exception e) {
                    Logger.logDebugThrowable(e);
                }
                sensor.lastUpdate = new Date().getTime();
                // The clamped value is stored, so the next comparison uses what was actually sent.
                sensor.lastValue = limitedValue;
            }
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    /**
     * Waveform 0 shows one parameter (voltage), 1 shows six (all but duty cycle), 2 and 3 show all
     * seven; any other index shows none. Rows are walked in groups of three, so for index 1 groups
     * 0 to 5 stay visible and entries 18 to 20 (duty cycle) are hidden.
     */
    public final void showParameterRows(int waveformIndex) {
        int visibleParameters = 0;
        if (waveformIndex != 0) {
            if (waveformIndex == 1) {
                visibleParameters = 6;
            } else if (waveformIndex == 2 || waveformIndex == 3) {
                visibleParameters = 7;
            }
        } else {
            visibleParameters = 1;
        }
        GeneratorChannelFragment generatorChannelFragment = (GeneratorChannelFragment) this.view;
        int count = generatorChannelFragment.channelRows.size();
        for (int i = 0; i < count; i += 3) {
            if (i < visibleParameters * 3) {
                generatorChannelFragment.channelRows.get(i).setVisibility(View.VISIBLE);
                generatorChannelFragment.channelRows.get(i + 1).setVisibility(View.VISIBLE);
                generatorChannelFragment.channelRows.get(i + 2).setVisibility(View.VISIBLE);
            } else {
                generatorChannelFragment.channelRows.get(i).setVisibility(View.GONE);
                generatorChannelFragment.channelRows.get(i + 1).setVisibility(View.GONE);
                generatorChannelFragment.channelRows.get(i + 2).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds each parameter with its range: voltages -12..12 in tenths, frequency 1..9999, phase
     * 0..360 and duty 1..99 as whole numbers. It then sets the title, registers for set updates
     * and replays the cached set.
     */
    @Override
    public void onReady() {
        Pattern decimalPattern = FormatHelper.getInstance().decimalPattern;
        Pattern integerPattern = FormatHelper.getInstance().integerPattern;
        if (this.channel == 1) {
            ((GeneratorChannelFragment) this.view).bindSlider("U_o1", -12, 12, 0, 1, decimalPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("U_A1", -12, 12, 0, 1, decimalPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("U_L1", -12, 12, 0, 1, decimalPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("U_H1", -12, 12, 0, 1, decimalPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("Fr1", 1, 9999, 1, 0, integerPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("Ph1", 0, 360, 0, 0, integerPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("Du1", 1, 99, 1, 0, integerPattern);
        } else {
            ((GeneratorChannelFragment) this.view).bindSlider("U_o2", -12, 12, 0, 1, decimalPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("U_A2", -12, 12, 0, 1, decimalPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("U_L2", -12, 12, 0, 1, decimalPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("U_H2", -12, 12, 0, 1, decimalPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("Fr2", 1, 9999, 1, 0, integerPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("Ph2", 0, 360, 0, 0, integerPattern);
            ((GeneratorChannelFragment) this.view).bindSlider("Du2", 1, 99, 1, 0, integerPattern);
        }
        ((GeneratorChannelFragment) this.view).titleView.setText(this.channel == 1 ? R.string.GENERATOR_CHANNEL_1 : R.string.GENERATOR_CHANNEL_2);
        MainLoop mainLoop = MainLoop.getInstance();
        // Registers for MainLoop set updates; setListeners is guarded by lock.
        synchronized (mainLoop.lock) {
            mainLoop.setListeners.add(this);
        }
        ListenerRegistry registry = ListenerRegistry.getInstance();
        Set<MainLoop.SetListener.SetEntry> previousSubscribers;
        // The cache is read under the registry's lock; an empty or missing cache falls back to
        // waveform 0 with only the voltage row shown.
        synchronized (registry) {
            previousSubscribers = registry.subscribers;
        }
        if (previousSubscribers == null || previousSubscribers.size() == 0) {
            ((GeneratorChannelFragment) this.view).highlightWaveform(0);
            showParameterRows(0);
            return;
        }
        // Read again under the lock, so a set stored after the first read is the one replayed.
        ListenerRegistry currentRegistry = ListenerRegistry.getInstance();
        Set<MainLoop.SetListener.SetEntry> currentSubscribers;
        synchronized (currentRegistry) {
            currentSubscribers = currentRegistry.subscribers;
        }
        onSetChanged(currentSubscribers);
    }

    /**
     * Waveform labels are parsed as ints, and each channel ignores the other's type entry. Value
     * labels are parsed with a comma as decimal point; codes of the other channel find no slider
     * here and are skipped. The slider tag supplies min, scale and decimals, so the conversion
     * matches bindSlider.
     */
    @Override // app.loop.MainLoop.SetListener
    public void onSetChanged(Set<MainLoop.SetListener.SetEntry> set) {
        for (MainLoop.SetListener.SetEntry setEntry : set) {
            String str = setEntry.key;
            str.hashCode();
            if (!str.equals("Type1")) {
                if (!str.equals("Type2")) {
                    if (setEntry.label != null && !setEntry.label.isEmpty()) {
                        double parsedValue = Double.parseDouble(setEntry.label.replace(",", "."));
                        GeneratorChannelFragment fragment = (GeneratorChannelFragment) this.view;
                        SeekBar slider = fragment.sliders.get(setEntry.key);
                        EditText editText = fragment.valueEditors.get(setEntry.key);
                        if (slider != null && editText != null) {
                            int[] tag = (int[]) slider.getTag();
                            // skip while the user is editing or dragging this value
                            if (tag != null && tag.length >= 4 && !editText.isFocused() && tag[3] == 0) {
                                fragment.setSliderValue(setEntry.key, parsedValue, tag[0], tag[1], tag[2]);
                            }
                        }
                    }
                } else if (this.channel == 2 && setEntry.label != null && !setEntry.label.isEmpty()) {
                    int parsedIndex = Integer.parseInt(setEntry.label);
                    ((GeneratorChannelFragment) this.view).highlightWaveform(parsedIndex);
                    showParameterRows(parsedIndex);
                }
            } else if (this.channel == 1 && setEntry.label != null && !setEntry.label.isEmpty()) {
                int parsedIndex = Integer.parseInt(setEntry.label);
                ((GeneratorChannelFragment) this.view).highlightWaveform(parsedIndex);
                showParameterRows(parsedIndex);
            }
        }
        ListenerRegistry registry = ListenerRegistry.getInstance();
        synchronized (registry) {
            // The whole incoming set becomes the cache that the next onReady replays.
            registry.subscribers = set;
        }
    }

    @Override // app.generator.GeneratorChannelPresenter
    public void setChannelValue(String code, double value) {
        sendValue(code, value);
    }

    @Override // app.generator.GeneratorChannelPresenter
    public void setWaveform(int index) {
        // Sends the index as a number and updates the visible rows at once, without waiting for a
        // set update.
        sendValue(this.channel == 1 ? "Type1" : "Type2", index);
        showParameterRows(index);
    }

    @Override // app.generator.GeneratorChannelPresenter
    public int getChannelNumber() {
        return this.channel;
    }
}
