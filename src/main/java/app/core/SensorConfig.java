/*
 * Maps one sensor's configuration to and from XML with the Simple XML framework, driven entirely
 * by the field annotations. The outer class holds display and device-level settings. Its list of
 * Mode entries carries per-mode calibration, SI conversion units, filter and sampling settings.
 * The nested classes map repeated child elements and their attributes. Every element is declared
 * optional and the root is non-strict, so a sparse file still loads: absent values keep the field
 * initializers and unknown tags are skipped. Some attributes are required, however, and a missing
 * one stops the load.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import app.bus.SensorKind;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * strict = false lets the reader skip XML elements and attributes that no field maps, so files
 * with extra tags still load instead of failing.
 */
@Root(strict = false)
public class SensorConfig {

    /**
     * The initializer is the value the field keeps when the Caption element is absent; the same
     * holds for every optional field in these classes, since the reader only assigns what it
     * finds.
     */
    @Element(name = "Caption", required = false)
    public String caption = "Неизвестное устройство";
    @Element(name = "description", required = false)
    public String description = "NODESC";
    @Element(name = "ChartType", required = false)
    public String chartType = "Линия";
    @Element(name = "GeneralText", required = false)
    public String generalText = "";
    @Element(name = "WarningText", required = false)
    @Text
    public String warningText = "";
    @Element(name = "AdditionalText", required = false)
    public String additionalText = "";
    @Element(name = "DescriptionText", required = false)
    public String descriptionText = "";
    /**
     * Read as a wrapper element with one cell child per number, e.g.
     * <SamplingFrequencyElements><cell>0.5</cell><cell>1.0</cell></SamplingFrequencyElements>;
     * when the wrapper is absent the list stays empty rather than null.
     */
    @ElementList(name = "SamplingFrequencyElements", entry = "cell", required = false)
    public List<Double> samplingFrequencyElements = new ArrayList<>();
    @ElementList(name = "BLESamplingFrequencyElements", entry = "cell", required = false)
    public List<Double> bleSamplingFrequencyElements = new ArrayList<>();
    @Element(name = "Icon", required = false)
    public String icon = "";
    /**
     * Each extradata child carries its data only in attributes, because ExtraData maps nothing but
     * attributes apart from its unmapped channel field.
     */
    @ElementList(name = "ExtraDataArray", entry = "extradata", required = false)
    public List<ExtraData> extraDataArray = new ArrayList<>();
    /**
     * Plain strings, one sensor child element per name.
     */
    @ElementList(name = "VirtualSensors", entry = "sensor", required = false)
    public List<String> virtualSensors = new ArrayList<>();
    @ElementList(name = "MessageArray", entry = "message", required = false)
    public List<Message> messageArray = new ArrayList<>();
    /**
     * Enum values are written and read by constant name, so CompassAxis must contain NONE, X, Y or
     * Z exactly; any other text makes the load fail.
     */
    @Element(name = "CompassAxis", required = false)
    public Axis compassAxis = Axis.NONE;
    @Element(name = "IsVisible", required = false)
    public boolean isVisible = true;
    @Element(name = "IsHidden", required = false)
    public boolean isHidden = false;
    @Element(name = "IsLinkDevice", required = false)
    public boolean isLinkDevice = false;
    @Element(name = "IsActivateLinkDevice", required = false)
    public boolean isActivateLinkDevice = false;
    @Element(name = "LineColor", required = false)
    public String lineColor = "#FFFFFF";
    @Element(name = "LineThickness", required = false)
    public int lineThickness = 2;
    @Element(name = "PointColor", required = false)
    public String pointColor = "#FFFFFF";
    @Element(name = "PointSize", required = false)
    public int pointSize = 6;
    @Element(name = "ShowPoints", required = false)
    public boolean showPoints = false;
    @Element(name = "RangeGraphClearing", required = false)
    public boolean rangeGraphClearing = true;
    @Element(name = "MuxEnable", required = false)
    public boolean muxEnable = false;
    @Element(name = "MuxConnect", required = false)
    public String muxConnect = "";
    @Element(name = "VisibleGroup", required = false)
    public String visibleGroup = "";
    @Element(name = "SensorMode", required = false)
    public boolean sensorMode = false;
    @Element(name = "ControlData", required = false)
    public double controlData = Double.NaN;
    @Element(name = "PeriodDiv", required = false)
    public int periodDiv = 1;
    @Element(name = "withTable", required = false)
    public boolean withTable = true;
    @Element(name = "withGraph", required = false)
    public boolean withGraph = true;
    @Element(name = "Template", required = false)
    public String template = "Template2";
    @Element(name = "AxisYIndex", required = false)
    public int axisYIndex = 0;
    @Element(name = "ModeIndex", required = false)
    public int modeIndex = 0;
    /**
     * Each entry is an element named Mode inside ModeArray. modeIndex defaults to 0 while this
     * list starts empty, so reading modeArray.get(modeIndex) for a file without modes would throw.
     */
    @ElementList(name = "ModeArray", entry = "Mode", required = false)
    public List<Mode> modeArray = new ArrayList<>();
    @Element(name = "IsSlave", required = false)
    public boolean isSlave = false;
    @Element(name = "SlaveGroup", required = false)
    public String slaveGroup = "";

    /**
     * Settings for one operating mode. The name attribute is not marked optional, so a Mode
     * element without it fails to load, while each child element may be left out.
     */
    public static class Mode {

        @Attribute
        public String name = "";
        @Attribute(name = "IsEnabled", required = false)
        public boolean isEnabled = true;
        @Element(name = "Caption", required = false)
        public String caption = "";
        /**
         * This has no initializer, so it stays null unless the file supplies it. The same holds
         * for the two other double[] fields below, and readers must null-check them. As arrays,
         * these elements carry a length attribute: {@code <CalibData length="8"><param>1</param>...}.
         */
        @ElementArray(name = "CalibData", entry = "param", required = false)
        public double[] calibData;
        @Element(name = "GeneralText", required = false)
        public String generalText = "";
        @Element(name = "WarningText", required = false)
        public String warningText = "";
        @Element(name = "AdditionalText", required = false)
        public String additionalText = "";
        @Element(name = "Icon", required = false)
        public String icon = "";
        @Element(name = "ZeroSetting", required = false)
        public double zeroSetting = Double.NaN;
        @Element(name = "CalcZeroOnStart", required = false)
        public boolean calcZeroOnStart = false;
        /**
         * Carries no annotation, so it is neither read from nor written to XML and starts false
         * after each load.
         */
        public boolean calibrated = false;
        @Element(name = "ZeroSettingAdd", required = false)
        public double zeroSettingAdd = 0.;
        @Element(name = "IsResetToValue", required = false)
        public Boolean isResetToValue = false;
        @ElementArray(name = "PreResetToValueCalibData", entry = "param", required = false)
        public double[] preResetToValueCalibData;
        @ElementArray(name = "PhysCalibData", entry = "param", required = false)
        public double[] physCalibData;
        /**
         * Each Element child becomes a ConversionPoint whose x and y attributes are both required,
         * e.g. <Element x="0" y="1.5"/>.
         */
        @ElementList(name = "ConversionTable", entry = "Element", required = false)
        public List<ConversionPoint> conversionTable = new ArrayList<>();
        /**
         * SIelement children, each with its own add and mult pair plus display and rounding
         * settings.
         */
        @ElementList(name = "SIelements", entry = "SIelement", required = false)
        public List<SiElement> siElements = new ArrayList<>();
        @Element(name = "FastMode", required = false)
        public SpeedMode fastMode = SpeedMode.NORMAL;
        @Element(name = "GraphDisplayType", required = false)
        public DisplayType graphDisplayType = DisplayType.NORMAL;
        @Element(name = "IsFixedY", required = false)
        public boolean isFixedY = false;
        @Element(name = "IsLinkRightY", required = false)
        public boolean isLinkRightY = false;
        @Element(name = "siCurrent", required = false)
        public int siCurrent = 0;
        @Element(name = "VisibleInterval", required = false)
        public double visibleInterval = 50;
        @Element(name = "CalibrateStageCount", required = false)
        public int calibrateStageCount = 0;
        @Element(name = "CalibratePointCount", required = false)
        public int calibratePointCount = 16;
        @Element(name = "CalibrateCode", required = false)
        public String calibrateCode = "";
        @Element(name = "IsEachStageCalibrateVisible", required = false)
        public boolean isEachStageCalibrateVisible = false;
        @Element(name = "CalibrateCommand", required = false)
        public int calibrateCommand = 0x10000;
        @ElementList(name = "FilterACoef", entry = "Element", required = false)
        public List<Double> filterACoef = new ArrayList<>();
        @ElementList(name = "FilterBCoef", entry = "Element", required = false)
        public List<Double> filterBCoef = new ArrayList<>();
        @Element(name = "Algorithm", required = false)
        public String algorithm = "";
        @Element(name = "HighFilter", required = false)
        public boolean highFilter = false;
        /**
         * Named param entries with required name and value attributes, unlike CalibData, whose
         * param children are bare numbers inside a length-tagged array.
         */
        @ElementList(name = "CalibrationData", entry = "param", required = false)
        public List<CalibrationParam> calibrationData = new ArrayList<>();
        @Element(name = "SamplingFrequency", required = false)
        public double samplingFrequency = 0.5f;
        @Element(name = "BLESamplingFrequency", required = false)
        public double bleSamplingFrequency = 0.1;
        /**
         * Parsed as a byte, so the element's text must be an integer in -128..127 for the file to
         * load.
         */
        @Element(name = "DataBytes", required = false)
        public byte dataBytes = 2;
        @Element(name = "IsPhotoGate", required = false)
        public boolean isPhotoGate = false;
        @Element(name = "GraphContentType", required = false)
        public ContentType graphContentType = ContentType.GRAPH;

    }

    /**
     * One extra value attached to the sensor, stored as attributes of an extradata element; each
     * attribute is optional and falls back to its initializer.
     */
    public static class ExtraData {

        @Attribute(name = "Code", required = false)
        public String code = "";
        @Attribute(name = "Label", required = false)
        public String label = "";
        @Attribute(name = "DataType", required = false)
        public SensorKind dataType = SensorKind.DEFAULT;
        @Attribute(name = "Value", required = false)
        public String value = "";

        /**
         * No annotation, so XML neither fills nor writes it; after a load it stays null until
         * other code assigns it.
         */
        public Channel channel = null;

    }

    /**
     * A code and text pair held as attributes. Code is parsed as a byte, so a value outside
     * -128..127 makes loading fail.
     */
    public static class Message {
        @Attribute(name = "Code", required = false)
        public byte code = 0;
        @Attribute(name = "Value", required = false)
        public String value = "";
    }

    /**
     * Both attributes are required, so a param element missing either one fails to load; the NaN
     * initializer only matters for objects built in code.
     */
    public static class CalibrationParam {
        @Attribute
        public String name = "";
        @Attribute
        public double value = Double.NaN;
    }

    /**
     * One point of a conversion table; both attributes are required, and the zero defaults apply
     * only to objects built in code.
     */
    public static class ConversionPoint {
        @Attribute
        public double x;
        @Attribute
        public double y;
    }

    /**
     * Per-unit conversion and display settings. name is a required attribute and sensorName an
     * optional one. Everything else is an optional child element whose absence keeps the
     * initializer, e.g. Add 0 and Mult 1.
     */
    public static class SiElement {
        @Attribute
        public String name = "";
        @Attribute(required = false)
        public String sensorName = "";
        @Element(name = "Add", required = false)
        public double add = 0.;
        @Element(name = "Mult", required = false)
        public double mult = 1.;
        @Element(name = "Formula", required = false)
        public Formula formula = Formula.LINE;
        @Element(name = "SensorFormula", required = false)
        public Aggregation sensorFormula = Aggregation.LAST;
        @Element(name = "ResamplingFormula", required = false)
        public Aggregation resamplingFormula = Aggregation.MIDDLE;
        @Element(name = "isSensorGraphValue", required = false)
        public boolean isSensorGraphValue = false;
        @Element(name = "FreqLinePeriod", required = false)
        public double freqLinePeriod = 1;
        @Element(name = "MinY", required = false)
        public double minY = 0.;
        @Element(name = "MaxY", required = false)
        public double maxY = 0.;
        @Element(name = "ResultLen", required = false)
        public int resultLen = 2;
        @Element(name = "GraphResultLen", required = false)
        public int graphResultLen = -1;
        @Element(name = "SignificantRound", required = false)
        public boolean significantRound = false;
        @Element(name = "DeltaMax", required = false)
        public double deltaMax = 0.d;
        @Element(name = "SlideCount", required = false)
        public int slideCount = 0;
        @Element(name = "SlideTime", required = false)
        public int slideTime = 0;
        @Element(name = "MinValue", required = false)
        public double minValue = Double.NaN;
        @Element(name = "MaxValue", required = false)
        public double maxValue = Double.NaN;
        @Element(name = "IntegralValue", required = false)
        public boolean integralValue = false;
    }

    public enum Axis {
        NONE, X, Y, Z
    }

    public enum Aggregation {
        RMS,
        MIDDLE,
        LGRMS,
        LOCAL,
        NOIZE,
        LAST
    }

    public enum Formula {
        @Element(name = "line")
        LINE,
        @Element(name = "log10")
        LOG10,
        @Element(name = "exp")
        EXP,
        @Element(name = "power10")
        POWER10,
        @Element(name = "fraction")
        FRACTION,
        @Element(name = "freqline")
        FREQLINE,
        @Element(name = "counter")
        COUNTER,
        @Element(name = "soil")
        SOIL,
        @Element(name = "percent")
        PERCENT,
        @Element(name = "local")
        LOCAL,
        @Element(name = "signsqrt")
        SIGNSQRT
    }

    /**
     * Only the constant name is stored in XML; divider is fixed in code and cannot be set from a
     * file. The dividers do not follow declaration order, so use divider rather than ordinal().
     */
    public enum SpeedMode {
        NORMAL(0),
        SUPERFAST(1),
        FAST(2),
        ULTRAFAST(3);

        public final int divider;

        SpeedMode(int divider) {
            this.divider = divider;
        }
    }

    public enum ContentType {
        NONE, GRAPH, TEXT
    }

    public enum DisplayType {
        NORMAL, FRAME, FIT_TO_VIEW
    }

}
