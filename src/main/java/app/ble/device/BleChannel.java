/*
 * Extends the base channel for Bluetooth hardware with multiplexer-linked mode switching, mode and
 * resolution setup, and device-side zeroing. When one channel switches mode, every BLE channel on
 * the same device that shares its multiplexer connection follows, and the device is then sent all
 * mode indexes once. The device calls configureModes while it parses its configuration bytes.
 * Zeroing builds a four-byte frame for the device's command queue when the calibrate command fits
 * in 16 bits, and otherwise falls back to the base behaviour.
 */
package app.ble.device;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.core.Channel;
import app.core.Device;
import app.util.NumberUtil;

public class BleChannel extends Channel {
    /**
     * Set by configureModes from the resolution flags the device reports; a value of 12 selects
     * the divisor 12 in the frequency correction.
     */
    public int resolutionBits = 16;

    public BleChannel(int index, Device device, String code, String name, String symbol, double interval) {
        super(index, device, name, code, symbol, interval);

        // Replaces the base timeout with 20000 ms for Bluetooth channels.
        timeoutMs = 20000.0;
    }

    /**
     * Calls only the base switchMode, so a propagated switch neither loops back into the override
     * below nor sends mode indexes once per linked channel.
     */
    public void applySwitchMode(int modeIndex ) {
        super.switchMode(modeIndex);
    }

    @Override
    public boolean switchMode(int modeIndex) {
        boolean success = super.switchMode(modeIndex);

        if(success) {
            if(!config.muxConnect.isEmpty()) {
                Device bleDevice = (BleDevice2)device;
                String muxConnect = config.muxConnect;
                // Switch all BLE channels sharing the same multiplexer connection
                try {
                    for (Channel channel : bleDevice.channels) {
                        // The modeIndex check skips channels that already hold the new mode,
                        // including this one, so each linked channel is switched at most once per
                        // call.
                        if (channel.config.muxConnect.equals(muxConnect) && channel.config.modeIndex != modeIndex
                                && channel.device.type == DeviceType.BLE) {
                            ((BleChannel)channel).applySwitchMode(modeIndex);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            ((BleDevice2)device).sendModeIndexes();
        }

        return success;
    }

    /**
     * Returns false without changing anything when initialize fails; otherwise it enables the
     * first customControlMode modes, capped at the size of modeArray.
     */
    public boolean configureModes(int modeIndex, int customControlMode, int resolution) {
        if(!this.initialize())
            return false;

        for(int i = 0; i < config.modeArray.size() && i < customControlMode; ++i) {
            config.modeArray.get(i).isEnabled = true;
        }

        this.resolutionBits = resolution;
        config.modeIndex = modeIndex;

        // Frequency correction
        int divisor = 1;

        // Only codes 0A05 and 0A34 below 0.1 get corrected: with a sampling frequency of 0.01,
        // baseRate becomes 0.05 and bleDivider rounds 0.05 / 0.01 to 5.
        if((getSamplingFrequency() < 0.1) && (deviceCode.equals("0A05") || deviceCode.equals("0A34"))) {
            divisor = (this.resolutionBits == 12) ? 12 : 9;

            baseRate = 0.05;

            bleDivider = (int)NumberUtil.roundDecimals(baseRate / getSamplingFrequency(), 0, false);
        }

        // Drop sampling frequencies faster than the base rate allows
        int skip = 0;

        for(int i = 0; i < config.bleSamplingFrequencyElements.size(); i++) {
            double freq = config.bleSamplingFrequencyElements.get(i);

            // Counts leading elements below baseRate / divisor, allowing a small tolerance; for
            // example, baseRate 0.05 and divisor 9 give about 0.00556, so elements 0.001, 0.005,
            // 0.01 yield skip 2.
            if(!((baseRate / divisor) > (freq + 0.0000001)))
                break;

            skip++;
        }

        if(skip > 0) {
            config.bleSamplingFrequencyElements = config.bleSamplingFrequencyElements.subList(skip, config.bleSamplingFrequencyElements.size());

            for(int i = 0; i < config.modeArray.size(); i++) {
                // Any mode left below the new lower limit is moved to the first remaining
                // frequency.
                if(config.modeArray.get(i).bleSamplingFrequency < (baseRate * config.periodDiv) / divisor) {
                    config.modeArray.get(i).bleSamplingFrequency = (double)config.bleSamplingFrequencyElements.get(0);
                }
            }
        }

        return true;
    }

    @Override
    public void onMeasureMode(double curAmbit, MeasureMode mode) {
        super.onMeasureMode(curAmbit, mode);

        // isPending keeps zero-on-start from repeating on each measure-mode call until the pending
        // flag is cleared elsewhere.
        if(!isPending() && isCalcZeroOnStart() && getCalibrateCommand() <= 65535 && getCalibrateCommand() >= 0) {
            applyPendingZero();
            setPending(true);
        }
    }

    @Override
    public void applyZeroOffset(double value){
        if(getCalibrateCommand() <= 65535 && getCalibrateCommand() >= 0) {
            byte[] temp = new byte[2];
            NumberUtil.putIntBytes(temp, temp.length, 0, getCalibrateCommand());
            BleDevice2 bleDevice = (BleDevice2) device;
            byte channelIndex = (byte)index;
            byte[] buffer = new byte[4];
            // The frame holds opcode 18, the channel index and the two command bytes; it goes
            // through enqueueWrite, so it waits behind any command already in flight.
            buffer[0] = 18;
            buffer[1] = channelIndex;
            System.arraycopy(temp, 0, buffer, 2, 2);
            bleDevice.enqueueWrite("BA9B0012-F83F-4083-9B8D-F5A41A959C4F", buffer);

            setResetToValue(false);
            setBusy(true);
        } else {
            // Commands outside 0..65535 cannot fit the two-byte field and use the base zeroing
            // instead.
            super.applyZeroOffset(value);
        }
    }
}
