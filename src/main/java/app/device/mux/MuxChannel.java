/*
 * Drives one slot of a multiplexed HID sensor through fixed-size command packets. The packet size
 * comes from the device tag's mode. Byte 0 holds the command: 0x0B enables the mux and 0x0D sends
 * a value. A channel's two bytes sit at 1 + index*2. switchMode moves the channel index to the
 * requested mode and enables the mux for every sibling that shares its muxConnect name.
 * setControlEnabled turns the control setpoint back into a raw value through the channel's
 * formula. Zero calibration goes to the device when the calibrate command fits in 16 bits.
 */
package app.device.mux;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.core.Channel;
import app.core.Device;
import app.core.SensorConfig;
import app.log.Logger;
import app.util.NumberUtil;
import device.usb.UsbRequestDevice;

public class MuxChannel extends Channel {
    
    public boolean active2 = false;
    
    @Override public void prepareMeasureMode(MeasureMode mode) {
        // Before a measurement, a channel with a finite control setpoint is switched off by
        // sending 0.
        if(NumberUtil.isFinite(config.controlData))
            setControlEnabled(false);
    }
    
    // Shifts the channel index by the offset between the requested mode and this channel's mode
    public boolean shiftIndex(int mode){
        // Calls Channel.switchMode directly, so adjusting a sibling does not send mux commands
        // again from within the group loop.
        int index = mode - config.modeIndex;
        this.index = this.index + index;
        boolean b = super.switchMode(mode);
        return b;
    }
    
	public void setControlEnabled(boolean enabled){
		// The flag is set even when the formula is unsupported and nothing gets sent.
		active2 = enabled;
		int value = 0;
		if(enabled){
			double phydata = this.toPhysical(config.controlData);
			if(getFormula() == SensorConfig.Formula.FRACTION) {
				// This inverts the fraction formula. Example: with E=1, C=0, B=10, D=1 and p=5,
				// the value is (5-0)/(10-5) = 1.
				value = (int) ((getCoefE() * phydata - getCoefC()) / (getCoefB() - getCoefD() * phydata));
			}
			else if(getFormula() == SensorConfig.Formula.LINE) {
				// This inverts the line formula. Example: with p=5, C=1 and B=2, the value is 2,
				// truncated toward zero.
				value = (int) ((phydata - getCoefC()) / getCoefB());
			}
			else return;
		}
		sendValue(value);
	}
    
    public final void sendMuxEnable(Device device, int index){
        // Takes the packet size from this channel's device but sends through the device passed in.
        int size = ((UsbRequestDevice) ((UsbHidSensor) this.device).tag).mode;
        byte[] command = new byte[size];
        command[0] = 0xB;
        command[1 + index * 2] = 0x00;
        command[2 + index * 2] = 0x01;
        ((UsbHidSensor) device).sendCommand(command);
    }
    
    public final void sendValue(int value) {
        try {
			Device device = this.device;
            int size = ((UsbRequestDevice) ((UsbHidSensor) this.device).tag).mode;
            byte[] command = new byte[size];
            command[0] = 0xD;
            // value is sent little-endian in the channel's two-byte slot
            command[1 + index * 2] = (byte) (value & 255);
            command[2 + index * 2] = (byte) ((value & 0xff00) >> 8);
            ((UsbHidSensor) device).sendCommand(command);
        }
        catch(Exception ex) {
            Logger.logDebugThrowable(ex);
        }
    }
    
    @Override public void receive(byte[] buf, int size) {
        super.receive(buf, size);
        // For the FF01 channel, the first non-empty message received switches an active control
        // back off.
        if(deviceCode.equals("FF01") && message != null && !message.isEmpty() && active2) setControlEnabled(false);
    }
    
    @Override public void applyZeroOffset(double v) {
        // A command that does not fit in an unsigned 16-bit slot falls back to Channel's own zero
        // offset.
        if(getCalibrateCommand() > 65535 || getCalibrateCommand() < 0) {
            super.applyZeroOffset(v);
            return;
        }
		int value = getCalibrateCommand();
		Device device = this.device;
		int size = ((UsbRequestDevice)((UsbHidSensor)this.device).tag).mode;
		byte[] command = new byte[size];
		command[0] = 0xD;
		command[1 + index * 2] = (byte) (value & 255);
		command[2 + index * 2] = (byte) ((value & 0xff00) >> 8);
		((UsbHidSensor)device).sendCommand(command);
		setResetToValue(false);
		// Marks the channel busy after the calibrate value is sent.
		busy = true;
    }
    
    @Override public boolean switchMode(int mode) {
        // Example: with modeIndex 0, index 2 and mode 1, the index becomes 3.
        int index = mode - config.modeIndex;
        this.index = this.index + index;
        boolean b = super.switchMode(mode);
        if(b) {
            if(!config.muxConnect.isEmpty()){
                UsbHidSensor device = (UsbHidSensor)this.device;
                String name = config.muxConnect;
                try {
                    int size = ((UsbRequestDevice) device.tag).mode;
                    byte[] command = new byte[size];
                    // Mux enable (0x0B) for the whole group, each slot at 1 + index*2 as in
                    // sendMuxEnable.
                    command[0] = 11;
                    boolean hasMux = false;
                    for (Channel channel : device.channels) {
                        if (channel.config.muxConnect.equals(name)) {
                            // Siblings on a different mode are shifted so that their slot
                            // positions match the new mode before being written.
                            if (channel.config.modeIndex != mode && channel.device.type == DeviceType.HID)
                                ((MuxChannel) channel).shiftIndex(mode);
                            if (channel.config.muxEnable) {
                                command[1 + channel.index * 2] = 0x00;
                                command[2 + channel.index * 2] = 0x01;
                                hasMux = true;
                            }
                        }
                    }
                    // Nothing is sent unless at least one sibling has muxEnable set.
                    if(hasMux)
                        device.sendCommand(command);
                }
                catch(Exception ex) {
                    Logger.logDebugThrowable(ex);
                }
            }
            else if(config.muxEnable)
                sendMuxEnable(this.device, this.index);
        }
        return b;
    }
    
    @Override public void noop() {
        if(NumberUtil.isFinite(config.controlData))
            setControlEnabled(false);
    }
    
    public MuxChannel(int index, Device device, String deviceCode, String sensorCode, String physName, double interval) {
        super(index, device, sensorCode, deviceCode, physName, interval);
        // Sets this channel's timeoutMs to 2000.
        timeoutMs = 2000;
    }
    
    @Override public void onMeasureMode(double elapsed, MeasureMode mode) {
        super.onMeasureMode(elapsed, mode);
        // Setting pending after applyPendingZero means the automatic zero is applied once, not on
        // every measure-mode callback.
        if(!isPending() && isCalcZeroOnStart()) {
            if(getCalibrateCommand() > 65535 || getCalibrateCommand() < 0) return;
            applyPendingZero();
            setPending(true);
        }
    }
    
}
