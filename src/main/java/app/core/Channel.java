/*
 * Turns the data a device sends for one sensor channel into calibrated values, keeps them in
 * time-indexed ring buffers and hands them out for display, tables and calibration. receive()
 * takes a packet under the lock, decodePayload() splits it into samples, mostly through
 * decodeRaw(), and acceptSamples() stores the results through pushSamples() and onValue().
 * decodeRaw() applies counter handling, filters, the formula, the conversion table and SI scaling.
 * pushSamples() keeps raw samples in an 8000-slot ring and writes one resampled value per window
 * into a 40000-slot ring, which updateSamples() later reads into a Measurement one display
 * interval at a time. Almost every getter reads the mode chosen by config.modeIndex and, within
 * it, the SI element chosen by siCurrent, so switching either changes formulas, units and rates at
 * once; initialize() must run first, because it loads the config and allocates both rings.
 */
package app.core;

import android.graphics.Color;
import android.util.ArrayMap;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.device.config.processing.ProcessResult;
import app.device.config.processing.Processor;
import app.log.Logger;
import app.sensor.translation.DefaultLanguage;
import app.sensor.translation.TranslatedSensor;
import app.util.NumberUtil;
import common.enums.EnumOrdinal;
import common.factory.DividerFactory;
import common.util.Clock;
import device.usb.LabeledCount;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * The constructor only sets defaults; config, filteredBuffer and rawBuffer stay null until
 * initialize() succeeds. Other channels read this object's filteredBuffer, writePos and
 * sampleCount directly, as updateCalculated() and onValue() do through getExtraSensor().
 */
public class Channel {
    /**
     * Set by loadConfig() from the XML source; modeArray must be non-empty and its first mode must
     * have SI elements, or loading fails.
     */
    public SensorConfig config;
    /**
     * Created from the current mode's algorithm by DividerFactory in initialize() and
     * switchMode(); onValue() hands every finite value to it when it is not null.
     */
    public Processor curveMapper;
    /**
     * Holds the last getSlideCount() values for pushRaw(); null means the next value starts a new
     * window, which reset() and a continued measurement force.
     */
    public double[] runningBuffer;
    /**
     * When not null, decodeRaw() appends each lastRawValue here until the array reaches
     * getCalibratePointCount() entries.
     */
    public double[] rawReadouts;
    // resampled values, ring of 40000 slots
    public double[] filteredBuffer;
    // raw samples, ring of 8000 slots
    public double[] rawBuffer;
    /**
     * Input and output history of smoothValue(), index 0 newest; created on first use with the
     * length of filterACoef and dropped by reset().
     */
    public double[] filterInput;
    public double[] filterOutput;
    /**
     * Translations loaded for deviceCode; the text getters prefer the DefaultLanguage entry and
     * fall back to config when it is missing or empty.
     */
    public ArrayMap<String, TranslatedSensor> resourceMap;
    /**
     * If the device sent nothing for this long, measured as Clock.now() minus
     * device.lastUpdateTime, updateSamples() asks the device to refresh instead of waiting.
     */
    public double timeoutMs = 2000.0;
    public boolean isFlip = false;
    /**
     * Divides baseRate in getSamplePeriod(); setSamplingFrequency() changes it only on BLE
     * devices, and only for two device codes does it become anything other than 1.
     */
    public int bleDivider = 1;
    /**
     * Visible interval choices; initialize() removes the last one when the raw sample period is
     * below 0.002.
     */
    public List<Integer> sampleRateOptions;
    /**
     * Smallest and largest finite value that updateSamples() placed in a measurement, rounded by
     * trackRange(); reset() restores the float extremes so the first value sets both.
     */
    public float minSeen;
    public float maxSeen;
    /**
     * Message key set by decodePayload() for device code FF01 and by updateCalculated() when a
     * derived value cannot be computed; empty means no message.
     */
    public String message;
    public String statusMessage;
    /**
     * Only when true does updateCalculated() compute this channel from other channels.
     */
    public boolean calculated;
    /**
     * When true, the general sample path of decodePayload() pads the first packet after a reset
     * with copies of its first value so the first window fills at once.
     */
    public boolean fillOnStart;
    public UUID uuid;
    /**
     * Previous counter reading for the FREQLINE and COUNTER formulas; -1 means none yet, so the
     * next reading only sets it.
     */
    public int lastCounter;
    /**
     * Last value given to acceptSamples(); for the COUNTER formula decodeRaw() adds each increment
     * to it, so it holds the running total.
     */
    public double lastValue;
    /**
     * Value shown to the user: the processor result when curveMapper exists, otherwise the value
     * itself.
     */
    public double lastDisplayValue;
    /**
     * Text of the last updateSamples() call, returned again when no new data can be read;
     * lastTableText keeps the last non-empty text for table rows.
     */
    public String lastText;
    public String lastTableText;
    public int lastLightIdx;
    public int lastSample;
    /**
     * sampleCount saved when updateSamples() starts waiting for data; -1 means it is not waiting,
     * and a value still equal to sampleCount means nothing arrived since.
     */
    public int resetIndex;
    /**
     * Integration state for integral SI elements: time of the last integrated slot and the sum so
     * far; a NaN sum means the next finite value starts from 0.
     */
    public double lastIntegralTime;
    public double integralValue;
    /**
     * Calibration points: each group holds getCalibratePointCount() values, raw readings in
     * measuredGroups and the matching reference values at the same positions in enteredGroups.
     */
    public List<List<Double>> measuredGroups;
    public List<List<Double>> enteredGroups;
    public double[] calibrationParams;
    public boolean busy;
    public long busySince;
    /**
     * Filtered-buffer positions after which the running integral restarts at zero;
     * applyPendingZero() adds the last written position.
     */
    public List<Integer> clearIndexes;
    /**
     * sampleCount at the last FREQLINE counter reading, so decodeRaw() can turn the samples since
     * then into elapsed time.
     */
    public int counterStartSample;
    /**
     * Time in seconds up to which updateSamples() has already read; -1 after reset() marks the
     * next call as the first.
     */
    public double lastTimeValue;
    /**
     * Filtered slot index one past the last slot read by updateSamples().
     */
    public int tableIndex;
    public boolean enabled;
    /**
     * Sum of runningBuffer and the next slot to overwrite in it, both kept by pushRaw().
     */
    public double runningSum;
    public int ringIndex;
    /**
     * Value before the formula for the last decoded sample; applyZeroOffset() and the fixed
     * calibration codes derive coefficients from it.
     */
    public double lastRawValue;
    /**
     * Guards the buffers and their indexes in receive(), updateValue(), reset(), clearRange() and
     * pushBatch(); updateValue() calls pushBatch() while holding it, which works because the lock
     * is reentrant.
     */
    public Lock lock;
    /**
     * writeIndex is the next rawBuffer slot, sampleCount counts every raw sample pushed since the
     * last reset, and writePos is the next filteredBuffer slot; other channels read writePos - 1
     * as this channel's newest value.
     */
    public int writeIndex;
    public int sampleCount;
    public int writePos;
    /**
     * Formatted values with unit for the two 12-bit readings packed into 0A26 and 0A28 packets.
     */
    public String secondValueText;
    public String firstValueText;
    /**
     * Read as the value of a CD0A channel that uses this channel as its first extra sensor.
     */
    public double derivedValue;
    /**
     * Range of the negated compass readings and the current reading mapped onto -1..1, used by
     * onValue() for axis channels.
     */
    public double minRaw;
    public double maxRaw;
    public double normX;
    /**
     * Compass angle in degrees, written by the X axis channel for itself and its first two extra
     * sensors.
     */
    public double heading;
    /**
     * Signal period estimate written by the VN35 code in onValue() and copied by PN35 channels
     * from their first extra sensor.
     */
    public double scale;
    /**
     * VN35 extreme-tracking state: reference value, largest step from it, start and end positions
     * in writePos terms, and whether the steps have begun to shrink; lowCode -1 restarts the
     * tracking.
     */
    public double lastRaw;
    public double maxDelta;
    public int lowCode;
    public int highCode;
    public boolean rising;
    public List<double[]> history;
    public Map<String, Object> properties;
    public int cursor;
    public int slotCount;
    public int slotStep;
    /**
     * sensorId and statusIndex decide getAddressKind(); -1 means not set.
     */
    public int sensorId;
    public int historyDepth;
    public int statusIndex;
    public int speedMode2Divider;
    public int idxSelection;
    public int scanEndIdx;
    /**
     * For slave channels updateValue() repeats lastValue while less than holdMillis have passed
     * since lastUpdate; Long.MAX_VALUE means no hold is active.
     */
    public long lastUpdate;
    public int holdMillis;
    public int index;
    /**
     * Owning device; its type picks the BLE-specific sampling values, and its channels list is
     * padded together in updateSamples().
     */
    public Device device;
    public String sourceName;
    public String deviceCode;
    public String deviceType;
    /**
     * Time between raw samples in seconds before the BLE divider; initialize() divides it by
     * periodDiv and by 8 more in the fast speed modes.
     */
    public double baseRate;
    // samples the device reported lost, added up by the BLE and HID readers
    public int pendingCount;
    // MEAS addressing: -1 means not set, so the device leaves the channel out of its requests
    public int deviceAddress = -1;
    public int valueSize = 6;
    public int statusAddress = -1;
    public int statusType = -1;
    // OWEN parameters, set from the device configuration
    public int nos = -1;
    public int nis = -1;
    public int nisType = -1;
    public int ncs = -1;
    public int ncsType = -1;
    public int ncsCommand = -1;
    public int nosLength;
    public int nosBlockCount;

    /**
     * Digit count passed to roundDecimals for the current SI element; formatValue(), roundValue()
     * and trackRange() all use it.
     */
    public final int getResultLen() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).resultLen;
    }

    /**
     * Undoes applyZeroOffset(). For COUNTER the added offset is taken back out of the running
     * total in lastValue; for other formulas the whole calibData array is restored from the
     * snapshot that initialize(), reloadCalibration() and setCalibData() keep. In both cases
     * zeroSettingAdd returns to 0 and the reset flag is cleared. Errors are only logged, so the
     * flag may then stay set.
     */
    public void clearResetToValue() {
        try {
            if (getFormula() == SensorConfig.Formula.COUNTER) {
                this.lastValue -= getZeroSettingAdd();
                setZeroSettingAdd(0.0);
            } else {
                setZeroSettingAdd(0.0);
                SensorConfig.Mode currentMode = this.config.modeArray.get(this.config.modeIndex);
                System.arraycopy(currentMode.preResetToValueCalibData, 0, currentMode.calibData, 0,
                        currentMode.preResetToValueCalibData.length);
            }
            setResetToValue(Boolean.FALSE);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    /**
     * Falls back in four steps: translated text of the current mode, translated sensor-wide text,
     * the config's mode text, the config's sensor-wide text. A translated mode list shorter than
     * modeIndex, or an empty mode entry, moves on to the sensor-wide translation, and an empty
     * translation moves on to the config.
     */
    public String getAdditionalText() {
        int modeIndex = this.config.modeIndex;
        String resourceString = "";
        if (!(this.resourceMap == null || this.resourceMap.get(DefaultLanguage.defaultLanguage) == null)) {
            TranslatedSensor resource = this.resourceMap.get(DefaultLanguage.defaultLanguage);
            resourceString = resource.modeArray.size() <= modeIndex || resource.modeArray.get(modeIndex).additionalText.isEmpty() ? resource.additionalText : resource.modeArray.get(modeIndex).additionalText;
        }
        if (!resourceString.isEmpty()) {
            return resourceString;
        }
        return !this.config.modeArray.get(this.config.modeIndex).additionalText.isEmpty() ? this.config.modeArray.get(this.config.modeIndex).additionalText : this.config.additionalText;
    }

    /**
     * Used throughout as the time span of one filtered slot in seconds, not as a rate; BLE devices
     * keep a separate value in the same mode.
     */
    public double getSamplingFrequency() {
        if (this.device.type == DeviceType.BLE) {
            return this.config.modeArray.get(this.config.modeIndex).bleSamplingFrequency;
        }
        return this.config.modeArray.get(this.config.modeIndex).samplingFrequency;
    }

    public String getAlgorithm() {
        return this.config.modeArray.get(this.config.modeIndex).algorithm;
    }

    /**
     * Returns new lists, so callers may change them without touching the config.
     */
    public List<Double> getSamplingFrequencies() {
        if (this.device.type == DeviceType.BLE) {
            return new ArrayList<>(this.config.bleSamplingFrequencyElements);
        }
        return new ArrayList<>(this.config.samplingFrequencyElements);
    }

    /**
     * true means the current mode sets itself to its zero setting when data is first read; see the
     * zero-on-start step in updateSamples().
     */
    public boolean isCalcZeroOnStart() {
        return this.config.modeArray.get(this.config.modeIndex).calcZeroOnStart;
    }

    public String getSiUnitName() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).name;
    }

    public String getCalibrateCode() {
        return this.config.modeArray.get(this.config.modeIndex).calibrateCode;
    }

    public double getSiAdd() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).add;
    }

    public int getCalibrateCommand() {
        return this.config.modeArray.get(this.config.modeIndex).calibrateCommand;
    }

    public int getCalibratePointCount() {
        return this.config.modeArray.get(this.config.modeIndex).calibratePointCount;
    }

    public SensorConfig.Formula getFormula() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).formula;
    }

    public int getCalibrateStageCount() {
        return this.config.modeArray.get(this.config.modeIndex).calibrateStageCount;
    }

    /**
     * A zero period in the SI element falls back to the mode's non-BLE samplingFrequency, also on
     * BLE devices.
     */
    public final double getFreqLinePeriod() {
        double d2 = this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).freqLinePeriod;
        if (d2 == 0.0d) {
            d2 = this.config.modeArray.get(this.config.modeIndex).samplingFrequency;
        }
        return d2;
    }

    public String getCaption() {
        return getCaption(this.config.modeIndex);
    }

    public int getSiCurrent() {
        return this.config.modeArray.get(this.config.modeIndex).siCurrent;
    }

    /**
     * Same lookup order as getAdditionalText(), but for the given mode; an index outside
     * config.modeArray throws when no translation answers first.
     */
    public String getCaption(int modeIndex) {
        String resourceString = "";
        if (this.resourceMap != null) {
            TranslatedSensor resource = this.resourceMap.get(DefaultLanguage.defaultLanguage);
            if (resource != null) {
                resourceString = resource.modeArray.size() > modeIndex && !resource.modeArray.get(modeIndex).caption.isEmpty() ? resource.modeArray.get(modeIndex).caption : resource.caption;
            }
        }
        if (!resourceString.isEmpty()) {
            return resourceString;
        }
        return !this.config.modeArray.get(modeIndex).caption.isEmpty() ? this.config.modeArray.get(modeIndex).caption : this.config.caption;
    }

    /**
     * Empty list when the current mode has no SI elements.
     */
    public List<String> getSiElementNames() {
        ArrayList<String> arrayList = new ArrayList<>();
        List<SensorConfig.SiElement> siElements = this.config.modeArray.get(this.config.modeIndex).siElements;
        if (siElements != null) {
            for (int i2 = 0; i2 < siElements.size(); i2++) {
                arrayList.add(siElements.get(i2).name);
            }
        }
        return arrayList;
    }

    /**
     * NaN when the mode index is past the list or its calibData is still null; setCalibValue()
     * ignores the same cases.
     */
    public double getCalibValue(int coef, int modeIndex) {
        if (modeIndex < this.config.modeArray.size() && this.config.modeArray.get(modeIndex).calibData != null) {
            return this.config.modeArray.get(modeIndex).calibData[EnumOrdinal.of(coef)];
        }
        return Double.NaN;
    }

    public final double getSiMax() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).maxValue;
    }

    /**
     * getCoefB() through getCoefI() pass 1 to 8 for the current mode; the calibration formulas
     * name their coefficients by these getters.
     */
    public double getCoefB() {
        return getCalibValue(1, this.config.modeIndex);
    }

    public final double getSiMin() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).minValue;
    }

    public double getCoefC() {
        return getCalibValue(2, this.config.modeIndex);
    }

    public double getSiMult() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).mult;
    }

    public double getCoefD() {
        return getCalibValue(3, this.config.modeIndex);
    }

    public double getCoefE() {
        return getCalibValue(4, this.config.modeIndex);
    }

    public final boolean isSignificantRound() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).significantRound;
    }

    public double getCoefF() {
        return getCalibValue(5, this.config.modeIndex);
    }

    /**
     * A non-zero slideTime in milliseconds is turned into a count of raw samples: 500 ms at a
     * baseRate of 0.01 s gives 500 / 0.01 / 1000 = 50. Otherwise the configured slideCount is used
     * as it is.
     */
    public final int getSlideCount() {
        int slideTime = this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).slideTime;
        if (slideTime != 0) {
            return (int) NumberUtil.roundDecimals(slideTime / this.baseRate / 1000.0d, 0, false);
        }
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).slideCount;
    }

    public double getCoefG() {
        return getCalibValue(6, this.config.modeIndex);
    }

    public double getCoefH() {
        return getCalibValue(7, this.config.modeIndex);
    }

    // Moves resampled values into the measurement from the last read position up to measurement.end
    public String updateSamples(Measurement measurement) {
        DeviceType ble = DeviceType.BLE;
        // Kept for the early returns that report no new data.
        String previousText = this.lastText;
        boolean firstTime;
        // reset() sets lastTimeValue to -1, so the first call after it starts at time 0 and skips
        // the sparse-slot resume check below.
        if (this.lastTimeValue == -1.0d) {
            this.lastTimeValue = 0.0d;
            firstTime = true;
        } else {
            firstTime = false;
        }
        int startIndex;
        double startSeconds;
        // Reading from the start begins at measurement.start, live reading continues where the
        // last call stopped; the 1e-4 keeps a quotient such as 0.3 / 0.1 = 2.9999 from truncating
        // to 2.
        if (measurement.reversed) {
            startIndex = (int) (measurement.start / getSamplingFrequency() + 1.0E-4d);
            startSeconds = measurement.start;
        } else {
            startIndex = (int) (this.lastTimeValue / getSamplingFrequency() + 1.0E-4d);
            startSeconds = this.lastTimeValue;
        }
        // One past the slot that holds measurement.end: end 1.0 with 0.1 s slots gives 11 and an
        // endTime of 1.1.
        int endIndex = (int) (measurement.end / getSamplingFrequency() + 1.0d + 1.0E-4d);
        double endTime = NumberUtil.roundDecimals(endIndex * getSamplingFrequency(), 8, false);
        // End of the last interval step; the resume time for the next call when slots are sparser
        // than the interval.
        double purgeEndTime = NumberUtil.roundDecimals(measurement.end + measurement.interval, 4, false);
        // When resampled slots are sparser than the requested interval, live reading resumes at the
        // slot after lastTimeValue. If no new slot exists, the previous text is returned and
        // nothing is changed. A reading from the start (reversed) takes every slot.
        if (!measurement.reversed && getSamplingFrequency() > measurement.interval && !firstTime) {
            int nextTableIndex = (int) (this.lastTimeValue / getSamplingFrequency() + 1.0d + 1.0E-4d);
            if (this.tableIndex >= nextTableIndex) {
                startIndex = nextTableIndex;
            }
            if (endIndex <= startIndex) {
                return this.lastText;
            }
        }
        // Whole windows of raw samples needed to cover measurement.end, counting one past it: end
        // 1.0 at a 0.01 s sample period with windows of 10 gives (100 + 10) / 10 = 11 windows, so
        // 110 raw samples are required.
        int windowCount = (int) (measurement.end / getSamplePeriod() + 1.0E-4d + getWindowSize()) / getWindowSize();
        int requiredSamples = getWindowSize() * windowCount;
        int samplesNow = this.sampleCount;
        double tableEndTime;
        // Not all raw samples for the range have arrived yet.
        if (requiredSamples > samplesNow) {
            // Reading from the start shrinks the range to the slots between start and end; a
            // sensor graph value needs only one. Start 0, end 2.0 and 0.1 s slots give 20 slots,
            // so endIndex becomes startIndex + 20 and the sample requirement is recomputed for the
            // last of them.
            if (measurement.reversed) {
                double dStart = measurement.start;
                double dEnd = measurement.end;
                int firstIndex = (int) (dStart / getSamplingFrequency() + 1.0E-4d);
                int newEnd = (int) (dEnd / getSamplingFrequency() + 1.0E-4d) - firstIndex;
                if (newEnd <= 0) {
                    newEnd = 0;
                } else if (isSensorGraphValue()) {
                    newEnd = 1;
                }
                if (newEnd > 0) {
                    endIndex = newEnd + startIndex;
                    tableEndTime = NumberUtil.roundDecimals(getSamplingFrequency() * endIndex, 8, false);
                    double lastIndex = endIndex - 1;
                    purgeEndTime = NumberUtil.roundDecimals(getSamplingFrequency() * lastIndex + measurement.interval, 4, false);
                    windowCount = (int) (getSamplingFrequency() * lastIndex / getSamplePeriod() + 1.0E-4d + getWindowSize()) / getWindowSize();
                    requiredSamples = getWindowSize() * windowCount;
                } else {
                    tableEndTime = endTime;
                }
            } else {
                // Live reading: the first shortfall records how many samples were present, so
                // later calls can tell whether any arrived.
                if (this.resetIndex == -1) {
                    this.resetIndex = samplesNow;
                }
                long now = Clock.now();
                Device device = this.device;
                // Device silent for at least timeoutMs: stop waiting and ask it to refresh.
                if (now - device.lastUpdateTime >= this.timeoutMs) {
                    this.resetIndex = -1;
                    device.checkRefresh();
                } else {
                    // For intervals above 59 the calling thread sleeps in 10 ms steps until a new
                    // sample arrives. The limit is twice the refresh rate in ms, at least 10: a
                    // interval of 0.5 allows up to 1000 ms, that is 100 sleeps.
                    if (measurement.interval > 59.0d) {
                        int timeoutMs2 = Math.max((int) NumberUtil.roundDecimals(device.interval * 1000.0d * 2.0d, 0, false), 10);
                        // Stops as soon as sampleCount moves past the recorded value.
                        for (int j = 0; j < timeoutMs2 && this.resetIndex == this.sampleCount; j += 10) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ex) {
                                Logger.logDebugThrowable(ex);
                            }
                        }
                    }
                    int count = this.sampleCount;
                    int missing = requiredSamples - count;
                    // If samples did arrive but not enough, every visible non-slave channel of an
                    // HID or BLE device is padded with copies of its earlier raw samples. fill =
                    // ceil(missingTime / that channel's sample period); for example, 5 missing raw
                    // samples at 0.1 s give 0.5 s, which a 0.01 s channel fills with 50.
                    if (missing > 0 && this.resetIndex != count) {
                        Device device2 = this.device;
                        DeviceType type = device2.type;
                        if (type == DeviceType.HID || type == ble) {
                            double missingTime = getSamplePeriod() * missing;
                            for (Channel ch : device2.channels) {
                                if (ch.device.active && ch.config.isVisible) {
                                    int fill = (int) (Math.ceil(missingTime / ch.getSamplePeriod()) + 1.0E-6d);
                                    if (!ch.config.isSlave) {
                                        ch.pushBatch(fill, Double.NaN, "previous");
                                    }
                                }
                            }
                        }
                    }
                    // The current count becomes the reference for the next call.
                    this.resetIndex = this.sampleCount;
                }
                tableEndTime = endTime;
            }
            // Still short: nothing is read, lastTimeValue is not advanced, and the same range is
            // tried again on the next call.
            if (requiredSamples > this.sampleCount) {
                measurement.values = new double[0];
                measurement.extraDataList = new ArrayList<>();
                return previousText;
            }
        } else {
            // Enough samples: waiting ends.
            this.resetIndex = -1;
            tableEndTime = endTime;
        }
        // With slots sparser than the interval the next live call resumes after the last interval
        // step; otherwise it resumes at the end of the last slot read.
        if (getSamplingFrequency() > measurement.interval) {
            this.lastTimeValue = purgeEndTime;
        } else {
            this.lastTimeValue = tableEndTime;
        }
        this.tableIndex = endIndex;
        // Zero on start runs once: applyPendingZero() shifts the calibration so the current
        // reading shows the zero setting, and the calibrated flag keeps it from running again
        // until reset() clears it.
        if (!isPending() && isCalcZeroOnStart()) {
            applyPendingZero();
            setPending(true);
        }
        // At most 39000 values, below the 40000 ring slots. A sensor graph value gets one entry
        // per interval step, (purgeEndTime - startSeconds) / interval; other values get one per
        // slot read.
        int capacity = 39000;
        if (isSensorGraphValue()) {
            capacity = (int) NumberUtil.roundDecimals((purgeEndTime - startSeconds) / measurement.interval, 4, false);
        } else {
            int diff = endIndex - startIndex;
            if (diff <= 39000) {
                capacity = diff;
            }
        }
        measurement.values = new double[capacity];
        int speed;
        // The speed multiplies all times below so they become whole numbers: 8 for SUPERFAST, 16
        // for ULTRAFAST, else periodDiv, and on BLE with periodDiv 1 the BLE divider.
        if (getFastMode() == SensorConfig.SpeedMode.SUPERFAST) {
            speed = 8;
        } else if (getFastMode() == SensorConfig.SpeedMode.ULTRAFAST) {
            speed = 16;
        } else {
            speed = this.config.periodDiv;
            if (speed == 1) {
                if (this.device.type == ble) {
                    speed = this.bleDivider;
                    if (speed == 1) {
                        speed = 1;
                    }
                } else {
                    speed = 1;
                }
            }
        }
        double d9 = speed;
        // times in milliseconds multiplied by the divider
        int left_time = (int) (startSeconds * d9 * 1000.0d + 1.0E-4d);
        int right_time = (int) (this.lastTimeValue * d9 * 1000.0d + 1.0E-4d);
        // Interval and slot period in the same scaled units: an interval of 0.5 s with 0.1 s slots
        // at speed 1 gives d11 = 500 and freq = 100.
        int d11 = (int) (measurement.interval * 1000.0d * d9 + 1.0E-4d);
        int freq = (int) (getSamplingFrequency() * d9 * 1000.0d + 1.0E-4d);
        int fromIndex = startIndex;
        String str = previousText;
        int idx = 0;
        // Each pass handles one interval step between startSeconds and lastTimeValue and takes all
        // slots from fromIndex up to the slot that step falls in.
        while (left_time < right_time) {
            // Moves left_time up to the next multiple of the interval: 1230 with d11 500 becomes
            // 1500.
            int i13 = left_time % d11;
            if (i13 != 0) {
                left_time += d11 - i13;
            }
            // One past the slot containing left_time: 1500 / 100 + 1 = 16.
            int roundTime = (int) (left_time / freq + 1.0E-4d) + 1;
            // Positions in the ring; when the end has wrapped, the count runs across the ring end:
            // first 39998 and last 2 give 4 slots, copied in two parts.
            int firstIndex = fromIndex % 40000;
            int lastIndex = roundTime % 40000;
            int count;
            if (lastIndex < firstIndex) {
                count = 40000 - firstIndex + lastIndex;
            } else {
                count = lastIndex - firstIndex;
            }
            double[] sensorVals;
            if (count != 0) {
                sensorVals = new double[count];
                if (lastIndex < firstIndex) {
                    System.arraycopy(this.filteredBuffer, firstIndex, sensorVals, 0, 40000 - firstIndex);
                    System.arraycopy(this.filteredBuffer, 0, sensorVals, 40000 - firstIndex, lastIndex);
                } else {
                    System.arraycopy(this.filteredBuffer, firstIndex, sensorVals, 0, count);
                }
                // Integral values: each finite slot adds value times the time since the previous
                // slot to the sum, so 2.0 over 0.1 s adds 0.2; a NaN slot repeats the sum. The
                // slot time comes from the ring position times the slot period.
                if (isIntegralValue()) {
                    for (int k = 0; k < count; k++) {
                        double currentTime = getSamplingFrequency() * k + getSamplingFrequency() * firstIndex;
                        if (!Double.isNaN(sensorVals[k])) {
                            if (Double.isNaN(this.integralValue)) {
                                this.integralValue = 0.0d;
                            }
                            sensorVals[k] = (currentTime - this.lastIntegralTime) * sensorVals[k] + this.integralValue;
                            this.integralValue = sensorVals[k];
                        } else {
                            sensorVals[k] = this.integralValue;
                        }
                        this.lastIntegralTime = currentTime;
                        // A slot listed in clearIndexes keeps its integrated value, but the sum
                        // restarts at zero for the next slot.
                        for (Integer idx2 : this.clearIndexes) {
                            if (idx2 == k + firstIndex) {
                                this.integralValue = 0.0d;
                                break;
                            }
                        }
                    }
                }
                String newText;
                // A sensor graph value reduces the slots of this step to one value with the sensor
                // formula; the graph gets it rounded and the text is formatted from it.
                if (isSensorGraphValue()) {
                    double sensorValue = getSensorValue(sensorVals);
                    double[] rounded = {roundValue(sensorValue)};
                    newText = formatValue(sensorValue);
                    sensorVals = rounded;
                } else {
                    // Other values keep every slot for the graph; the text shows the processor's
                    // display value when an algorithm is set, else the sensor formula over the
                    // slots.
                    newText = formatValue(!getAlgorithm().equals("") ? this.lastDisplayValue : getSensorValue(sensorVals));
                }
                str = newText;
            } else {
                // No new slots in this step: a sensor graph value repeats the previous text as a
                // number, reading a comma as the decimal point, or NaN when the text is empty.
                if (isSensorGraphValue()) {
                    sensorVals = new double[]{str.isEmpty() ? Double.NaN : Double.parseDouble(str.replace(',', '.'))};
                } else {
                    sensorVals = new double[0];
                }
            }
            // One table row per step, numbered left_time / d11; an empty text repeats the last
            // non-empty one.
            if (this.config.withTable) {
                int a8 = left_time / d11;
                NumberUtil.roundDecimals(left_time / 1000.0d, 5, false);
                if (str.isEmpty()) {
                    measurement.extraDataList.add(new LabeledCount(this.lastTableText, a8));
                } else {
                    measurement.extraDataList.add(new LabeledCount(str, a8));
                    this.lastTableText = str;
                }
            }
            for (int i16 = 0; i16 < sensorVals.length; i16++) {
                double value = sensorVals[i16];
                int digits;
                boolean significantRound;
                // A negative graphResultLen means the graph uses the display digits and rounding;
                // otherwise its own digit count without significant rounding.
                if (getGraphResultLen() < 0) {
                    digits = getResultLen();
                    significantRound = isSignificantRound();
                } else {
                    digits = getGraphResultLen();
                    significantRound = false;
                }
                sensorVals[i16] = NumberUtil.roundDecimals(value, digits, significantRound);
                trackRange(sensorVals[i16]);
            }
            if (sensorVals.length > 0) {
                // idx is the number of values already written to measurement.values.
                System.arraycopy(sensorVals, 0, measurement.values, idx, sensorVals.length);
                idx += sensorVals.length;
            }
            left_time += d11;
            // The next step starts at the slot after this one.
            fromIndex = lastIndex;
        }
        double end;
        // A sensor graph value starts at the first interval multiple not before startSeconds: 1.23
        // with interval 0.5 leaves 0.23, so start becomes 1.5; the end is start plus one interval
        // per value.
        if (isSensorGraphValue()) {
            double interval = measurement.interval;
            double remainder = startSeconds % interval;
            if (remainder >= 1.0E-4d) {
                measurement.start = NumberUtil.roundDecimals(interval - remainder + startSeconds, 3, false);
            } else {
                measurement.start = startSeconds;
            }
            end = measurement.values.length * measurement.interval + measurement.start;
        } else {
            // Other values report the slot boundaries that were read.
            measurement.start = NumberUtil.roundDecimals(getSamplingFrequency() * startIndex, 4, false);
            end = tableEndTime;
        }
        measurement.end = end;
        this.lastText = str;
        if (!str.isEmpty()) {
            this.lastTableText = this.lastText;
        }
        // Without a graph only the text is returned; the table rows stay.
        if (!this.config.withGraph) {
            measurement.values = new double[0];
        }
        return str;
    }

    public double getCoefI() {
        return getCalibValue(8, this.config.modeIndex);
    }

    public double getVisibleInterval() {
        return this.config.modeArray.get(this.config.modeIndex).visibleInterval;
    }

    /**
     * Points used forward by applyCurve() and backward by interpolateCurve(); fewer than two
     * points turns both off.
     */
    public final List<SensorConfig.ConversionPoint> getConversionTable() {
        return this.config.modeArray.get(this.config.modeIndex).conversionTable;
    }

    /**
     * Same fallback order as getAdditionalText().
     */
    public String getWarningText() {
        int modeIndex = this.config.modeIndex;
        String resourceString = "";
        if (!(this.resourceMap == null || this.resourceMap.get(DefaultLanguage.defaultLanguage) == null)) {
            TranslatedSensor resource = this.resourceMap.get(DefaultLanguage.defaultLanguage);
            resourceString = resource.modeArray.size() <= modeIndex || resource.modeArray.get(modeIndex).warningText.isEmpty() ? resource.warningText : resource.modeArray.get(modeIndex).warningText;
        }
        if (!resourceString.isEmpty()) {
            return resourceString;
        }
        return !this.config.modeArray.get(this.config.modeIndex).warningText.isEmpty() ? this.config.modeArray.get(this.config.modeIndex).warningText : this.config.warningText;
    }

    public byte getDataBytes() {
        return this.config.modeArray.get(this.config.modeIndex).dataBytes;
    }

    /**
     * Target value for zero on start, stored in the units of the first SI element; a non-finite
     * value turns applyPendingZero() off.
     */
    public double getZeroSetting() {
        return this.config.modeArray.get(this.config.modeIndex).zeroSetting;
    }

    /**
     * Offset added after SI scaling by formulas other than COUNTER; for COUNTER it is the part
     * already merged into lastValue. Set by applyZeroOffset() and cleared by clearResetToValue().
     */
    public final double getZeroSettingAdd() {
        return this.config.modeArray.get(this.config.modeIndex).zeroSettingAdd;
    }

    /**
     * Largest accepted change between two decoded values; 0 or less turns the check off.
     */
    public final double getDeltaMax() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).deltaMax;
    }

    // Zero setting converted from the first unit to the current unit
    public String getZeroSettingText() {
        double value;
        if (getSiCurrent() != 0) {
            SensorConfig.Mode currentMode = this.config.modeArray.get(this.config.modeIndex);
            SensorConfig.Formula baseFormula = currentMode.siElements.get(0).formula;
            // Only when the two SI elements use different formulas is the value taken back to a
            // raw reading with the first element's formula and then forward with the current one;
            // with the same formula it carries over.
            if (baseFormula != currentMode.siElements.get(getSiCurrent()).formula) {
                // Inverse of the first element's formula by ordinal; ordinals 5, 6, 7, 9 and 10
                // pass the value through and unknown ones give 0.
                switch (baseFormula.ordinal()) {
                    case 0:
                        value = (getZeroSetting() - getCoefC()) / getCoefB();
                        break;
                    case 1:
                        value = (Math.pow(10.0d, (getZeroSetting() - getCoefE()) / getCoefD()) - getCoefC()) / getCoefB();
                        break;
                    case 2:
                        value = (Math.log((getZeroSetting() - getCoefE()) / getCoefD()) - getCoefC()) / getCoefB();
                        break;
                    case 3:
                        value = (Math.log10((getZeroSetting() - getCoefE()) / getCoefD()) - getCoefC()) / getCoefB();
                        break;
                    case 4:
                        value = (getCoefE() * getZeroSetting() - getCoefC()) / (getCoefB() - getCoefD() * getZeroSetting());
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                        value = getZeroSetting();
                        break;
                    case 8:
                        value = getZeroSetting() / getCoefB();
                        break;
                    default:
                        value = 0.0d;
                        break;
                }
                // Forward formula of the current element; ordinals not listed leave the raw value
                // as it is.
                switch (getFormula().ordinal()) {
                    case 0:
                        value = getCoefC() + getCoefB() * value;
                        break;
                    case 1:
                        value = getCoefE() + Math.log10(getCoefC() + getCoefB() * value) * getCoefD();
                        break;
                    case 2:
                        value = getCoefE() + Math.exp(getCoefC() + getCoefB() * value) * getCoefD();
                        break;
                    case 3:
                        value = getCoefE() + Math.pow(10.0d, getCoefC() + getCoefB() * value) * getCoefD();
                        break;
                    case 4:
                        value = (getCoefC() + getCoefB() * value) / (getCoefE() + getCoefD() * value);
                        break;
                    case 8:
                        value *= getCoefB();
                        break;
                    default:
                        break;
                }
            } else {
                value = getZeroSetting();
            }
        } else {
            value = getZeroSetting();
        }
        // Finally the current element's SI scaling, rounding and unit name are applied, as
        // decodeRaw() and formatValue() do for live values.
        double scaled = getSiMult() * value;
        return NumberUtil.format(roundValue(getSiAdd() + scaled)) + " " + getSiUnitName();
    }

    /**
     * Empty unless hasExtraData(); otherwise one label per entry, empty labels included, so
     * positions match getExtraValues().
     */
    public List<String> getExtraLabels() {
        if (!hasExtraData()) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (SensorConfig.ExtraData extra : this.config.extraDataArray) {
            result.add(extra.label);
        }
        return result;
    }

    /**
     * true when at least one extra data entry has a non-empty label.
     */
    public boolean hasExtraData() {
        List<SensorConfig.ExtraData> extras = this.config.extraDataArray;
        if (extras == null || extras.size() <= 0) {
            return false;
        }
        for (SensorConfig.ExtraData extra : this.config.extraDataArray) {
            if (!extra.label.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public List<String> getExtraValues() {
        if (!hasExtraData()) {
            return new ArrayList<>();
        }
        List<String> results = new ArrayList<>();
        for (SensorConfig.ExtraData extra : this.config.extraDataArray) {
            results.add(extra.value);
        }
        return results;
    }

    /**
     * Looks at every SI element of the current mode, unlike isIntegralValue(), which checks only
     * the selected one.
     */
    public boolean hasIntegralValue() {
        for (SensorConfig.SiElement siElement : this.config.modeArray.get(this.config.modeIndex).siElements) {
            if (siElement.integralValue) {
                return true;
            }
        }
        return false;
    }

    public SensorConfig.SpeedMode getFastMode() {
        return this.config.modeArray.get(this.config.modeIndex).fastMode;
    }

    // Stores raw samples and, every window, writes one resampled value into the filtered buffer
    public final void pushSamples(double[] vals) {
        // A null array, as fillLineData() leaves for a count of 0 or less, stores nothing.
        if (vals == null) {
            return;
        }
        for (double dVal : vals) {
            this.rawBuffer[this.writeIndex] = dVal;
            this.writeIndex++;
            this.sampleCount++;
            if (this.writeIndex == this.rawBuffer.length) {
                this.writeIndex = 0;
            }
            // getWindowSize() must be at least 1 since it divides here. Every window-size-th
            // sample counted since the reset closes a window made of the last getWindowSize() raw
            // samples.
            if (this.sampleCount % getWindowSize() == 0) {
                // After a wrap start is negative: writeIndex 3 and window 10 give -7, so 7 values
                // come from the ring end starting at 7993 and 3 from its start.
                int start = this.writeIndex - getWindowSize();
                int end = this.writeIndex;
                int length = end - start;
                if (length > 8000) {
                    start = end - 8000;
                    length = 8000;
                }
                // A window of one sample stores that sample unchanged.
                if (length > 1) {
                    double[] buffers = new double[length];
                    if (start < 0) {
                        System.arraycopy(this.rawBuffer, this.rawBuffer.length + start, buffers, 0, Math.abs(start));
                        System.arraycopy(this.rawBuffer, 0, buffers, Math.abs(start), end);
                    } else {
                        System.arraycopy(this.rawBuffer, start, buffers, 0, end - start);
                    }
                    // Resampling formula by ordinal: 0 rms(), 1 average(), 2 rms() as 20 times
                    // log10, 3 pickFf10(), 4 decibelAverage(), 5 the newest sample, average()
                    // otherwise. NaN slots are skipped by average() and rms().
                    switch (this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).resamplingFormula.ordinal()) {
                        case 0:
                            dVal = rms(buffers);
                            break;
                        case 1:
                            dVal = average(buffers);
                            break;
                        case 2:
                            dVal = Math.log10(rms(buffers)) * 20.0d;
                            break;
                        case 3:
                            dVal = pickFf10(buffers);
                            break;
                        case 4:
                            dVal = decibelAverage(buffers);
                            break;
                        case 5:
                            dVal = buffers[length - 1];
                            break;
                        default:
                            dVal = average(buffers);
                            break;
                    }
                }
                // One filtered slot per window, so with writePos starting at 0 filtered slot n
                // covers raw samples n times window up to the next window.
                this.filteredBuffer[this.writePos] = dVal;
                this.writePos++;
                if (this.writePos == this.filteredBuffer.length) {
                    this.writePos = 0;
                }
            }
        }
    }

    public final List<Double> getFilterA() {
        return this.config.modeArray.get(this.config.modeIndex).filterACoef;
    }

    /**
     * Reduces several slots to one shown value with the SI element's sensor formula, using the
     * same ordinals as pushSamples(); ordinal 5 and unknown ones take the last element, which
     * needs a non-empty array.
     */
    public final double getSensorValue(double[] sensorValues) {
        switch (this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).sensorFormula.ordinal()) {
            case 0:
                return rms(sensorValues);
            case 1:
                return average(sensorValues);
            case 2:
                return Math.log10(rms(sensorValues)) * 20.0d;
            case 3:
                return pickFf10(sensorValues);
            case 4:
                return decibelAverage(sensorValues);
            case 5:
                return sensorValues[sensorValues.length - 1];
            default:
                return sensorValues[sensorValues.length - 1];
        }
    }

    public final List<Double> getFilterB() {
        return this.config.modeArray.get(this.config.modeIndex).filterBCoef;
    }

    /**
     * Returns false when the config cannot be loaded or anything throws; the channel must not be
     * used then.
     */
    public boolean initialize() {
        SensorConfig.SpeedMode ultrafast = SensorConfig.SpeedMode.ULTRAFAST;
        SensorConfig.SpeedMode superfast = SensorConfig.SpeedMode.SUPERFAST;
        try {
            // NaN marks slots not yet written, which average() and rms() skip.
            double[] filtered = new double[40000];
            this.filteredBuffer = filtered;
            fillArray(filtered, Double.NaN, 0, filtered.length);
            double[] raw = new double[8000];
            this.rawBuffer = raw;
            fillArray(raw, Double.NaN, 0, raw.length);
            if (!loadConfig(this.sourceName)) {
                return false;
            }
            this.resourceMap = TranslatedSensor.loadTranslations(this.deviceCode);
            int periodDiv = this.config.periodDiv;
            // periodDiv shortens the raw sample period: 0.01 s with periodDiv 4 gives 0.0025 s.
            if (periodDiv != 1) {
                this.baseRate /= (double) periodDiv;
            }
            int modeNum = 0;
            // Defaults for every mode first; a failure stops the defaults at that mode, but
            // loading goes on.
            try {
                for (; modeNum < this.config.modeArray.size(); modeNum++) {
                    computeCalib(modeNum);
                }
            } catch (Exception ex) {
                Logger.logDebugThrowable(ex);
            }
            // Then the config's calibration values replace the defaults, and a copy is kept for
            // clearResetToValue().
            for (int m = 0; m < this.config.modeArray.size(); m++) {
                SensorConfig.Mode currentMode = this.config.modeArray.get(m);
                loadCalibration(currentMode.calibrationData, currentMode.calibData);
                currentMode.preResetToValueCalibData = Arrays.copyOf(currentMode.calibData, currentMode.calibData.length);
                // getSamplePeriod() does not depend on the mode, so below 0.002 every mode whose
                // visible interval is the last option moves to the one before it, and the last
                // option is then removed: 50 becomes 20.
                if (getSamplePeriod() < 0.002d) {
                    double visibleInterval = currentMode.visibleInterval;
                    if (visibleInterval == this.sampleRateOptions.get(this.sampleRateOptions.size() - 1)) {
                        currentMode.visibleInterval = this.sampleRateOptions.get(this.sampleRateOptions.size() - 2);
                    }
                }
            }
            if (getSamplePeriod() < 0.002d) {
                this.sampleRateOptions.remove(this.sampleRateOptions.size() - 1);
            }
            this.curveMapper = DividerFactory.create(getAlgorithm());
            int skip = 0;
            // Skips leading non-BLE sampling choices shorter than the raw period. The count stops
            // at a value not below baseRate; in SUPERFAST only values under 1e-4 are skipped, in
            // ULTRAFAST none. With baseRate 0.001 the list 6.25e-05, 0.000125, 0.001 loses two
            // entries normally and one in SUPERFAST.
            for (int i2 = 0; i2 < this.config.samplingFrequencyElements.size() && this.device.type != DeviceType.BLE; i2++) {
                double value = this.config.samplingFrequencyElements.get(i2);
                if (!(this.baseRate > value) || (getFastMode() != superfast || !(value < 1.0E-4d)) && getFastMode() == superfast || getFastMode() == ultrafast) {
                    break;
                }
                skip++;
            }
            if (skip > 0) {
                List<Double> frequencies = this.config.samplingFrequencyElements;
                // The list becomes a view from the first usable entry, and modes set faster than
                // the raw period move to that entry.
                this.config.samplingFrequencyElements = frequencies.subList(skip, frequencies.size());
                for (int m = 0; m < this.config.modeArray.size(); m++) {
                    if (this.config.modeArray.get(m).samplingFrequency < this.baseRate) {
                        this.config.modeArray.get(m).samplingFrequency = this.config.samplingFrequencyElements.get(0);
                    }
                }
            }
            // Fast modes then divide the raw period by 8, 0.001 s becoming 0.000125 s; the skip
            // above used the undivided value.
            if (getFastMode() != superfast && getFastMode() != ultrafast) {
                return true;
            }
            this.baseRate /= 8.0d;
            return true;
        } catch (Exception e5) {
            Logger.logDebugThrowable(e5);
            return false;
        }
    }

    /**
     * Same fallback order as getAdditionalText().
     */
    public String getGeneralText() {
        int modeIndex = this.config.modeIndex;
        String resourceString = "";
        if (!(this.resourceMap == null || this.resourceMap.get(DefaultLanguage.defaultLanguage) == null)) {
            TranslatedSensor resource = this.resourceMap.get(DefaultLanguage.defaultLanguage);
            resourceString = resource.modeArray.size() <= modeIndex || resource.modeArray.get(modeIndex).generalText.isEmpty() ? resource.generalText : resource.modeArray.get(modeIndex).generalText;
        }
        if (!resourceString.isEmpty()) {
            return resourceString;
        }
        return !this.config.modeArray.get(this.config.modeIndex).generalText.isEmpty() ? this.config.modeArray.get(this.config.modeIndex).generalText : this.config.generalText;
    }

    public boolean isIntegralValue() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).integralValue;
    }

    // Converts a raw sensor reading into a physical value using the current formula and calibration
    public final double decodeRaw(double value) {
        try {
            // FREQLINE readings are a running device counter that is turned into a frequency here.
            if (getFormula() == SensorConfig.Formula.FREQLINE) {
                // 65535 carries no new count: the previous count is used as the value, or NaN
                // before any count.
                if (value == 65535.0d) {
                    if (this.lastCounter == -1) {
                        return Double.NaN;
                    }
                    value = this.lastCounter;
                } else {
                    // The first count only starts the timing and returns NaN.
                    if (this.lastCounter == -1) {
                        this.lastCounter = (int) value;
                        this.counterStartSample = this.sampleCount;
                        return Double.NaN;
                    }
                    // Seconds since the previous count, from the raw samples counted meanwhile.
                    double elapsed = (this.sampleCount - this.counterStartSample) * getSamplePeriod();
                    int maxCounter;
                    // The counter maximum comes from coefficient D, or 65535 when it is NaN.
                    if (Double.isNaN(getCoefD())) {
                        maxCounter = 65535;
                    } else {
                        maxCounter = (int) getCoefD();
                    }
                    int last = this.lastCounter;
                    double lastCount = last;
                    double frequency;
                    // A smaller count is a wrap when the step across the top is below half the
                    // range: last 65530 and new 5 with maximum 65535 give 65535 - 65530 + 5 + 1 =
                    // 11; otherwise the negative difference is used.
                    if (!(value >= lastCount)) {
                        // counter wrapped around
                        double diff = maxCounter - last + value + 1.0d;
                        if (!(diff < maxCounter / 2)) {
                            diff = value - lastCount;
                        }
                        // Counts scaled by freqLinePeriod over the elapsed seconds: 11 counts in
                        // 0.1 s with period 1 give 110.
                        frequency = getFreqLinePeriod() / elapsed * diff;
                    } else {
                        double diff = value - lastCount;
                        // A rise of more than half the range is taken as a wrap backwards, maximum
                        // minus new plus last.
                        if (!(diff > maxCounter / 2)) {
                            frequency = diff * (getFreqLinePeriod() / elapsed);
                        } else {
                            diff = maxCounter - value + lastCount;
                            frequency = getFreqLinePeriod() / elapsed * diff;
                        }
                    }
                    this.lastCounter = (int) value;
                    this.counterStartSample = this.sampleCount;
                    value = frequency;
                }
            }
            SensorConfig.Formula counter = SensorConfig.Formula.COUNTER;
            // COUNTER turns each reading into the increment since the previous one; 65535, the
            // first reading and an unchanged count give 0, and a smaller count wraps at
            // coefficient D.
            if (getFormula() == counter) {
                int count = (int) value;
                if (count != 65535) {
                    int last = this.lastCounter;
                    if (last != -1) {
                        if (count == last) {
                            value = 0.0d;
                        } else {
                            value = count > last ? count - last : (int) getCoefD() - this.lastCounter + count + 1;
                        }
                        this.lastCounter = count;
                    } else {
                        this.lastCounter = count;
                        value = 0.0d;
                    }
                } else {
                    value = 0.0d;
                }
            }
            // 65535 and Long.MAX_VALUE as a double, which decodePayload() uses for unsupported
            // sample sizes, decode to NaN.
            if (value != 65535.0d && value != 9.223372036854776E18) {
                // highFilter decides whether smoothValue() works on the raw value here or on the
                // converted value after the formula.
                if (!this.config.modeArray.get(this.config.modeIndex).highFilter) {
                    value = smoothValue(value);
                }
                // With a slide count the value becomes the mean of the last slide-count values
                // from pushRaw(): 2, 2, 2 and 6 with a count of 4 give 3.
                if (getSlideCount() > 0) {
                    pushRaw(value);
                    value = this.runningSum / getSlideCount();
                }
                // For COUNTER the raw reading is worked back from the running total by undoing the
                // SI scaling and the linear coefficients.
                if (getFormula() == counter) {
                    this.lastRawValue = ((this.lastValue - getSiAdd()) / getSiMult() - getCoefC()) / getCoefB();
                } else {
                    this.lastRawValue = value;
                }
                // While calibration points are being taken, each raw value is appended until the
                // point count is reached.
                if (this.rawReadouts != null && this.rawReadouts.length < getCalibratePointCount()) {
                    this.rawReadouts = Arrays.copyOf(this.rawReadouts, this.rawReadouts.length + 1);
                    this.rawReadouts[this.rawReadouts.length - 1] = this.lastRawValue;
                }
                // No counter change: the running total stays as it is.
                if (getFormula() == counter && value == 0.0d) {
                    return this.lastValue;
                }
                // Formula by ordinal with the current coefficients: 0, 5 and 6 are linear; 1 to 3
                // apply log10, exp or a power of ten to the linear part and then D and E; 4 is a
                // ratio of two linear terms; 8 only scales by B.
                switch (getFormula().ordinal()) {
                    case 0:
                    case 5:
                    case 6:
                        value = getCoefB() * value + getCoefC();
                        break;
                    case 1:
                        value = getCoefD() * Math.log10(getCoefB() * value + getCoefC()) + getCoefE();
                        break;
                    case 2:
                        value = getCoefD() * Math.exp(getCoefB() * value + getCoefC()) + getCoefE();
                        break;
                    case 3:
                        value = getCoefD() * Math.pow(10.0d, getCoefB() * value + getCoefC()) + getCoefE();
                        break;
                    case 4:
                        value = (getCoefB() * value + getCoefC()) / (getCoefD() * value + getCoefE());
                        break;
                    case 7:
                        value = getCoefB() * Math.sqrt(1.6769025E07 - value * value) / value + getCoefC();
                        break;
                    case 8:
                        value = getCoefB() * value;
                        break;
                    case 9: {
                        double coefB = getCoefB();
                        double coefC = getCoefC();
                        getCoefD();
                        getCoefE();
                        getCoefF();
                        // Coefficients B and C feed decodeLightHid().
                        value = decodeLightHid(value, coefB, coefC);
                        break;
                    }
                    case 10: {
                        double linear = getCoefB() * value + getCoefC();
                        // Signed square root of the linear part, then scaled by D and shifted by
                        // E: a linear part of -4 with D 1 and E 0 gives -2.
                        value = getCoefD() * Math.sqrt(Math.abs(linear)) * Math.signum(linear) + getCoefE();
                        break;
                    }
                    default:
                        break;
                }
                if (this.config.modeArray.get(this.config.modeIndex).highFilter) {
                    value = smoothValue(value);
                }
                // After the table and SI scaling, COUNTER adds the increment to the running total
                // in lastValue, while other formulas add the zero offset.
                value = applyCurve(value);
                value = getSiMult() * value + getSiAdd();
                value += getFormula() == counter ? this.lastValue : getZeroSettingAdd();
                // A jump larger than deltaMax from the last finite value is dropped and the last
                // value kept: deltaMax 5, last 20 and new 30 return 20.
                if (getDeltaMax() > 0.0d && NumberUtil.isFinite(this.lastValue) && Math.abs(this.lastValue - value) > getDeltaMax()) {
                    value = this.lastValue;
                }
                // Then the result is clamped to the finite SI limits.
                if (NumberUtil.isFinite(getSiMin()) && value < getSiMin()) {
                    value = getSiMin();
                }
                if (NumberUtil.isFinite(getSiMax()) && value > getSiMax()) {
                    value = getSiMax();
                }
                return value;
            }
            return Double.NaN;
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            return value;
        }
    }

    public SensorConfig.ContentType getGraphContentType() {
        return this.config.modeArray.get(this.config.modeIndex).graphContentType;
    }

    /**
     * Only for deviceType lighthid; other types get the raw value back. The low 16 bits hold a
     * 4-bit exponent in the top nibble and an 8-bit mantissa built from the next nibble and the
     * lowest nibble, bits 4 to 7 being dropped: 0x2345 gives exponent 2 and mantissa 0x35 = 53, so
     * 4 × B × 53 × 0.045 + C, which is 9.54 for B 1 and C 0.
     */
    public final double decodeLightHid(double rawValue, double coeffB, double coeffC) {
        if (this.deviceType.equals("lighthid")) {
            DecimalFormat decimalFormat = NumberUtil.formatter;
            byte[] array = ByteBuffer.allocate(4).putInt((int) rawValue).array();
            byte[] data = {array[3], array[2]};
            int exponent = data[1] >> 4 & 0xf;
            int mantissa = data[1] << 4 & 0xf0 | data[0] & 0xf;
            return Math.pow(2.0d, exponent) * coeffB * mantissa * 0.045d + coeffC;
        }
        return rawValue;
    }

    public final int getGraphResultLen() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).graphResultLen;
    }

    /**
     * Receives each stored value from acceptSamples(); the display value, extra data and compass
     * or VN35 state are all updated here.
     */
    public void onValue(double value) {
        // Non-finite values change nothing, so the display keeps the last finite value.
        if (!NumberUtil.isFinite(value)) {
            return;
        }
        // setBusy(false) clears the busy flag only once more than 500 clock units have passed
        // since it was set.
        if (this.busy) {
            setBusy(false);
        }
        Processor processor = this.curveMapper;
        if (processor != null) {
            ProcessResult processedData = processor.process(value, this);
            // NaN from the processor keeps the previous display value.
            if (!Double.isNaN(processedData.value)) {
                this.lastDisplayValue = processedData.value;
            }
            List<SensorConfig.ExtraData> extras = this.config.extraDataArray;
            // Result lines fill the extra data values by position; surplus lines are dropped and
            // extras without a line keep their old value.
            for (int e = 0; e < extras.size(); e++) {
                if (e < processedData.lines.size()) {
                    extras.get(e).value = processedData.lines.get(e);
                }
            }
        }
        SensorConfig.Axis compass = this.config.compassAxis;
        SensorConfig.Axis axisX = SensorConfig.Axis.X;
        // Channels that are not a compass X or Y axis.
        if (compass != axisX && compass != SensorConfig.Axis.Y) {
            if (this.deviceCode.equals("PN35")) {
                // PN35 takes the scale from its first extra sensor.
                Channel partner = getExtraSensor(0);
                if (partner != null) {
                    this.scale = partner.scale;
                }
            } else {
                if (this.deviceCode.equals("VN35")) {
                    // measures the period between extremes of the signal
                    if (this.lowCode < 0) {
                        // lowCode -1, as reset() leaves it, starts a cycle at the current write
                        // position with the current value as reference.
                        this.lowCode = this.writePos;
                        this.lastRaw = value;
                        this.maxDelta = 0.0d;
                        this.rising = false;
                    } else if (!this.rising) {
                        // First phase: the step from the reference keeps growing; the first step
                        // that does not grow switches to the second phase.
                        if (Math.abs(value - this.lastRaw) > this.maxDelta) {
                            this.maxDelta = Math.abs(value - this.lastRaw);
                        } else {
                            this.rising = true;
                        }
                    } else if (Math.abs(value - this.lastRaw) < this.maxDelta) {
                        // Second phase: each shrinking step moves the end position forward.
                        this.maxDelta = Math.abs(value - this.lastRaw);
                        this.highCode = this.writePos;
                    } else {
                        // When the steps stop shrinking, the span in slots gives the scale with 10
                        // percent added: end 49 and start 10 at 0.01 s give 40 × 0.01 × 1.1 =
                        // 0.44; then a new cycle starts.
                        double width = this.highCode + 1 - this.lowCode;
                        this.scale = getSamplePeriod() * width;
                        this.scale *= 1.1d;
                        this.rising = false;
                        this.lowCode = this.writePos;
                        this.lastRaw = value;
                        this.maxDelta = 0.0d;
                    }
                }
                // With a processor the display value is its result, set above.
                if (processor == null) {
                    this.lastDisplayValue = value;
                }
            }
        } else {
            // Compass axes: the display shows the value itself, and the range is tracked on the
            // negated value.
            this.lastDisplayValue = value;
            double m = value * -1.0d;
            // The range only widens; with minimum -10 and maximum 10 a negated reading of 5 maps
            // to (5 + 10) × 2 / 20 - 1 = 0.5.
            if (m < this.minRaw) {
                this.minRaw = m;
            }
            if (m > this.maxRaw) {
                this.maxRaw = m;
            }
            // normalized to the range -1..1
            this.normX = (0.0d - this.minRaw + m) * (2.0d / (this.maxRaw - this.minRaw)) - 1.0d;
            // The X channel computes the heading from its own and its first extra sensor's
            // normalized values.
            if (compass == axisX) {
                Channel partner = getExtraSensor(0);
                if (partner != null) {
                    double partnerCos = partner.normX;
                    if (NumberUtil.isFinite(partnerCos)) {
                        // atan alone covers only half a turn, so a negative own value adds 180
                        // degrees.
                        double angle = Math.toDegrees(Math.atan(partnerCos / this.normX));
                        if (NumberUtil.isFinite(angle)) {
                            if (this.normX < 0.0d) {
                                angle += 180.0d;
                            }
                            // Changes of 2 degrees or less are ignored; the X channel stores the
                            // rounded angle, the first two extra sensors the exact one.
                            if (Math.abs(this.heading - angle) > 2.0d) {
                                this.heading = Math.round(angle);
                                partner.heading = angle;
                                Channel sibling = getExtraSensor(1);
                                if (sibling != null) {
                                    sibling.heading = angle;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * null when the extra data list is missing or too short; the entry's channel itself may also
     * be null.
     */
    public Channel getExtraSensor(int idx) {
        List<SensorConfig.ExtraData> extras = this.config.extraDataArray;
        if (extras != null && extras.size() > idx) {
            return this.config.extraDataArray.get(idx).channel;
        }
        return null;
    }

    // Decodes a device packet into samples, prefixed by any filler samples for missed data
    public final double[] decodePayload(byte[] data, int missing) {
        SensorConfig.SpeedMode ultrafast = SensorConfig.SpeedMode.ULTRAFAST;
        SensorConfig.SpeedMode superfast = SensorConfig.SpeedMode.SUPERFAST;
        // Codes 1136 to 1139 go straight to the run-length decoding at the end.
        boolean is1136 = this.deviceCode.equals("1136");
        int idleLevel = 1;
        if (!is1136 && !this.deviceCode.equals("1137") && !this.deviceCode.equals("1138") && !this.deviceCode.equals("1139")) {
            // Photo gate: the first two bytes form a 16-bit word, low byte first, whose bit 0 is
            // the current gate state.
            if (this.config.modeArray.get(this.config.modeIndex).isPhotoGate) {
                long raw = (long) data[1] << 8 | (data[0] & 0xff);
                double current = decodeRaw(raw & 1L);
                double[] previous = new double[0];
                if (this.sampleCount == 0) {
                    if (this.fillOnStart) {
                        int count = getWindowSize() - data.length / getDataBytes();
                        if (count > 0) {
                            fillLineData(new HIDLineData(count, current, "curvalue", previous));
                        }
                    }
                } else if (missing > 0) {
                    if (missing <= 15 && !Double.isNaN(current)) {
                        // older gate states are packed in the higher bits
                        previous = new double[missing];
                        // Up to 15 missed states, with a finite current state, are rebuilt from
                        // bits 1 upward, oldest first: 3 missed puts bits 3, 2 and 1 in that
                        // order.
                        for (int i = 0; i < missing; i++) {
                            previous[missing - i - 1] = decodeRaw(raw >> (i + 1) & 1L);
                        }
                    } else {
                        fillLineData(new HIDLineData(missing, current, "curvalue", previous));
                    }
                }
                // The current state goes right after the rebuilt states.
                int count = data.length / getDataBytes() + previous.length;
                double[] result = new double[count];
                if (previous.length > 0) {
                    System.arraycopy(previous, 0, result, 0, previous.length);
                }
                result[count - data.length / getDataBytes()] = current;
                return result;
            }
            // 0A26 packs two 12-bit readings into three bytes: 0x34, 0x12, 0xAB give 0x234 = 564
            // and 0xAB1 = 2737. A reading of 4095 is passed as 65535, which decodeRaw() turns into
            // NaN. The stored sample is the undecoded 24-bit word.
            if (this.deviceCode.equals("0A26")) {
                byte first = data[0];
                DecimalFormat decimalFormat = NumberUtil.formatter;
                int low = first & 0xff;
                int mid = data[1] & 0xff;
                int high = 0xff & data[2];
                double[] result = {(long) (high << 16 | mid << 8 | low)};
                int firstValue = low | (mid & 0xf) << 8;
                int secondRaw = high << 4 | (mid & 0xf0) >> 4;
                int secondValue = secondRaw == 4095 ? 65535 : secondRaw;
                this.firstValueText = formatValue(decodeRaw(firstValue == 4095 ? 65535 : firstValue)) + " " + getSiUnitName();
                this.secondValueText = formatValue(decodeRaw(secondValue)) + " " + getSiUnitName();
                return result;
            }
            // 0A28 decodes the same two readings; a fourth byte other than 255 selects a status
            // message, and any fourth byte becomes the top 8 bits of the stored word.
            if (this.deviceCode.equals("0A28")) {
                byte first = data[0];
                DecimalFormat decimalFormat = NumberUtil.formatter;
                int low = first & 0xff;
                int mid = data[1] & 0xff;
                int high = data[2] & 0xff;
                int firstValue = (mid & 0xf) << 8 | low;
                int secondRaw = high << 4 | (mid & 0xf0) >> 4;
                int secondValue = secondRaw == 4095 ? 65535 : secondRaw;
                this.firstValueText = formatValue(decodeRaw(firstValue == 4095 ? 65535 : firstValue)) + " " + getSiUnitName();
                this.secondValueText = formatValue(decodeRaw(secondValue)) + " " + getSiUnitName();
                int highShifted = high << 16;
                int midShifted = mid << 8;
                long raw = highShifted | midShifted | low;
                if (data.length > 3) {
                    if ((data[3] & 0xff) != 255) {
                        this.statusMessage = getMessageText(data[3]);
                    }
                    raw = low | ((0xff & data[3]) << 24 | highShifted | midShifted);
                }
                double[] previous = new double[0];
                HIDLineData lineData;
                if (this.sampleCount == 0) {
                    if (this.fillOnStart) {
                        int count = getWindowSize() - 1;
                        if (count > 0) {
                            lineData = new HIDLineData(count, raw, "curvalue", previous);
                            fillLineData(lineData);
                        }
                    }
                } else if (missing > 0) {
                    // Missed samples are bridged by a straight line from the newest raw sample to
                    // this word, or by copies of earlier raw samples in the fast modes.
                    lineData = getFastMode() != superfast && getFastMode() != ultrafast ? new HIDLineData(missing, raw, "line", previous) : new HIDLineData(missing, raw, "previous", previous);
                    fillLineData(lineData);
                    previous = lineData.values;
                }
                double[] result = new double[previous.length + 1];
                System.arraycopy(previous, 0, result, 0, previous.length);
                result[previous.length] = raw;
                return result;
            }
            // Other codes: each getDataBytes()-sized group is one sample; sizes other than 2 and 4
            // give Long.MAX_VALUE, which decodes to NaN.
            double[] result = new double[0];
            for (int offset = 0; offset < data.length; offset += getDataBytes()) {
                long raw;
                if (getDataBytes() == 2) {
                    raw = NumberUtil.readShort(data, offset, true);
                    // FF01 uses the top 4 bits for status: 0x4000 and 0x2000 select messages, any
                    // other pattern clears the message, and the low 12 bits are the reading.
                    if (this.deviceCode.equals("FF01")) {
                        long flags = 0xf000L & raw;
                        this.message = flags == 16384L ? "MESSAGE_CONNECT_POWER_SUPPLY" : flags == 8192L ? "MESSAGE_SHORT_CIRCUIT" : "";
                        raw &= 0xfffL;
                    }
                } else if (getDataBytes() == 4) {
                    // Masked so the 32-bit value is read as unsigned.
                    raw = NumberUtil.readInt(data, offset, true) & 0xFFFFFFFFL;
                } else {
                    raw = Long.MAX_VALUE;
                }
                double decoded = decodeRaw(raw);
                // Padding is decided once, at the first sample: the first packet fills the first
                // window with copies of its first value, later packets bridge missed samples with
                // a line from the newest raw sample to that value, or with copies of earlier raw
                // samples in the fast modes.
                if (offset == 0) {
                    double[] previous = new double[0];
                    HIDLineData lineData;
                    if (this.sampleCount == 0) {
                        if (this.fillOnStart) {
                            int count = getWindowSize() - data.length / getDataBytes();
                            if (count > 0) {
                                lineData = new HIDLineData(count, decoded, "curvalue", null);
                                fillLineData(lineData);
                                previous = lineData.values;
                            }
                        }
                    } else if (missing > 0) {
                        if (getFastMode() != superfast && getFastMode() != ultrafast) {
                            lineData = new HIDLineData(missing, decoded, "line", null);
                        } else {
                            lineData = new HIDLineData(missing, decoded, "previous", null);
                        }
                        fillLineData(lineData);
                        previous = lineData.values;
                    }
                    result = new double[data.length / getDataBytes() + previous.length];
                    if (previous.length > 0) {
                        System.arraycopy(previous, 0, result, 0, previous.length);
                    }
                }
                // Packet samples go after the padding.
                int shift = result.length - data.length / getDataBytes();
                result[offset / getDataBytes() + shift] = decoded;
            }
            return result;
        }
        // run-length coded levels: two runs, the rest of the 100 samples keeps the idle level
        int length = data.length;
        int[] bytes = new int[length];
        for (int i = 0; i < length; i++) {
            DecimalFormat decimalFormat = NumberUtil.formatter;
            bytes[i] = (char) (data[i] & 0xff);
        }
        HIDLineData lineData = null;
        // Each missed packet stands for 100 samples, bridged by a line from the newest raw sample
        // toward the last filtered value.
        if (missing > 0) {
            lineData = new HIDLineData(missing * 100, this.filteredBuffer[(this.writePos + this.filteredBuffer.length - 1) % this.filteredBuffer.length], "line", null);
            fillLineData(lineData);
        }
        double[] firstRun = new double[0];
        double[] secondRun = new double[0];
        double[] rest = new double[0];
        int first = bytes[0];
        int second = bytes[1];
        // The low 7 bits are the run length; a clear top bit means level 1 and a set one level 0.
        // Bytes 0x85 and 0x0A give 5 zeros and then 10 ones.
        int firstCount = first & 0x7f;
        if (firstCount > 0) {
            int level = (first & 0x80) == 0 ? 1 : 0;
            firstRun = new double[firstCount];
            for (int i = 0; i < firstCount; i++) {
                firstRun[i] = level;
            }
        }
        int secondCount = second & 0x7f;
        if (secondCount > 0) {
            int level = (second & 0x80) == 0 ? 1 : 0;
            secondRun = new double[secondCount];
            for (int i = 0; i < secondCount; i++) {
                secondRun[i] = level;
            }
        }
        // The remaining samples take level 1 unless the first byte's top bit is set, so the
        // example above ends with 85 zeros. Runs adding up to more than 100 leave no rest and give
        // a longer result.
        int restCount = 100 - firstCount - secondCount;
        if (restCount > 0) {
            if ((first & 0x80) != 0) {
                idleLevel = 0;
            }
            rest = new double[restCount];
            for (int i = 0; i < restCount; i++) {
                rest[i] = idleLevel;
            }
        }
        double[] previous;
        if (lineData != null) {
            previous = lineData.values;
        } else {
            previous = new double[0];
        }
        double[] result = new double[previous.length + firstRun.length + secondRun.length + rest.length];
        if (previous.length > 0) {
            System.arraycopy(previous, 0, result, 0, previous.length);
        }
        if (firstRun.length > 0) {
            System.arraycopy(firstRun, 0, result, previous.length, firstRun.length);
        }
        if (secondRun.length > 0) {
            System.arraycopy(secondRun, 0, result, previous.length + firstRun.length, secondRun.length);
        }
        if (rest.length > 0) {
            System.arraycopy(rest, 0, result, previous.length + firstRun.length + secondRun.length, rest.length);
        }
        return result;
    }

    public String getIcon() {
        return getIcon(this.config.modeIndex);
    }

    /**
     * Rebuilds the current mode's coefficients from the formula defaults and the config's
     * calibration list, then renews the snapshot; values written by setCalibData() that are not in
     * that list are replaced.
     */
    public void reloadCalibration() {
        try {
            computeCalib(this.config.modeIndex);
            SensorConfig.Mode currentMode = this.config.modeArray.get(this.config.modeIndex);
            loadCalibration(currentMode.calibrationData, currentMode.calibData);
            currentMode.preResetToValueCalibData = Arrays.copyOf(currentMode.calibData, this.config.modeArray.get(this.config.modeIndex).calibData.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the mode's calibrated flag, which updateSamples() uses to run zero on start only once.
     */
    public boolean isPending() {
        return this.config.modeArray.get(this.config.modeIndex).calibrated;
    }

    /**
     * Returns the channel to its state before any data, under the lock; new arrays are allocated
     * rather than cleared in place.
     */
    public void reset() {
        this.lock.lock();
        this.lastDisplayValue = Double.NaN;
        // COUNTER starts its running total at 0; other formulas start at NaN, so the first value
        // passes the deltaMax check.
        if (getFormula() == SensorConfig.Formula.COUNTER) {
            this.lastValue = 0.0d;
        } else {
            this.lastValue = Double.NaN;
        }
        this.lastText = "";
        fillArray(this.filteredBuffer = new double[40000], Double.NaN, 0, 40000);
        fillArray(this.rawBuffer = new double[8000], Double.NaN, 0, 8000);
        this.writePos = 0;
        this.sampleCount = 0;
        this.writeIndex = 0;
        this.lastSample = -1;
        this.lastLightIdx = 0;
        this.resetIndex = -1;
        // -1 marks the next updateSamples() call as the first.
        this.lastTimeValue = -1.0d;
        this.tableIndex = 0;
        this.lowCode = -1;
        this.runningBuffer = null;
        this.runningSum = 0.0d;
        this.ringIndex = 0;
        this.filterInput = null;
        this.filterOutput = null;
        // Calibration is put back before the zero offset is dropped, and the calibrated flag is
        // cleared so zero on start runs again.
        clearResetToValue();
        setPending(false);
        this.lastCounter = -1;
        this.minSeen = Float.MAX_VALUE;
        this.maxSeen = -3.4028235E38f;
        this.clearIndexes.clear();
        this.lastIntegralTime = 0.0d;
        this.integralValue = Double.NaN;
        this.lock.unlock();
    }

    public boolean isFixedY() {
        return this.config.modeArray.get(this.config.modeIndex).isFixedY;
    }

    // Running sum over the last getSlideCount() values
    public final void pushRaw(double value) {
        double[] buffer = this.runningBuffer;
        // The first value fills the whole window, so the mean starts at that value: a count of 4
        // and value 2 give a sum of 8.
        if (buffer == null) {
            this.runningBuffer = new double[getSlideCount()];
            for (int i = 0; i < this.runningBuffer.length; i++) {
                this.runningBuffer[i] = value;
            }
            this.runningSum = getSlideCount() * value;
            return;
        }
        // Afterwards the oldest value is swapped for the new one: 8 - 2 + 6 = 12.
        this.runningSum = this.runningSum - buffer[this.ringIndex] + value;
        buffer[this.ringIndex] = value;
        this.ringIndex++;
        if (this.ringIndex > getSlideCount() - 1) {
            this.ringIndex = 0;
        }
    }

    public Boolean getResetToValue() {
        return this.config.modeArray.get(this.config.modeIndex).isResetToValue;
    }

    /**
     * Non-finite values show as an empty string.
     */
    public final String formatValue(double value) {
        if (!NumberUtil.isFinite(value)) {
            return "";
        }
        return NumberUtil.format(NumberUtil.roundDecimals(value, getResultLen(), isSignificantRound()));
    }

    /**
     * true when the graph shows one reduced value per interval step instead of every slot; see
     * updateSamples().
     */
    public final boolean isSensorGraphValue() {
        return this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).isSensorGraphValue;
    }

    /**
     * Entry point for single values outside the packet path, such as calculated channels;
     * diffPrevious copies of the decoded value go in first to cover skipped samples.
     */
    public void updateValue(double sampleVal, int diffPrevious) {
        this.lock.lock();
        try {
            double decoded = decodeRaw(sampleVal);
            // VN35 maps the decoded value through a fixed cosine-based curve and drops jumps above
            // 10 against the last filtered value.
            if (this.deviceCode.equals("VN35")) {
                decoded = (1.0d - (Math.cos(decoded * 2.0d * 3.14d / 46.0d) + 1.0d) / 2.0d) * 2.3d * 19.625d + 2.258d;
                if (this.writePos > 0 && Math.abs(decoded - this.filteredBuffer[this.writePos - 1]) > 10.0d) {
                    decoded = this.filteredBuffer[this.writePos - 1];
                }
            }
            if (diffPrevious > 0) {
                pushBatch(diffPrevious, decoded, "curvalue");
            }
            // Slave channels restart at filtered slot 0 for every value, so readers find it there;
            // during a hold they repeat lastValue.
            if (this.config.isSlave) {
                if (this.lastUpdate != Long.MAX_VALUE) {
                    if (new Date().getTime() - this.lastUpdate < this.holdMillis) {
                        decoded = this.lastValue;
                    } else {
                        this.lastUpdate = Long.MAX_VALUE;
                    }
                }
                this.writePos = 0;
                acceptSamples(new double[]{decoded});
            } else {
                acceptSamples(new double[]{decoded});
            }
        } catch (Exception ex) {
            Logger.logDebugThrowable(ex);
        }
        this.lock.unlock();
    }

    /**
     * Silently does nothing for a mode index past the list or a mode without calibData.
     */
    public void setCalibValue(int coef, int modeIndex, double value) {
        if (modeIndex < this.config.modeArray.size() && this.config.modeArray.get(modeIndex).calibData != null) {
            this.config.modeArray.get(modeIndex).calibData[EnumOrdinal.of(coef)] = value;
        }
    }

    public void setCoefB(double value) {
        setCalibValue(1, this.config.modeIndex, value);
    }

    public float getMaxY() {
        return (float) this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).maxY;
    }

    public void setCoefC(double value) {
        setCalibValue(2, this.config.modeIndex, value);
    }

    // Computes the value of a virtual channel from the channels it depends on
    public void updateCalculated() {
        try {
            if (!this.calculated) {
                return;
            }
            double value = 0.0d;
            boolean isCd0a = this.deviceCode.equals("CD0A");
            int missing = 0;
            // CD0A copies derivedValue from its first extra sensor; 0 stays when there is none.
            if (isCd0a) {
                Channel source = getExtraSensor(0);
                if (source != null) {
                    value = source.derivedValue;
                }
            } else if (this.deviceCode.equals("CD04")) {
                // CD04 combines the newest filtered values of three extra sensors, reading slot 0
                // of an empty ring; all three must be finite.
                Channel first = getExtraSensor(0);
                Channel second = getExtraSensor(1);
                Channel third = getExtraSensor(2);
                int pos1 = first.writePos - 1;
                int idx1 = pos1 < 0 ? 0 : pos1;
                int pos2 = second.writePos - 1;
                int idx2 = pos2 < 0 ? 0 : pos2;
                int pos3 = third.writePos - 1;
                int idx3 = pos3 < 0 ? 0 : pos3;
                double humidity = first.filteredBuffer[idx1];
                double temperature = second.filteredBuffer[idx2];
                double pressure = third.filteredBuffer[idx3];
                if (NumberUtil.isFinite(humidity) && NumberUtil.isFinite(temperature) && NumberUtil.isFinite(pressure)) {
                    // The pressure is taken out of this channel's SI scaling and multiplied by
                    // 1.33322 before the fixed formula with the exponential temperature term.
                    double pressureValue = (pressure - getSiAdd()) / getSiMult() * 1.33322d;
                    value = (3.15e-06 * pressureValue + 1.0016d - 0.074d / pressureValue) * (Math.exp(17.62d * temperature / (temperature + 243.12d)) * 6.112d) * humidity
                            / 100.0d * 100.0d / ((temperature + 273.16d) * 461.5d);
                } else {
                    value = Double.NaN;
                }
            } else if (!this.deviceCode.equals("CD05") && !this.deviceCode.equals("CD09")) {
                if (!this.deviceCode.equals("CD06") && !this.deviceCode.equals("CD08")) {
                    // CD07 uses temperature and humidity from its first two extra sensors.
                    if (this.deviceCode.equals("CD07")) {
                        Channel first = getExtraSensor(0);
                        Channel second = getExtraSensor(1);
                        int pos1 = first.writePos - 1;
                        int idx1 = pos1 < 0 ? 0 : pos1;
                        int pos2 = second.writePos - 1;
                        int idx2 = pos2 < 0 ? 0 : pos2;
                        double temperature = first.filteredBuffer[idx1];
                        double humidity = second.filteredBuffer[idx2];
                        if (NumberUtil.isFinite(temperature) && NumberUtil.isFinite(humidity)) {
                            // Computed in Fahrenheit and converted back: 20 °C is 68 °F. Where the
                            // simpler average form gives below 80 °F, it stands for the regression.
                            double fahrenheit = temperature * 9.0d / 5.0d + 32.0d;
                            double heatIndex = 0.00085282d * fahrenheit * humidity * humidity + (0.00122874d * fahrenheit * fahrenheit * humidity + (10.14333127d * humidity
                                    + (2.04901523d * fahrenheit + -42.379d) - 0.22475541d * fahrenheit * humidity - 0.00683783d * fahrenheit * fahrenheit
                                    - 0.05481717d * humidity * humidity)) - 1.99e-06 * fahrenheit * fahrenheit * humidity * humidity;
                            // Low humidity between 80 and 112 °F lowers the regression result;
                            // humidity above 85 between 80 and 87 °F raises it.
                            if (humidity < 13.0d && fahrenheit > 80.0d && fahrenheit < 112.0d) {
                                heatIndex -= (13.0d - humidity) / 4.0d * Math.sqrt((17.0d - Math.abs(fahrenheit - 95.0d)) / 17.0d);
                            }
                            if (humidity > 85.0d && fahrenheit > 80.0d && fahrenheit < 87.0d) {
                                heatIndex = (87.0d - fahrenheit) * ((humidity - 85.0d) / 10.0d) / 5.0d + heatIndex;
                            }
                            double simple = (humidity * 0.094d + ((fahrenheit - 68.0d) * 1.2d + (fahrenheit + 61.0d))) * 0.5d;
                            // 30 °C and 50 % give 86 °F and a simple form of 86.65, so the
                            // regression is used; the choice is converted back to °C.
                            value = ((simple < 80.0d ? simple : heatIndex) - 32.0d) * 5.0d / 9.0d;
                        } else {
                            value = Double.NaN;
                        }
                    }
                } else {
                    // CD06 and CD08 need the second extra sensor in mode 0, a temperature of at
                    // most 10 and a speed of at least 1.3; otherwise a message key is set and the
                    // value is NaN.
                    Channel first = getExtraSensor(0);
                    Channel second = getExtraSensor(1);
                    int pos1 = first.writePos - 1;
                    int idx1 = pos1 < 0 ? 0 : pos1;
                    int pos2 = second.writePos - 1;
                    int idx2 = pos2 < 0 ? 0 : pos2;
                    double temperature = first.filteredBuffer[idx1];
                    double speed = second.filteredBuffer[idx2];
                    if (NumberUtil.isFinite(temperature) && NumberUtil.isFinite(speed)) {
                        String text;
                        if (second.config.modeIndex != 0) {
                            text = "MESSAGE_SWITCH_TO_M_S_DIAPASON";
                            this.message = text;
                            value = Double.NaN;
                        } else if (temperature > 10.0d) {
                            text = "MESSAGE_VALUES_ARE_AVAILABLE_AT_10_CELSIUS";
                            this.message = text;
                            value = Double.NaN;
                        } else if (!(speed < 1.3d)) {
                            this.message = "";
                            // The speed is multiplied by 3.6, and by 1.5 more for CD08, before the
                            // power of 0.16.
                            double kmh = speed * 3.6d;
                            double pow;
                            if (this.deviceCode.equals("CD08")) {
                                pow = Math.pow(kmh * 1.5d, 0.16d);
                            } else {
                                pow = Math.pow(kmh, 0.16d);
                            }
                            value = temperature * 0.3965d * pow + (0.6215d * temperature + 13.12d - 11.37d * pow);
                        } else {
                            text = "MESSAGE_VALUES_ARE_AVAILABLE_AT_1_3_M_S";
                            this.message = text;
                            value = Double.NaN;
                        }
                    } else {
                        value = Double.NaN;
                    }
                }
            } else {
                // CD05 and CD09 combine temperature with the log of the relative humidity as a
                // fraction; at 100 % the result equals the temperature, 20 for 20.
                Channel first = getExtraSensor(0);
                Channel second = getExtraSensor(1);
                int pos1 = first.writePos - 1;
                int idx1 = pos1 < 0 ? 0 : pos1;
                int pos2 = second.writePos - 1;
                int idx2 = pos2 < 0 ? 0 : pos2;
                double humidity = first.filteredBuffer[idx1];
                double temperature = second.filteredBuffer[idx2];
                if (NumberUtil.isFinite(humidity) && NumberUtil.isFinite(temperature)) {
                    double gamma = temperature * 17.27d / (temperature + 237.7d);
                    double relative = humidity / 100.0d;
                    value = (Math.log(relative) + gamma) * 237.7d / (17.27d - (gamma + Math.log(relative)));
                } else {
                    value = Double.NaN;
                }
            }
            // Codes not handled above keep the value 0. The channel is padded up to one below its
            // first extra sensor's sample count so the new value lines up: 105 against 100 gives 4
            // copies before it.
            Channel source = getExtraSensor(0);
            updateValue(value, source != null ? source.sampleCount - this.sampleCount - 1 : missing);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    /**
     * Sets the flag read by isPending().
     */
    public void setPending(boolean pending) {
        this.config.modeArray.get(this.config.modeIndex).calibrated = pending;
    }

    /**
     * 0 means no message. Translated messages are used when their list is non-empty, else the
     * config's; the first entry with the code wins and an unknown code gives an empty string.
     * decodePayload() passes a signed byte, so bytes above 127 arrive as negative codes.
     */
    public String getMessageText(int msgCode) {
        if (msgCode == 0) {
            return "";
        }
        List<SensorConfig.Message> m = new ArrayList<>();
        if (this.resourceMap != null) {
            TranslatedSensor resource = this.resourceMap.get(DefaultLanguage.defaultLanguage);
            if (resource != null && resource.messageArray.size() > 0) {
                m = new ArrayList<>(resource.messageArray);
            }
        }
        if (m.size() == 0) {
            m = new ArrayList<>(this.config.messageArray);
        }
        for (SensorConfig.Message msg : m) {
            if (msg.code == msgCode) {
                return msg.value;
            }
        }
        return "";
    }

    public void setResetToValue(Boolean isResetToValue) {
        this.config.modeArray.get(this.config.modeIndex).isResetToValue = isResetToValue;
    }

    public float getMinY() {
        return (float) this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).minY;
    }

    /**
     * Hiding also clears the link flag; showing leaves it as it is.
     */
    public void setVisible(boolean z) {
        if (this.config.isVisible != z) {
            this.config.isVisible = z;
            if (!z) {
                this.config.isLinkDevice = false;
            }
        }
    }

    // Adjusts calibration so that the current reading shows the given value
    public void applyZeroOffset(double target) {
        try {
            // The current reading is the newest filtered slot, or lastValue when writePos is 0.
            double current = this.lastValue;
            if (this.writePos > 0) {
                current = this.filteredBuffer[this.writePos - 1];
            }
            // Nothing changes when the reading is not finite, and the reset flag stays as it was.
            if (!NumberUtil.isFinite(current)) {
                return;
            }
            // LightHID shifts C by the difference: reading 95, target 100 and C 0 give C 5.
            if (getCalibrateCode().equals("LightHID")) {
                setCoefC(target - current + getCoefC());
            } else if (getCalibrateCode().equals("OxygenHID")) {
                // These calibration codes set coefficients from lastRawValue with fixed formulas;
                // the target does not enter.
                setCoefB(-0.00018893995775526117d / (this.lastRawValue * 0.0008058608058608059d - 3.3d));
                setCoefC(0.7737091270077945d / (this.lastRawValue * 0.0008058608058608059d - 3.3d));
            } else if (getCalibrateCode().equals("CarbonDioxideHID")) {
                setCoefC(this.lastRawValue * -0.0019444258349143578d + 2.5436807309344185d);
            } else if (getCalibrateCode().equals("CarbonDioxide-D1HID")) {
                setCoefC(getCoefB() * -1.0d * this.lastRawValue);
            } else if (getCalibrateCode().equals("ColoriMeterType1HID")) {
                // ColoriMeterType1HID first turns the target into 10 to the power (2 - target):
                // target 1 gives 10, and B becomes 10 over the raw value.
                target = Math.pow(10.0d, 2.0d - target);
                setCoefB(target / this.lastRawValue);
            } else if (this.deviceType.equals("carbondioxidek42hid")) {
                // C is chosen so that B times the raw value plus C equals the target.
                setCoefC(target - getCoefB() * this.lastRawValue);
            } else if (getFormula() == SensorConfig.Formula.COUNTER) {
                // COUNTER moves the running total and the offset by the same amount: total 37 and
                // target 0 add -37 to both, so the total shows 0.
                double oldAdd = getZeroSettingAdd();
                setZeroSettingAdd(target - this.lastValue + getZeroSettingAdd());
                this.lastValue = getZeroSettingAdd() - oldAdd + this.lastValue;
            } else if (getFormula() == SensorConfig.Formula.FRACTION) {
                // FRACTION: the gap in physical units between the current raw reading and the
                // target adjusts B through D, and C is recomputed from the old and new B with D
                // and E.
                double shift = toPhysical(decodeRaw(this.lastRawValue)) - toPhysical(target);
                double coefB = getCoefB() - shift * getCoefD();
                double coefC = getCoefE() * coefB / getCoefD() + getCoefC() - getCoefB() * getCoefE() / getCoefD();
                setCoefB(coefB);
                setCoefC(coefC);
            } else if (getFormula() == SensorConfig.Formula.LINE) {
                // LINE: C is solved so the raw value behind the current reading maps to the
                // target, taken through the conversion table when there is one; rotarymotionhid
                // then keeps C below 360 in magnitude.
                double physical = getConversionTable() != null && getConversionTable().size() > 0 ? toPhysical(target) : target;
                double raw = inverseValue(current);
                setCoefC(physical - getCoefB() * raw);
                if (this.deviceType.equals("rotarymotionhid")) {
                    setCoefC(getCoefC() % 360.0d);
                }
            } else if (getFormula() != SensorConfig.Formula.PERCENT) {
                // Other formulas except PERCENT shift the offset: reading 20.3 and target 20 add
                // -0.3.
                setZeroSettingAdd(target - current + getZeroSettingAdd());
            } else {
                // PERCENT scales B so the raw reading maps to the target.
                if (getConversionTable() != null && getConversionTable().size() > 0) {
                    target = toPhysical(target);
                }
                setCoefB(target / this.lastRawValue);
            }
            // Marks the change so clearResetToValue() can undo it.
            setResetToValue(Boolean.TRUE);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    public void setMaxY(float f2) {
        this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).maxY = f2;
    }

    /**
     * Returns false only for the current index; any other index returns true, even when a later
     * step throws after the index was changed.
     */
    public boolean switchMode(int modeIndex) {
        try {
            if (modeIndex == this.config.modeIndex) {
                return false;
            }
            double d2 = getSamplingFrequency();
            // 0735 carries the SI selection over when the new mode has that many elements.
            if (this.deviceCode.equals("0735")) {
                if (this.config.modeArray.get(this.config.modeIndex).siCurrent < this.config.modeArray.get(modeIndex).siElements.size()) {
                    this.config.modeArray.get(modeIndex).siCurrent = this.config.modeArray.get(this.config.modeIndex).siCurrent;
                }
            }
            this.config.modeIndex = modeIndex;
            // The new mode's period sets its divider, as a sampling-rate change does.
            setSamplingFrequency(getSamplingFrequency());
            // The processor and the integration restart for the new mode.
            this.curveMapper = DividerFactory.create(getAlgorithm());
            if (isIntegralValue()) {
                this.lastIntegralTime = 0.0d;
                this.integralValue = Double.NaN;
            }
            double samplingFrequency = getSamplingFrequency();
            // A changed slot period, or rangeGraphClearing, clears all stored data since slot
            // positions are tied to the slot period; the table restarts at "0".
            if (this.config.rangeGraphClearing || Math.abs(samplingFrequency - d2) > 1.0E-4d) {
                clearRange(0, this.sampleCount);
                this.lastTableText = "0";
                this.tableIndex = 0;
                this.clearIndexes.clear();
            }
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
        return true;
    }

    public void setMinY(float f2) {
        this.config.modeArray.get(this.config.modeIndex).siElements.get(getSiCurrent()).minY = f2;
    }

    /**
     * Translated name when present and non-empty, else the config's, else an empty string for an
     * index past the list.
     */
    public String getModeName(int i2) {
        String resourceString = "";
        if (!(this.resourceMap == null || this.resourceMap.get(DefaultLanguage.defaultLanguage) == null || this.resourceMap.get(DefaultLanguage.defaultLanguage).modeArray.size() <= i2)) {
            resourceString = this.resourceMap.get(DefaultLanguage.defaultLanguage).modeArray.get(i2).name;
        }
        if (!resourceString.isEmpty()) {
            return resourceString;
        }
        if (i2 < this.config.modeArray.size()) {
            return this.config.modeArray.get(i2).name;
        }
        return "";
    }

    /**
     * On BLE, device codes 0A05 and 0A34 below 0.1 divide the raw period to match the requested
     * one: baseRate 0.1 and 0.02 give a divider of 5 and a sample period of 0.02; all other cases
     * keep divider 1.
     */
    public void setSamplingFrequency(double frequency) {
        if (this.device.type == DeviceType.BLE) {
            this.config.modeArray.get(this.config.modeIndex).bleSamplingFrequency = frequency;
            this.bleDivider = this.config.modeArray.get(this.config.modeIndex).bleSamplingFrequency < 0.1d
                    && (this.deviceCode.equals("0A05") || this.deviceCode.equals("0A34"))
                    ? (int) NumberUtil.roundDecimals(this.baseRate / frequency, 0, false) : 1;
        } else {
            this.config.modeArray.get(this.config.modeIndex).samplingFrequency = frequency;
        }
    }

    public void setSiCurrent(int i2) {
        this.config.modeArray.get(this.config.modeIndex).siCurrent = i2;
    }

    public final void setZeroSettingAdd(double d2) {
        this.config.modeArray.get(this.config.modeIndex).zeroSettingAdd = d2;
    }

    /**
     * Continuing a measurement restarts filters and counters and moves the write positions to
     * where currentTime falls, so new data lands at its time: 12.5 s with 0.1 s slots and a 0.01 s
     * sample period gives writePos 125 and sampleCount 1250.
     */
    public void onMeasureMode(double currentTime, MeasureMode mode) {
        if (mode == MeasureMode.Continuation) {
            this.runningBuffer = null;
            this.runningSum = 0.0d;
            this.ringIndex = 0;
            this.lastCounter = -1;
            this.lastSample = -1;
            this.resetIndex = -1;
            this.writePos = (int) (currentTime / getSamplingFrequency() + 0.1d) % 40000;
            this.writeIndex = (this.sampleCount = (int) (currentTime / getSamplePeriod() + 0.1d)) % 8000;
        }
    }

    /**
     * Sets defaults only; buffers and config are created by initialize(). lastTimeValue starts at
     * 0 here, unlike -1 after reset(), so the first-call case of updateSamples() follows only a
     * reset.
     */
    public Channel(int i2, Device device2, String str, String str2, String device_type, double base_rate) {
        ArrayList<Integer> options = new ArrayList<>();
        this.sampleRateOptions = options;
        // Visible interval choices in the order initialize() expects, the last being the one
        // dropped for fast sampling.
        options.add(5);
        this.sampleRateOptions.add(10);
        this.sampleRateOptions.add(20);
        this.sampleRateOptions.add(50);
        this.minSeen = Float.MAX_VALUE;
        this.maxSeen = -3.4028235E38f;
        this.message = "";
        this.statusMessage = "";
        this.calculated = false;
        this.fillOnStart = true;
        this.uuid = UUID.randomUUID();
        this.lastCounter = -1;
        this.lastValue = Double.NaN;
        this.lastDisplayValue = Double.NaN;
        this.lastText = "";
        this.lastTableText = "";
        this.lastLightIdx = 0;
        this.lastSample = -1;
        this.resetIndex = -1;
        this.lastIntegralTime = 0.0d;
        this.integralValue = Double.NaN;
        this.measuredGroups = new ArrayList<>();
        this.enteredGroups = new ArrayList<>();
        this.calibrationParams = new double[8];
        this.busy = false;
        this.busySince = 0L;
        this.clearIndexes = new ArrayList<>();
        this.counterStartSample = -1;
        this.lastTimeValue = 0.0d;
        this.tableIndex = 0;
        this.enabled = true;
        this.runningSum = 0.0d;
        this.ringIndex = 0;
        this.lastRawValue = Double.NaN;
        this.lock = new ReentrantLock();
        this.writeIndex = 0;
        this.sampleCount = 0;
        this.writePos = 0;
        this.secondValueText = "";
        this.firstValueText = "";
        this.derivedValue = Double.NaN;
        this.minRaw = Double.MAX_VALUE;
        this.maxRaw = -Double.MAX_VALUE;
        this.normX = 0.0d;
        this.heading = 0.0d;
        this.scale = 5.0d;
        this.lastRaw = Double.NaN;
        this.maxDelta = Double.NaN;
        this.lowCode = -1;
        this.highCode = -1;
        this.rising = false;
        this.history = new ArrayList<>();
        this.properties = new HashMap<>();
        this.cursor = -1;
        this.slotCount = 6;
        this.slotStep = 1;
        this.sensorId = -1;
        this.historyDepth = 4;
        this.statusIndex = -1;
        this.speedMode2Divider = 1;
        this.idxSelection = -1;
        this.scanEndIdx = 0;
        this.lastUpdate = Long.MAX_VALUE;
        this.holdMillis = 300;
        this.index = i2;
        this.device = device2;
        this.sourceName = str;
        this.deviceCode = str2;
        this.deviceType = device_type;
        this.baseRate = base_rate;
    }

    // Fills lineData.values with count generated samples according to its method
    public final void fillLineData(HIDLineData lineData) {
        // A count of 0 or less leaves values null.
        lineData.values = null;
        int count = lineData.count;
        if (count <= 0) {
            return;
        }
        lineData.values = new double[count];
        boolean isLine = lineData.method.equals("line");
        double last = Double.NaN;
        int i = 0;
        // line: a straight line from the newest raw sample to data, which sits count + 1 samples
        // later, so only the points between are produced: newest 10, data 20 and count 4 give 12,
        // 14, 16 and 18; a non-finite data gives NaN throughout.
        if (isLine) {
            int samples = this.sampleCount;
            double startPos = samples - 1;
            double target = lineData.data;
            int prevIndex = this.writeIndex - 1;
            int index = prevIndex < 0 ? this.rawBuffer.length - 1 : prevIndex;
            double startValue = this.rawBuffer[index];
            double endPos = samples + lineData.count;
            for (; i < lineData.count; i++) {
                double value = !NumberUtil.isFinite(lineData.data) ? Double.NaN : (target - startValue) * (this.sampleCount + i - startPos) / (endPos - startPos) + startValue;
                lineData.values[i] = value;
            }
        } else {
            // previous: copies the count raw samples just before writeIndex, wrapping back over
            // the ring end once sampleCount covers them.
            if (lineData.method.equals("previous")) {
                for (; i < lineData.count; i++) {
                    int pos = this.writeIndex - lineData.count + i;
                    double[] raw = this.rawBuffer;
                    int index = pos % raw.length;
                    if (index < 0) {
                        int samples = this.sampleCount;
                        if (samples >= lineData.count) {
                            index += raw.length;
                        } else {
                            index = index % samples + samples - 1;
                        }
                    }
                    lineData.values[i] = raw[index];
                }
                return;
            }
            // curvalue repeats data; lastvalue repeats the newest raw sample, or NaN while
            // writePos is 0; an unknown method leaves zeros.
            if (lineData.method.equals("curvalue")) {
                for (; i < lineData.count; i++) {
                    lineData.values[i] = lineData.data;
                }
            } else if (lineData.method.equals("lastvalue")) {
                if (this.writePos > 0) {
                    int prevIndex = this.writeIndex - 1;
                    if (prevIndex < 0) {
                        last = this.rawBuffer[this.rawBuffer.length - 1];
                    } else {
                        last = this.rawBuffer[prevIndex];
                    }
                }
                for (; i < lineData.count; i++) {
                    lineData.values[i] = last;
                }
            }
        }
    }

    /**
     * An unparsable color falls back to opaque white.
     */
    public Integer getPointColor() {
        try {
            return Color.parseColor(this.config.pointColor);
        } catch (Exception e) {
            return Color.parseColor("#FFFFFFFF");
        }
    }

    public void prepareMeasureMode(MeasureMode mode) {
    }

    /**
     * Clears the data between two raw sample counts and moves both write positions to the later
     * one. Raw counts become filtered slots through the ratio of slot to sample period: with ratio
     * 10, counts 0 and 1000 give slots 0 and 100. A span of a whole ring clears all of it, and a
     * wrapped span is cleared in two parts.
     */
    public final void clearRange(int oldFirst, int newFirst) {
        if (oldFirst == newFirst) {
            return;
        }
        try {
            this.lock.lock();
            int oldIndex = (int) (oldFirst / (getSamplingFrequency() / getSamplePeriod()) + 0.1d);
            int newIndex = (int) (newFirst / (getSamplingFrequency() / getSamplePeriod()) + 0.1d);
            int newStart;
            int newEnd;
            if (newIndex - oldIndex >= 40000) {
                newStart = 0;
                newEnd = 40000;
            } else {
                newStart = oldIndex % 40000;
                newEnd = newIndex % 40000;
            }
            if (newStart > newEnd) {
                for (int i6 = newStart; i6 < this.filteredBuffer.length; i6++) {
                    this.filteredBuffer[i6] = Double.NaN;
                }
                for (int i7 = 0; i7 < newEnd; i7++) {
                    this.filteredBuffer[i7] = Double.NaN;
                }
            } else {
                for (int i8 = newStart; i8 < newEnd; i8++) {
                    this.filteredBuffer[i8] = Double.NaN;
                }
            }
            this.writePos = newEnd % 40000;
            int rawStart;
            int rawEnd;
            if (newFirst - oldFirst >= 8000) {
                rawStart = 0;
                rawEnd = 8000;
            } else {
                rawStart = oldFirst % 8000;
                rawEnd = newFirst % 8000;
            }
            if (rawStart > rawEnd) {
                for (int i9 = rawStart; i9 < this.rawBuffer.length; i9++) {
                    this.rawBuffer[i9] = Double.NaN;
                }
                for (int i10 = 0; i10 < rawEnd; i10++) {
                    this.rawBuffer[i10] = Double.NaN;
                }
            } else {
                for (int i11 = rawStart; i11 < rawEnd; i11++) {
                    this.rawBuffer[i11] = Double.NaN;
                }
            }
            this.writeIndex = newFirst % 8000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.lock.unlock();
    }

    /**
     * Letters A to H go to positions 0 to 7; other names are ignored, and letters not listed keep
     * their current value.
     */
    public void loadCalibration(List<SensorConfig.CalibrationParam> list, double[] calibData) {
        int i2 = 0;
        try {
            while (i2 < list.size()) {
                SensorConfig.CalibrationParam calibrationParam = list.get(i2);
                switch (calibrationParam.name) {
                    case "A":
                        calibData[0] = calibrationParam.value;
                        break;
                    case "B":
                        calibData[1] = calibrationParam.value;
                        break;
                    case "C":
                        calibData[2] = calibrationParam.value;
                        break;
                    case "D":
                        calibData[3] = calibrationParam.value;
                        break;
                    case "E":
                        calibData[4] = calibrationParam.value;
                        break;
                    case "F":
                        calibData[5] = calibrationParam.value;
                        break;
                    case "G":
                        calibData[6] = calibrationParam.value;
                        break;
                    case "H":
                        calibData[7] = calibrationParam.value;
                        break;
                    default:
                        break;
                }
                i2++;
            }
        } catch (Exception e2) {
            Logger.logDebugThrowable(e2);
        }
    }

    public double getSiAddAt(int modeIndex) {
        return this.config.modeArray.get(modeIndex).siElements.get(this.config.modeArray.get(modeIndex).siCurrent).add;
    }

    public double getSiMultAt(int modeIndex) {
        return this.config.modeArray.get(modeIndex).siElements.get(this.config.modeArray.get(modeIndex).siCurrent).mult;
    }

    public String getValueText() {
        return formatValue(this.lastDisplayValue);
    }

    // Default calibration coefficient for the given letter and formula
    public final double getDefaultCoef(String name, SensorConfig.Formula formula) {
        try {
            // Groups by formula ordinal; a letter not listed for its group, or an unknown ordinal,
            // gives NaN, and an exception gives 0. Ordinal 5, for example, gives A 1, B 0 and C
            // 65535.
            switch (formula.ordinal()) {
                case 0:
                case 7:
                case 9:
                    switch (name) {
                        case "A":
                            return 1.0d;
                        case "B":
                            return 0.0d;
                        default:
                            break;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 10:
                    switch (name) {
                        case "A":
                            return 1.0d;
                        case "B":
                            return 0.0d;
                        case "C":
                            return 1.0d;
                        case "D":
                            return 0.0d;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (name) {
                        case "A":
                            return 1.0d;
                        case "B":
                        case "C":
                            return 0.0d;
                        case "D":
                            return 1.0d;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (name) {
                        case "A":
                            return 1.0d;
                        case "B":
                            return 0.0d;
                        case "C":
                            return 65535.0d;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (name) {
                        case "A":
                            return 1.0d;
                        case "B":
                            return 0.0d;
                        case "C":
                            return 65534.0d;
                        default:
                            break;
                    }
                    break;
                case 8:
                    if (name.equals("A")) {
                        return 1.0d;
                    }
                    break;
                default:
                    break;
            }
            return Double.NaN;
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
        return 0.0d;
    }

    /**
     * data must hold at least one value; the last one becomes lastValue and goes to onValue(), the
     * others only to the buffers.
     */
    public void acceptSamples(double[] data) {
        pushSamples(data);
        onValue(this.lastValue = data[data.length - 1]);
    }

    /**
     * Bounds outside the array fall back to the whole array: start 0, end the length.
     */
    public void fillArray(double[] dArr, double d2, int i2, int i3) {
        if (i3 < 0 || i3 > dArr.length) {
            i3 = dArr.length;
        }
        if (i2 < 0 || i2 > dArr.length) {
            i2 = 0;
        }
        for (int i4 = i2; i4 < i3; i4++) {
            dArr[i4] = d2;
        }
    }

    /**
     * Fills all eight positions with defaults for the first SI element's formula, whatever element
     * is current, creating the array when needed.
     */
    public final void computeCalib(int modeIndex) {
        try {
            if (this.config.modeArray.get(modeIndex).calibData == null) {
                this.config.modeArray.get(modeIndex).calibData = new double[8];
            }
            for (int k = 0; k < 8; k++) {
                String name = "";
                switch (k) {
                    case 0:
                        name = "A";
                        break;
                    case 1:
                        name = "B";
                        break;
                    case 2:
                        name = "C";
                        break;
                    case 3:
                        name = "D";
                        break;
                    case 4:
                        name = "E";
                        break;
                    case 5:
                        name = "F";
                        break;
                    case 6:
                        name = "G";
                        break;
                    case 7:
                        name = "H";
                        break;
                    default:
                        break;
                }
                this.config.modeArray.get(modeIndex).calibData[k] = getDefaultCoef(name, this.config.modeArray.get(modeIndex).siElements.get(0).formula);
            }
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    // Computes calibration coefficients from the measured (raw) and entered (reference) values
    public final boolean computeStats(double[] arr) {
        boolean ok = true;
        try {
            arr[0] = getCoefB();
            arr[1] = getCoefC();
            arr[2] = getCoefD();
            arr[3] = getCoefE();
            arr[4] = getCoefF();
            arr[5] = getCoefG();
            arr[6] = getCoefH();
            arr[7] = getCoefI();
            boolean isBreathRate = this.deviceType.equals("breathrate");
            double dataB = 0.0d;
            // breathrate: E becomes the mean reference value.
            if (isBreathRate) {
                for (int groupIdx = 0; groupIdx < this.enteredGroups.size(); groupIdx++) {
                    List<Double> groupB = this.enteredGroups.get(groupIdx);
                    for (int i2 = 0; i2 < groupB.size(); i2++) {
                        dataB += groupB.get(i2);
                    }
                }
                double calibrationCalib = dataB / (this.enteredGroups.size() * getCalibratePointCount());
                arr[0] = getCoefB();
                arr[1] = getCoefC();
                arr[2] = getCoefD();
                arr[3] = calibrationCalib;
                arr[4] = getCoefF();
            } else if (getCalibrateCode().equals("LightHID")) {
                for (int groupIdx = 0; groupIdx < this.enteredGroups.size(); groupIdx++) {
                    List<Double> groupB = this.enteredGroups.get(groupIdx);
                    for (int dataIdx = 0; dataIdx < groupB.size(); dataIdx++) {
                        dataB += groupB.get(dataIdx);
                    }
                }
                arr[1] = dataB / (this.enteredGroups.size() * getCalibratePointCount()) - this.lastDisplayValue + getCoefC();
            } else if (getCalibrateCode().equals("OxygenHID")) {
                double dataA = 0.0d;
                for (int groupIdx = 0; groupIdx < this.measuredGroups.size(); groupIdx++) {
                    List<Double> groupA = this.measuredGroups.get(groupIdx);
                    for (int dataIdx = 0; dataIdx < groupA.size(); dataIdx++) {
                        dataA += groupA.get(dataIdx);
                    }
                }
                double A = dataA / (this.measuredGroups.size() * getCalibratePointCount());
                for (int groupIdx = 0; groupIdx < this.enteredGroups.size(); groupIdx++) {
                    List<Double> groupB = this.enteredGroups.get(groupIdx);
                    for (int i2 = 0; i2 < groupB.size(); i2++) {
                        dataB += groupB.get(i2);
                    }
                }
                double M1 = -1.0d / (dataB / (this.enteredGroups.size() * getCalibratePointCount()) / 100.0d - 1.0d);
                double numerator = Math.log(M1) * -1.0d * 0.0008058608058608059d;
                double denominator = A * 0.0008058608058608059d - 3.3d;
                double C1 = Math.log(M1) * -1.0d * -3.3d / denominator;
                arr[0] = numerator / denominator;
                arr[1] = C1;
                arr[2] = -100.0d;
                arr[3] = 100.0d;
            } else if (getCalibrateCode().equals("CarbonDioxideHID")) {
                double dataA = 0.0d;
                for (int groupIdx = 0; groupIdx < this.measuredGroups.size(); groupIdx++) {
                    List<Double> groupA = this.measuredGroups.get(groupIdx);
                    for (int dataIdx = 0; dataIdx < groupA.size(); dataIdx++) {
                        dataA += groupA.get(dataIdx);
                    }
                }
                double offset = dataA / (this.measuredGroups.size() * getCalibratePointCount()) * -0.0019444258349143578d + 2.5436807309344185d;
                arr[0] = 0.001944426d;
                arr[1] = offset;
                arr[2] = 1.0d;
                arr[3] = 1.0d;
            } else if (getCalibrateCode().equals("CarbonDioxide-D1HID")) {
                double dataA = 0.0d;
                for (int groupIdx = 0; groupIdx < this.measuredGroups.size(); groupIdx++) {
                    List<Double> groupA = this.measuredGroups.get(groupIdx);
                    for (int dataIdx = 0; dataIdx < groupA.size(); dataIdx++) {
                        dataA += groupA.get(dataIdx);
                    }
                }
                double A = dataA / (this.measuredGroups.size() * getCalibratePointCount());
                for (int groupIdx = 0; groupIdx < this.enteredGroups.size(); groupIdx++) {
                    List<Double> groupB = this.enteredGroups.get(groupIdx);
                    for (int i2 = 0; i2 < groupB.size(); i2++) {
                        dataB += groupB.get(i2);
                    }
                }
                double B = dataB / (this.enteredGroups.size() * getCalibratePointCount());
                arr[0] = -0.00097702d;
                arr[1] = A * 0.00097702d;
                arr[2] = B;
                arr[3] = 0.0d;
            } else if (getCalibrateCode().equals("ColoriMeterType1HID")) {
                double dataA = 0.0d;
                for (int groupIdx = 0; groupIdx < this.measuredGroups.size(); groupIdx++) {
                    List<Double> groupA = this.measuredGroups.get(groupIdx);
                    for (int dataIdx = 0; dataIdx < groupA.size(); dataIdx++) {
                        dataA += groupA.get(dataIdx);
                    }
                }
                double A = dataA / (this.measuredGroups.size() * getCalibratePointCount());
                for (int groupIdx = 0; groupIdx < this.enteredGroups.size(); groupIdx++) {
                    List<Double> groupB = this.enteredGroups.get(groupIdx);
                    for (int i2 = 0; i2 < groupB.size(); i2++) {
                        dataB += groupB.get(i2);
                    }
                }
                arr[0] = dataB / (this.enteredGroups.size() * getCalibratePointCount()) / A;
                arr[1] = 0.0d;
                arr[2] = 0.0d;
                arr[3] = 0.0d;
            } else if (getFormula() == SensorConfig.Formula.COUNTER) {
                arr[0] = this.enteredGroups.get(0).get(0) / this.measuredGroups.get(0).get(0);
                arr[1] = 0.0d;
            } else if (getFormula() == SensorConfig.Formula.FRACTION) {
                // One group: the same shift applyZeroOffset() makes for FRACTION, using the mean
                // raw and mean reference values.
                if (this.measuredGroups.size() == 1) {
                    double dataA = 0.0d;
                    for (int groupIdx = 0; groupIdx < this.measuredGroups.size(); groupIdx++) {
                        List<Double> groupA = this.measuredGroups.get(groupIdx);
                        for (int dataIdx = 0; dataIdx < groupA.size(); dataIdx++) {
                            dataA += groupA.get(dataIdx);
                        }
                    }
                    double A = dataA / (this.measuredGroups.size() * getCalibratePointCount());
                    for (int groupIdx = 0; groupIdx < this.enteredGroups.size(); groupIdx++) {
                        List<Double> groupB = this.enteredGroups.get(groupIdx);
                        for (int i2 = 0; i2 < groupB.size(); i2++) {
                            dataB += groupB.get(i2);
                        }
                    }
                    double B = dataB / (this.enteredGroups.size() * getCalibratePointCount());
                    double RightB = toPhysical(decodeRaw(A)) - B;
                    double RightC = getCoefB() - RightB * getCoefD();
                    double coefC = getCoefC();
                    double RightA = getCoefE() * RightC / getCoefD() + coefC - getCoefB() * getCoefE() / getCoefD();
                    double RightD1 = getCoefD();
                    double RightD2 = getCoefE();
                    arr[0] = RightC;
                    arr[1] = RightA;
                    arr[2] = RightD1;
                    arr[3] = RightD2;
                } else {
                    // Several groups: least squares of the reference against k = 1 / (D times raw
                    // + E), keeping D and E.
                    double S = 0.0d;
                    double A = 0.0d;
                    double BS = 0.0d;
                    double SD2 = 0.0d;
                    for (int q = 0; q < this.measuredGroups.size(); q++) {
                        for (int w = 0; w < getCalibratePointCount(); w++) {
                            double k = 1.0d / (getCoefD() * this.measuredGroups.get(q).get(w) + getCoefE());
                            S += k;
                            A += this.enteredGroups.get(q).get(w);
                            BS = this.enteredGroups.get(q).get(w) * k + BS;
                            SD2 = k * k + SD2;
                        }
                    }
                    S = S / (this.measuredGroups.size() * getCalibratePointCount());
                    A = A / (this.enteredGroups.size() * getCalibratePointCount());
                    BS = BS / (this.enteredGroups.size() * getCalibratePointCount());
                    SD2 = SD2 / (this.enteredGroups.size() * getCalibratePointCount());
                    double det = SD2 - S * S;
                    double coefD = getCoefD();
                    double coefE = getCoefE();
                    double SD = (SD2 * A - S * BS) / det * coefD;
                    arr[0] = SD;
                    arr[1] = SD * coefE / coefD + (BS - S * A) / det;
                    arr[2] = coefD;
                    arr[3] = coefE;
                }
            } else if (getCalibrateCode().equals("TurbLog10")) {
                if (this.measuredGroups.size() == 1) {
                    double dataA = 0.0d;
                    for (int groupIdx = 0; groupIdx < this.measuredGroups.size(); groupIdx++) {
                        List<Double> groupA = this.measuredGroups.get(groupIdx);
                        for (int dataIdx = 0; dataIdx < groupA.size(); dataIdx++) {
                            dataA += groupA.get(dataIdx);
                        }
                    }
                    double A = dataA / (this.measuredGroups.size() * getCalibratePointCount());
                    for (int groupIdx = 0; groupIdx < this.enteredGroups.size(); groupIdx++) {
                        List<Double> groupB = this.enteredGroups.get(groupIdx);
                        for (int i2 = 0; i2 < groupB.size(); i2++) {
                            dataB += groupB.get(i2);
                        }
                    }
                    double factor = (dataB / (this.enteredGroups.size() * getCalibratePointCount()) - 0.0d) / Math.log10(A * 0.00028571428571428574d + 0.0d);
                    arr[0] = 0.00028571428571428574d;
                    arr[1] = 0.0d;
                    arr[2] = factor;
                    arr[3] = 0.0d;
                }
            } else {
                SensorConfig.Formula formula = getFormula();
                if (formula != SensorConfig.Formula.LOG10 && formula != SensorConfig.Formula.EXP && formula != SensorConfig.Formula.POWER10
                        && formula != SensorConfig.Formula.SOIL && formula != SensorConfig.Formula.LINE && formula != SensorConfig.Formula.PERCENT) {
                    // Other formulas return false with arr holding the current values.
                    return false;
                }
                // least squares fit of reference values against transformed raw values
                double A = 0.0d;
                double B = 0.0d;
                double AB = 0.0d;
                double SQA2 = 0.0d;
                for (int q = 0; q < this.measuredGroups.size(); q++) {
                    for (int w = 0; w < getCalibratePointCount(); w++) {
                        double x = this.measuredGroups.get(q).get(w);
                        // LINE, POWER10 and PERCENT fit the raw values directly; SOIL skips the
                        // linear step; the rest apply B and C and then the function for their
                        // ordinal.
                        if (formula != SensorConfig.Formula.LINE && formula != SensorConfig.Formula.POWER10 && formula != SensorConfig.Formula.PERCENT) {
                            if (formula != SensorConfig.Formula.SOIL) {
                                x = getCoefB() * x + getCoefC();
                            }
                            switch (formula.ordinal()) {
                                case 1:
                                    x = Math.log10(x);
                                    break;
                                case 2:
                                    x = Math.exp(x);
                                    break;
                                case 7:
                                    x = Math.sqrt(1.6769025E07 - x * x) / x;
                                    break;
                                default:
                                    break;
                            }
                        }
                        A += x;
                        B += this.enteredGroups.get(q).get(w);
                        AB = this.enteredGroups.get(q).get(w) * x + AB;
                        SQA2 = x * x + SQA2;
                    }
                }
                // Means of x, reference, product and square give det = mean of x squared minus the
                // squared mean; raw 100 and 200 against 10 and 20, one point per group, give slope
                // 0.1 and intercept 0. Identical raw values make det 0.
                A = A / (this.measuredGroups.size() * getCalibratePointCount());
                B = B / (this.enteredGroups.size() * getCalibratePointCount());
                AB = AB / (this.enteredGroups.size() * getCalibratePointCount());
                SQA2 = SQA2 / (this.enteredGroups.size() * getCalibratePointCount());
                double det = SQA2 - A * A;
                double slope = (AB - A * B) / det;
                double intercept = (SQA2 * B - AB * A) / det;
                double resultB;
                double resultC;
                // One group gives no slope, so B is kept and C moves the mean raw value onto the
                // mean reference.
                if (this.measuredGroups.size() == 1) {
                    resultB = getCoefB();
                    resultC = B - getCoefB() * A;
                } else {
                    resultC = intercept;
                    resultB = slope;
                }
                // PERCENT takes B as the ratio of the means and keeps the rest. LINE, POWER10 and
                // SOIL use the fit for B and C and keep D and E; the others keep B and C and store
                // the fit as D and E.
                if (formula == SensorConfig.Formula.PERCENT) {
                    resultB = B / A;
                    resultC = getCoefC();
                    slope = getCoefD();
                    intercept = getCoefE();
                } else if (formula != SensorConfig.Formula.LINE && formula != SensorConfig.Formula.POWER10 && formula != SensorConfig.Formula.SOIL) {
                    resultB = getCoefB();
                    resultC = getCoefC();
                } else {
                    slope = getCoefD();
                    intercept = getCoefE();
                }
                arr[0] = resultB;
                arr[1] = resultC;
                arr[2] = slope;
                arr[3] = intercept;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ok = false;
        }
        return ok;
    }

    // IIR filter with coefficients filterACoef / filterBCoef
    public double smoothValue(double sensorValue) {
        // Needs both coefficient lists, with at least as many B as A terms; loadConfig() already
        // drops lists of unequal length.
        if (getFilterA() != null && getFilterA().size() != 0 && getFilterB() != null && getFilterB().size() != 0 && getFilterB().size() >= getFilterA().size()) {
            int orderOfFilters = getFilterA().size();
            if (this.filterInput == null || this.filterOutput == null) {
                this.filterInput = new double[orderOfFilters];
                this.filterOutput = new double[orderOfFilters];
            }
            if (this.filterInput.length > 0) {
                // The histories shift by one, dropping the oldest entry.
                for (int k = orderOfFilters - 1; k > 0; k--) {
                    this.filterInput[k] = this.filterInput[k - 1];
                    this.filterOutput[k] = this.filterOutput[k - 1];
                }
            }
            this.filterInput[0] = sensorValue;
            // y = a0·x0 plus the sum of ai·xi - bi·yi for i from 1; b0 is not used. With a = 0.5,
            // 0.5 and b = 1, 0, a constant input of 10 gives 5 and then 10.
            this.filterOutput[0] = getFilterA().get(0) * sensorValue;
            for (int i = 1; i < orderOfFilters; i++) {
                double sum = this.filterOutput[0];
                this.filterOutput[0] = getFilterA().get(i) * this.filterInput[i] - getFilterB().get(i) * this.filterOutput[i] + sum;
            }
            return this.filterOutput[0];
        }
        return sensorValue;
    }

    /**
     * Turns a shown value back into a raw reading: first toPhysical(), then the inverse of formula
     * ordinal 0, 1 or 4; other ordinals stop after toPhysical(). For lighthid a result of exactly
     * 1000 becomes 65535.
     */
    public double inverseValue(double value) {
        // inverse transformation to get raw value
        double intermediate = toPhysical(value);
        switch (getFormula().ordinal()) {
            case 0:
                intermediate = (intermediate - getCoefC()) / getCoefB();
                break;
            case 1:
                intermediate = Math.pow(10.0d, (intermediate - getCoefE()) / getCoefD());
                intermediate = (intermediate - getCoefC()) / getCoefB();
                break;
            case 4:
                intermediate = (getCoefE() * intermediate - getCoefC()) / (getCoefB() - getCoefD() * intermediate);
                break;
            default:
                break;
        }
        return this.deviceType.equals("lighthid") && intermediate == 1000.0d ? 65535.0d : intermediate;
    }

    /**
     * NaN and infinite values are skipped; if none remain the result is NaN.
     */
    public final double average(double[] sensorValues) {
        double sum = 0.0d;
        int count = 0;
        for (double d : sensorValues) {
            if (NumberUtil.isFinite(d)) {
                count++;
                sum += d;
            }
        }
        return (count > 0) ? (sum / count) : Double.NaN;
    }

    /**
     * Values are stored rounded to the result digits as floats.
     */
    public final void trackRange(double value) {
        if (!NumberUtil.isFinite(value)) {
            return;
        }
        if (value < this.minSeen) {
            this.minSeen = (float) NumberUtil.roundDecimals(value, getResultLen(), false);
        }
        if (value > this.maxSeen) {
            this.maxSeen = (float) NumberUtil.roundDecimals(value, getResultLen(), false);
        }
    }

    /**
     * 20 times log10 of the RMS over 20·10^-6: an RMS of 0.2 gives 20 × log10(10000) = 80.
     */
    public final double decibelAverage(double[] sensorValues) {
        return Math.log10(rms(sensorValues) / (Math.pow(10.0d, -6.0d) * 20.0d)) * 20.0d;
    }

    /**
     * The mode icon wins unless it is empty; the result is lower-cased.
     */
    public String getIcon(int i2) {
        String icon1 = this.config.modeArray.get(i2).icon;
        String icon2 = !icon1.equals("") ? icon1 : this.config.icon;
        return icon2.toLowerCase();
    }

    /**
     * Undoes the SI scaling and the conversion table; POWER10 also undoes D, E and its power of
     * ten, giving NaN below zero. carbondioxided1hid stops after the SI step, and errors give NaN.
     */
    public double toPhysical(double rawVal) {
        try {
            // linear transformation from the raw value to physical units
            double linear = (rawVal - getSiAdd()) / getSiMult();
            if (this.deviceType.equals("carbondioxided1hid")) {
                return linear;
            }
            linear = interpolateCurve(linear);
            if (getFormula() == SensorConfig.Formula.POWER10) {
                linear = (linear - getCoefE()) / getCoefD();
                if (linear < 0.0d) {
                    return Double.NaN;
                }
                linear = Math.log10(linear);
            }
            return linear;
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            return Double.NaN;
        }
    }

    /**
     * Reads the config with Simple XML, converting enums through EnumTransform. Fails when nothing
     * is read, there are no modes or the first mode has no SI elements; config is assigned even
     * then.
     */
    public final boolean loadConfig(String source) {
        try {
            SensorConfig loaded = new Persister(new Matcher() {
                @Override
                public Transform match(Class type) {
                    if (type.isEnum()) {
                        return new EnumTransform(Channel.this, type);
                    }
                    return null;
                }
            }).read(SensorConfig.class, source, false);
            this.config = loaded;
            if (loaded == null) {
                return false;
            }
            List<SensorConfig.Mode> modeArray = loaded.modeArray;
            if (modeArray != null && modeArray.size() != 0 && this.config.modeArray.get(0).siElements != null
                    && this.config.modeArray.get(0).siElements.size() != 0) {
                // Empty sampling lists get default choices.
                if (this.config.samplingFrequencyElements.size() == 0) {
                    this.config.samplingFrequencyElements = new ArrayList<>(Arrays.asList(6.25e-05, 0.000125, 0.001, 0.002,
                            0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.25, 0.5, 1.0, 60.0, 600.0, 900.0, 1800.0, 3600.0));
                }
                if (this.config.bleSamplingFrequencyElements.size() == 0) {
                    this.config.bleSamplingFrequencyElements = new ArrayList<>(Arrays.asList(0.001, 0.002, 0.005, 0.01, 0.02,
                            0.05, 0.1, 0.2, 0.5, 1.0, 60.0, 600.0, 900.0, 1800.0, 3600.0));
                }
                for (int m = 0; m < this.config.modeArray.size(); m++) {
                    SensorConfig.Mode currentMode = this.config.modeArray.get(m);
                    // Filters with unequal coefficient counts are switched off.
                    if (currentMode.filterACoef != null && currentMode.filterBCoef != null
                            && currentMode.filterACoef.size() != currentMode.filterBCoef.size()) {
                        currentMode.filterACoef = null;
                        currentMode.filterBCoef = null;
                    }
                    // Only the first mode starts enabled.
                    if (m != 0) {
                        currentMode.isEnabled = false;
                    }
                    boolean found = false;
                    // A mode period not found in the list by exact comparison is set to 0.5.
                    for (Double frequency : this.config.samplingFrequencyElements) {
                        if (frequency == currentMode.samplingFrequency) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        currentMode.samplingFrequency = 0.5d;
                    }
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            return false;
        }
    }

    /**
     * NaN and infinite values are skipped; if none remain the result is NaN.
     */
    public final double rms(double[] sensorValues) {
        double sum = 0.0d;
        int count = 0;
        for (double d : sensorValues) {
            if (NumberUtil.isFinite(d)) {
                count++;
                sum = d * d + sum;
            }
        }
        return (count > 0) ? Math.sqrt(sum / count) : Double.NaN;
    }

    /**
     * true for 1 to 8 stages.
     */
    public boolean hasMultipleSteps() {
        return getCalibrateStageCount() > 0 && getCalibrateStageCount() < 9;
    }

    /**
     * FF10: the last value, or NaN above 1; other codes: the first value.
     */
    public final double pickFf10(double[] sensorValues) {
        if (this.deviceCode.equals("FF10")) {
            if (sensorValues[sensorValues.length - 1] > 1.0d) {
                return Double.NaN;
            }
            return sensorValues[sensorValues.length - 1];
        }
        return sensorValues[0];
    }

    // Inverse lookup in the conversion table: y back to x
    public final double interpolateCurve(double linearValue) {
        // Works like applyCurve() with the axes swapped: the segment is chosen by y and the result
        // read on x. A flat segment returns the x of its first point, and values past the ends
        // extend the end segments.
        List<SensorConfig.ConversionPoint> conversionTable = getConversionTable();
        if (conversionTable != null && conversionTable.size() >= 2) {
            SensorConfig.ConversionPoint p1;
            SensorConfig.ConversionPoint p0;
            if (conversionTable.get(1).y >= conversionTable.get(0).y) {
                p1 = conversionTable.get(1);
                p0 = conversionTable.get(0);
                int j = 1;
                while (j < conversionTable.size() - 1 && linearValue >= conversionTable.get(j).y) {
                    j++;
                    SensorConfig.ConversionPoint nextPoint = conversionTable.get(j);
                    p0 = p1;
                    p1 = nextPoint;
                }
            } else {
                // Descending y: the search begins from the points taken through Clock.fromEnd()
                // and walks toward the front.
                p1 = (SensorConfig.ConversionPoint) Clock.fromEnd(conversionTable, 2);
                p0 = (SensorConfig.ConversionPoint) Clock.fromEnd(conversionTable, 1);
                int j2 = conversionTable.size() - 2;
                while (j2 > 1 && linearValue >= conversionTable.get(j2).y) {
                    SensorConfig.ConversionPoint nextPoint = conversionTable.get(j2 - 1);
                    j2--;
                    p0 = p1;
                    p1 = nextPoint;
                }
            }
            double y = p1.y;
            double y0 = p0.y;
            if (y - y0 == 0.0d) {
                linearValue = p0.x;
            } else {
                linearValue = (p1.x - p0.x) * (linearValue - y0) / (y - y0) + p0.x;
            }
        }
        return linearValue;
    }

    public double roundValue(double val) {
        return NumberUtil.roundDecimals(val, getResultLen(), isSignificantRound());
    }

    /**
     * Setting busy records the time; clearing takes effect only after more than 500 clock units,
     * so a short flicker keeps it set.
     */
    public void setBusy(boolean busy) {
        if (this.busy != busy) {
            if (!busy) {
                if (Clock.now() - this.busySince > 500L) {
                    this.busy = false;
                }
            } else {
                this.busy = true;
                this.busySince = Clock.now();
            }
        }
    }

    /**
     * Shows lastValue, the stored value, not the display value.
     */
    public String getFormattedValue() {
        return formatValue(this.lastValue);
    }

    /**
     * len is the number of samples missed before this packet. The lock is released on both paths.
     */
    public void receive(byte[] data, int len) {
        try {
            this.lock.lock();
            acceptSamples(decodePayload(data, len));
            this.lock.unlock();
        } catch (Exception ex) {
            this.lock.unlock();
            Logger.logDebugThrowable(ex);
        }
    }

    public Integer getLineColor() {
        try {
            return Color.parseColor(this.config.lineColor);
        } catch (Exception e) {
            return Color.parseColor("#FFFFFFFF");
        }
    }

    // Applies the given calibration coefficients to a raw value
    public final double computeDerived(double value, double[] coefs) {
        // Previews a value with coefficients that are not stored, such as those from
        // computeStats(); unlike decodeRaw() it skips counters, the slide mean, deltaMax and the
        // SI limits, but smoothValue() still advances the shared filter history.
        try {
            if (!NumberUtil.isFinite(value)) {
                return Double.NaN;
            }
            // breathrate rescales the display value by the candidate E over the stored E.
            if (this.deviceType.equals("breathrate")) {
                if (!NumberUtil.isFinite(this.lastDisplayValue)) {
                    return Double.NaN;
                }
                double coef = coefs[3];
                double displayValue = this.lastDisplayValue;
                value = getCoefE();
                return displayValue / value * coef;
            }
            if (getFormula() == SensorConfig.Formula.FREQLINE) {
                return Double.NaN;
            }
            // COUNTER starts from the display value taken back to a raw reading.
            if (getFormula() == SensorConfig.Formula.COUNTER) {
                value = this.lastDisplayValue;
                value = (value - getSiAdd()) / getSiMult();
                value = (value - getCoefC()) / getCoefB();
            }
            value = smoothValue(value);
            double coefB = coefs[0];
            double coefC = coefs[1];
            double coefD = coefs[2];
            double coefE = coefs[3];
            double coefF = coefs[4];
            double coefG = coefs[5];
            double coefH = coefs[6];
            double coefI = coefs[7];
            // Same ordinals as decodeRaw(), using the given coefficients.
            switch (getFormula().ordinal()) {
                case 0:
                case 5:
                case 6:
                    value = coefB * value + coefC;
                    break;
                case 1:
                    value = Math.log10(coefB * value + coefC);
                    value = coefD * value + coefE;
                    break;
                case 2:
                    value = Math.exp(coefB * value + coefC);
                    value = coefD * value + coefE;
                    break;
                case 3:
                    value = Math.pow(10.0d, coefB * value + coefC);
                    value = coefD * value + coefE;
                    break;
                case 4:
                    value = (coefB * value + coefC) / (coefD * value + coefE);
                    break;
                case 7:
                    value = coefB * Math.sqrt(1.6769025E07 - value * value) / value + coefC;
                    break;
                case 8:
                    value = coefB * value;
                    break;
                case 9:
                    value = decodeLightHid(value, coefB, coefC);
                    break;
                case 10: {
                    double linear = coefB * value + coefC;
                    value = coefD * Math.sqrt(Math.abs(linear)) * Math.signum(linear) + coefE;
                    break;
                }
                default:
                    break;
            }
            value = applyCurve(value);
            value = getSiAdd() + getSiMult() * value;
            value += getZeroSettingAdd();
        } catch (Exception ex) {
            // On an exception the value reached so far is returned.
            ex.printStackTrace();
        }
        return value;
    }

    // 0: the device reports the channel by its sensor id, 1: by its status register, 2: not at all
    public int getAddressKind() {
        if (this.sensorId != -1) {
            return 0;
        }
        if (this.statusIndex != -1) {
            return 1;
        }
        return 2;
    }

    // Lookup in the conversion table: x to y
    public final double applyCurve(double x) {
        // Piecewise linear: ascending x walks forward to the segment around x, descending x starts
        // from the points given by Clock.fromEnd() and walks to the front. Past the ends the end
        // segments extend: points (0,0), (10,100), (20,150) give 125 for 15 and 175 for 25.
        List<SensorConfig.ConversionPoint> table = getConversionTable();
        if (table != null && table.size() >= 2) {
            SensorConfig.ConversionPoint p1;
            SensorConfig.ConversionPoint p0;
            if (table.get(1).x >= table.get(0).x) {
                p1 = table.get(1);
                p0 = table.get(0);
                int j = 1;
                while (j < table.size() - 1 && x >= table.get(j).x) {
                    j++;
                    SensorConfig.ConversionPoint p2 = table.get(j);
                    p0 = p1;
                    p1 = p2;
                }
            } else {
                p1 = (SensorConfig.ConversionPoint) Clock.fromEnd(table, 2);
                p0 = (SensorConfig.ConversionPoint) Clock.fromEnd(table, 1);
                int j2 = table.size() - 2;
                while (j2 > 1 && x >= table.get(j2).x) {
                    SensorConfig.ConversionPoint p2 = table.get(j2 - 1);
                    j2--;
                    p0 = p1;
                    p1 = p2;
                }
            }
            double x0 = p0.x;
            return (p1.y - p0.y) * (x - x0) / (p1.x - x0) + p0.y;
        }
        return x;
    }

    /**
     * Only a finite zero setting is applied; the last written filtered slot then restarts the
     * integral.
     */
    public void applyPendingZero() {
        if (NumberUtil.isFinite(getZeroSetting())) {
            applyZeroOffset(getZeroSetting());
            this.clearIndexes.add(this.writePos - 1);
        }
    }

    public int countEnabledModes() {
        int count = 0;
        for (int m = 0; m < this.config.modeArray.size(); m++) {
            if (this.config.modeArray.get(m).isEnabled) {
                count++;
            }
        }
        return count;
    }

    /**
     * Stops at the first disabled mode, so the list is the leading run of enabled modes;
     * loadConfig() enables only the first.
     */
    public List<String> getModeNames() {
        ArrayList<String> modeNames = new ArrayList<String>();
        for (int m = 0; m < this.config.modeArray.size(); m++) {
            if (this.config.modeArray.get(m).isEnabled) {
                modeNames.add(getModeName(m));
            } else {
                break;
            }
        }
        return modeNames;
    }

    /**
     * A new SI element restarts the integral when it integrates; true only if the selection
     * changed.
     */
    public boolean switchSi(int si) {
        if (si != getSiCurrent()) {
            setSiCurrent(si);
            if (isIntegralValue()) {
                this.lastIntegralTime = 0.0d;
                this.integralValue = Double.NaN;
            }
            return true;
        }
        return false;
    }

    /**
     * NaN entries in newCalibData leave the stored value unchanged. The first call copies
     * everything, NaN included, into physCalibData; calibData then takes the non-NaN values and
     * becomes the new snapshot for clearResetToValue().
     */
    public void setCalibData(int modeIndex, double[] newCalibData) {
        try {
            SensorConfig.Mode currentMode = this.config.modeArray.get(modeIndex);
            if (currentMode.physCalibData == null || currentMode.physCalibData.length == 0) {
                currentMode.physCalibData = new double[8];
                for (int i = 0; i < newCalibData.length; i++) {
                    currentMode.physCalibData[i] = Double.NaN;
                }
                System.arraycopy(newCalibData, 0, currentMode.physCalibData, 0, newCalibData.length);
            } else {
                for (int i2 = 0; i2 < newCalibData.length; i2++) {
                    if (!Double.isNaN(newCalibData[i2])) {
                        currentMode.physCalibData[i2] = newCalibData[i2];
                    }
                }
            }
            for (int i3 = 0; i3 < newCalibData.length; i3++) {
                if (!Double.isNaN(newCalibData[i3])) {
                    currentMode.calibData[i3] = newCalibData[i3];
                }
            }
            currentMode.preResetToValueCalibData = new double[8];
            System.arraycopy(currentMode.calibData, 0, currentMode.preResetToValueCalibData, 0, currentMode.calibData.length);
        } catch (Exception ex) {
            Logger.logDebugThrowable(ex);
        }
    }

    public boolean isFf10CommandMode() {
        return this.deviceCode.equals("FF10") && getCalibrateCommand() == 1;
    }

    public void noop() {
    }

    /**
     * Raw samples per filtered slot: 0.1 s slots at a 0.01 s sample period give 10.
     */
    public final int getWindowSize() {
        return (int) NumberUtil.roundDecimals(getSamplingFrequency() / getSamplePeriod(), 0, false);
    }

    /**
     * Copies of earlier samples are pushed only when more than count + window + 1 samples exist;
     * other methods always push.
     */
    public void pushBatch(int count, double value, String method) {
        this.lock.lock();
        if (!method.equals("previous") || this.sampleCount - getWindowSize() - 1 > count) {
            HIDLineData lineData = new HIDLineData(count, value, method, null);
            fillLineData(lineData);
            pushSamples(lineData.values);
        }
        this.lock.unlock();
    }

    /**
     * Raw sample period in seconds after the BLE divider.
     */
    public double getSamplePeriod() {
        return this.baseRate / this.bleDivider;
    }

    /**
     * Request and result for fillLineData(): count samples to make, data as the target or
     * constant, method "line", "previous", "curvalue" or "lastvalue", and values as the output.
     */
    public class HIDLineData {
        public int count;
        public double data;
        public String method;
        public double[] values;

        public HIDLineData(int counter, double data, String method, double[] values) {
            this.count = counter;
            this.data = data;
            this.method = method;
            this.values = values;
        }
    }
}
