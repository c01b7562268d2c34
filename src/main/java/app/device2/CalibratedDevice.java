/*
 * Channel subclass with two measuring modes, each given a calibration table chosen by a mode code.
 * storeCalibration fills calibTables, applyConfig moves the table for a changed code into
 * config.modeArray, and initialize applies default settings after Channel's own setup. Sample
 * buffers dataMode0 and dataMode1 are handed out by takeBuffer under dataLock.
 */
package app.device2;

import app.core.Channel;
import app.core.Device;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalibratedDevice extends Channel {
    public final Object dataLock = new Object();
    public List<CalibEntry> calibEntries;
    /**
     * Interleaved by slot: index slot*2 holds mode 0's table and slot*2+1 holds mode 1's, five
     * values each.
     */
    public double[][] calibTables;
    public byte mode0Code;
    public byte mode1Code;
    public int modeMain;
    public int modeSub;
    public int startValue;
    public double triggerLevel;
    /**
     * With 2, takeBuffer clears a buffer once it is copied, so each buffer is handed out once;
     * other values keep it in place.
     */
    public int dataPolicy;
    public double[] dataMode0;
    public double[] dataMode1;

    public CalibratedDevice(int flags, Device device, String calibPath, String dataPath, String name, double spacing) {
        super(flags, device, calibPath, dataPath, name, spacing);
        calibEntries = new ArrayList<CalibEntry>();
        modeMain = 0;
        modeSub = 0;
        triggerLevel = 0;
        startValue = 0;
        dataPolicy = 0;
        mode0Code = 5;
        mode1Code = 5;
        calibTables = new double[2][];
        calibEntries.add(new CalibEntry(0, 100000));
        calibEntries.add(new CalibEntry(1, 50000));
        calibEntries.add(new CalibEntry(2, 20000));
        calibEntries.add(new CalibEntry(3, 10000));
        calibEntries.add(new CalibEntry(4, 5000));
        calibEntries.add(new CalibEntry(5, 2000));
        calibEntries.add(new CalibEntry(6, 1000));
        calibEntries.add(new CalibEntry(7, 500));
        calibEntries.add(new CalibEntry(8, 200));
        calibEntries.add(new CalibEntry(9, 100));
        calibEntries.add(new CalibEntry(10, 50));
    }

    public void storeCalibration(int mode, int slot, double[] values) {
        // Pads to exactly five values with NaN and drops any extra, so {1.0, 2.0} becomes {1.0,
        // 2.0, NaN, NaN, NaN}.
        double[] normalized = new double[5];
        for (int i = 0; i < normalized.length; i++) {
            normalized[i] = (values.length > i) ? values[i] : Double.NaN;
        }
        int index = slot * 2 + mode;
        // Grows the array by one: slot 1, mode 0 gives index 2, so length 2 becomes 3.
        if (index + 1 > calibTables.length) {
            calibTables = Arrays.copyOf(calibTables, calibTables.length + 1);
        }
        calibTables[index] = normalized;
    }

    @Override
    public boolean initialize() {
        boolean result = super.initialize();
        device.active = false;
        // Both codes are already 5 from the constructor, so this call leaves the modes' calibData
        // unchanged and resets only the plain fields.
        applyConfig(0, 0, 3000, 0, 0, (byte) 5, (byte) 5);
        return result;
    }

    public void applyConfig(int m0, int m1, double level, int start, int policy, byte mode0, byte mode1) {
        modeMain = m0;
        modeSub = m1;
        triggerLevel = level;
        startValue = start;
        dataPolicy = policy;

        // A table is switched only when the code changes. The first entry with that calibMode
        // selects calibTables at calibIndex*2 for mode 0, or at calibIndex*2+1 for mode 1. A code
        // without an entry keeps the old calibData.
        if (mode0Code != mode0) {
            mode0Code = mode0;
            for (CalibEntry entry : calibEntries) {
                if (entry.calibMode == mode0Code) {
                    config.modeArray.get(0).calibData = calibTables[entry.calibIndex * 2];
                    break;
                }
            }
        }
        if (mode1Code != mode1) {
            mode1Code = mode1;
            for (CalibEntry entry : calibEntries) {
                if (entry.calibMode == mode1Code) {
                    config.modeArray.get(1).calibData = calibTables[entry.calibIndex * 2 + 1];
                    break;
                }
            }
        }
    }

    public double[] readSnapshot() {
        try {
            // Six values: getCalibValue(1..3, 0) followed by getCalibValue(1..3, 1); any exception
            // is logged and null is returned.
            return new double[]{
                    getCalibValue(1, 0), getCalibValue(2, 0), getCalibValue(3, 0),
                    getCalibValue(1, 1), getCalibValue(2, 1), getCalibValue(3, 1)
            };
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            return null;
        }
    }

    public double[] takeBuffer(int channel) {
        synchronized (dataLock) {
            double[] result = null;
            double[] data;
            // The caller gets a copy, so later writes to the buffer don't reach it; another
            // channel number or a null buffer gives null.
            if (channel == 0 && (data = dataMode0) != null) {
                result = Arrays.copyOf(data, data.length);
                if (dataPolicy == 2) {
                    dataMode0 = null;
                }
            } else if (channel == 1 && (data = dataMode1) != null) {
                result = Arrays.copyOf(data, data.length);
                if (dataPolicy == 2) {
                    dataMode1 = null;
                }
            }
            return result;
        }
    }

    /**
     * Scale and offset applied after a sample's calibration: the current mode's si multiplier and
     * addend, the same pair OffsetCalibrator divides back out.
     */
    public double getScale() {
        return getSiMult();
    }

    public double getOffset() {
        return getSiAdd();
    }

    public class CalibEntry {
        public int calibMode = 0;
        public int calibIndex = 0;

        public CalibEntry(int mode, int index) {
            calibMode = mode;
        }
    }
}
