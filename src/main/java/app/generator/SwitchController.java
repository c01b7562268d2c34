/*
 * Binds two on/off switches to the channels coded "State1" and "State2". onReady enables each
 * switch according to its channel and registers with the main loop's set listeners. onSetChanged
 * then copies the reported states into the switches. Toggling a switch calls applyState, which
 * writes the new state to the device through one of three paths. The constructor installs itself
 * as the fragment's presenter, so view must be a GeneratorFragment. parent must be assigned before
 * either select method runs.
 */
package app.generator;

import app.core.Channel;
import app.device.LibHelper;
import app.log.Logger;
import app.loop.MainLoop;
import app.meas.MeasDevice;
import app.meas.UsbMeasSensor;
import app.util.NumberUtil;

import java.util.Date;
import java.util.Set;

public class SwitchController implements GeneratorPresenter {
    public WaveformSelectionListener parent;
    public GeneratorView view;

    public SwitchController(GeneratorView view) {
        this.view = view;
        ((GeneratorFragment) view).presenter = this;
    }

    /**
     * Does nothing when the channel is missing or is not a UsbMeasSensor, or when its device is
     * inactive. Exceptions are logged and swallowed, so the caller never learns that a write
     * failed.
     */
    public final void applyState(String key, boolean value) {
        Channel chan = LibHelper.getManager().findDeviceByCode(key);

        if (chan instanceof UsbMeasSensor) {
            UsbMeasSensor sensor = (UsbMeasSensor) chan;
            try {
                if (sensor.device.active) {
                    if (sensor.deviceCode.equals("PAHPATPMainOnOff")) {
                        // If lastValue is 1.0 and the switch turns on, both sides are 1 and no
                        // frame is sent.
                        double current = NumberUtil.roundDecimals(sensor.lastValue, 0, false);
                        double newValue = value ? 1 : 0;
                        // Only write when the stored value differs
                        if (current != newValue) {
                            MeasDevice device = (MeasDevice) sensor.device;
                            try {
                                byte[] command = device.buildLongFrame((byte) sensor.deviceAddress, sensor.statusAddress,
                                        (byte) sensor.statusIndex, (byte) sensor.statusType, (byte) 3, value ? 1 : 0);
                                // lastUpdate and lastValue are set after this try block. They
                                // change even when the frame is null or the send throws.
                                if (command != null) {
                                    device.transport.send(command, 200, device.waitMaster);
                                }
                            } catch (Exception e) {
                                Logger.logDebugThrowable(e);
                            }
                            sensor.lastUpdate = new Date().getTime();
                            sensor.lastValue = newValue;
                        }
                    } else if (!sensor.config.isSlave) {
                        ((MeasDevice) sensor.device).writeValue((byte) sensor.deviceAddress, sensor.ncsCommand,
                                (byte) sensor.ncs, (byte) sensor.ncsType);
                    } else if (sensor.ncs != -1 && (int) NumberUtil.roundDecimals(sensor.lastValue, 0, false) != (value ? 1 : 0)) {
                        ((MeasDevice) sensor.device).writeValue((byte) sensor.deviceAddress, sensor.ncsCommand,
                                (byte) sensor.ncs, (byte) sensor.ncsType);
                        // Only this slave branch records the write. The non-slave branch above
                        // writes on every call and leaves lastValue and lastUpdate unchanged.
                        sensor.lastUpdate = new Date().getTime();
                        sensor.lastValue = value ? 1 : 0;
                    }
                }
            } catch (Exception e) {
                Logger.logDebugThrowable(e);
            }
        }
    }

    @Override
    public void onReady() {
        // The same local is reused for both lookups. Each switch's enabled state depends only on
        // its own channel.
        Channel chan;

        // A switch stays disabled when its channel is missing or its address kind is 2 (none).
        chan = LibHelper.getManager().findDeviceByCode("State1");
        ((GeneratorFragment) view).channel1Switch.setEnabled(chan != null && chan.getAddressKind() != 2);
        chan = LibHelper.getManager().findDeviceByCode("State2");
        ((GeneratorFragment) view).channel2Switch.setEnabled(chan != null && chan.getAddressKind() != 2);

        MainLoop loop = MainLoop.getInstance();
        // The listener is added while holding loop.lock, the same monitor this class uses for
        // setListeners.
        synchronized (loop.lock) {
            // Nothing in this class removes the listener again.
            loop.setListeners.add(this);
        }
    }

    @Override
    public void onSetChanged(Set<MainLoop.SetListener.SetEntry> data) {
        // Address kind 2 disables the switch, matching the check in onReady, and nothing here
        // re-enables it. A non-empty label is parsed as an integer, where nonzero means checked. A
        // non-numeric label throws NumberFormatException out of this method.
        for (MainLoop.SetListener.SetEntry e : data)
            switch (e.key) {
                case "State1":
                    if (e.addressKind == 2)
                        ((GeneratorFragment) view).channel1Switch.setEnabled(false);
                    // For a label of "1" the switch becomes checked. jumpDrawablesToCurrentState
                    // shows the new position without playing the toggle animation.
                    if (e.label != null && !e.label.isEmpty()) {
                        ((GeneratorFragment) view).channel1Switch.setChecked(Integer.parseInt(e.label) != 0);
                        ((GeneratorFragment) view).channel1Switch.jumpDrawablesToCurrentState();
                    }
                    break;
                case "State2":
                    if (e.addressKind == 2)
                        ((GeneratorFragment) view).channel2Switch.setEnabled(false);
                    if (e.label != null && !e.label.isEmpty()) {
                        ((GeneratorFragment) view).channel2Switch.setChecked(Integer.parseInt(e.label) != 0);
                        ((GeneratorFragment) view).channel2Switch.jumpDrawablesToCurrentState();
                    }
                    break;
            }
    }

    @Override
    public void setChannel1Enabled(boolean selected) {
        // Despite the name, this writes the channel's on/off state through applyState. It does not
        // touch the switch's enabled flag.
        applyState("State1", selected);
    }

    @Override
    public void setChannel2Enabled(boolean selected) {
        applyState("State2", selected);
    }

    @Override
    public void selectChannel1() {
        // parent is not set in this class. If nothing has assigned it, this throws
        // NullPointerException.
        parent.onWaveformSelected(1);
    }

    @Override
    public void selectChannel2() {
        parent.onWaveformSelected(2);
    }
}
