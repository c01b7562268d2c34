/*
 * Holds one device's settings as read by the Simple XML framework, plus a list of per-channel
 * sensor entries that each copy themselves onto a Channel. Every element and attribute is
 * optional, so a field keeps its initializer or constructor value whenever the XML omits it.
 * SensorConfig uses sentinel defaults (-1, NaN, empty strings, 0 for the two NOS block fields) to
 * mark values that were not given, and applyTo skips the optional fields still holding them so the
 * channel's own values survive. applyTo must run after the channel's mode list, mode index and
 * current input signal are set up, since it writes into the selected mode and signal.
 */
package device.usb;

import java.util.ArrayList;
import java.util.List;

import app.core.Channel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the reader ignore XML elements and attributes this class does not declare.
 */
@Root(strict = false)
public class DeviceConfig {
	@Element(name = "DEVICETYPE", required = false)
	public String deviceType = "";
	@Element(name = "Caption", required = false)
	public String caption = "";
	@Element(name = "Period", required = false)
	public double period = 0.1;
	@Element(name = "Address", required = false)
	public byte address = 10;
	@Element(name = "LocalAddress", required = false)
	public byte localAddress = 1;
	@Element(name = "BaudRate", required = false)
	public String baudRate = "115200";
	@Element(name = "SlaveCode", required = false)
	public String slaveCode = "";
	@Element(name = "IsWaitMaster", required = false)
	public boolean isWaitMaster = false;
	@Element(name = "NextMasterAddress", required = false)
	public byte nextMasterAddress = 10;
	@Element(name = "PassNextMaster", required = false)
	public boolean passNextMaster = false;
	@Element(name = "RecordFunc", required = false)
	public byte recordFunc = 5;
	@Element(name = "ReadFunc", required = false)
	public int readFunc = 16;
	@Element(name = "ModBusReadFunc", required = false)
	public byte modBusReadFunc = 3;
	/**
	 * Boxed so that null can mean the element was absent, as distinct from an explicit true or
	 * false.
	 */
	@Element(name = "IsEnabledControlCalc", required = false)
	public Boolean isEnabledControlCalc = null;
	@Element(name = "Protocol", required = false)
	public String protocol = "";
	/**
	 * Each sensor entry is an Element child inside SensorArray; when the list is absent the
	 * initialized empty list stays in place.
	 */
	@ElementList(entry = "Element", name = "SensorArray", required = false)
	public List<SensorConfig> sensorArray = new ArrayList<>();

	/**
	 * One channel's entry from the sensor array; applyTo treats fields left at their constructor
	 * defaults as not supplied.
	 */
	public static class SensorConfig {
		@Attribute(name = "Code", required = false)
		public String code;

		@Attribute(name = "Caption", required = false)
		public String caption;

		// Группировка БС
		@Attribute(name = "AxisYIndex", required = false)
		public int axisYIndex;

		// Отображение в таблицах
		@Attribute(name = "withTable", required = false)
		public boolean withTable;

		// Отображение в графиках
		@Attribute(name = "withGraph", required = false)
		public boolean withGraph;

		// Шаблон БС
		@Attribute(name = "Template", required = false)
		public String template;

		// Номер шаблона БС
		@Attribute(name = "Pattern", required = false)
		public String pattern;

		/* Параметры канала */
		// Сетевой адрес
		@Attribute(name = "Address", required = false)
		public int address;
		// Номер датчика в запросе данных (0x0010)
		@Attribute(name = "SensorId", required = false)
		public int sensorId;
		// Регистр состояния (запрос 0x0020, запись 0x0030): адрес, индекс, тип
		@Attribute(name = "StatusAddress", required = false)
		public int statusAddress;
		@Attribute(name = "StatusIndex", required = false)
		public int statusIndex;
		@Attribute(name = "StatusType", required = false)
		public int statusType;
		// Длина блока выходных сигналов OWEN
		@Attribute(name = "NOS", required = false)
		public int nos;
		// Число байт с маленьким порядком следования, OWEN
		@Attribute(name = "NIS", required = false)
		public int nis;
		// Длина контрольных сигналов OWEN
		@Attribute(name = "NCS", required = false)
		public int ncs;
		// Тип сигналов в контрольном канале OWEN
		@Attribute(name = "NCSType", required = false)
		public int ncsType;
		@Attribute(name = "NCSCommand", required = false)
		public int ncsCommand;
		// Размер выходных сигналов канала, OWEN
		@Attribute(name = "NISType", required = false)
		public int nisType;
		@Attribute(name = "NOSBlockCount", required = false)
		public int nosBlockCount;
		@Attribute(name = "NOSLength", required = false)
		public int nosLength;
		// Строка запроса OWEN
		@Attribute(name = "OwenParam", required = false)
		public String owenParam;

		/* Параметры режима */
		// Имя входного сигнала
		@Attribute(name = "siName", required = false)
		public String siName;
		// Коэффициент масштабирования
		@Attribute(name = "siMult", required = false)
		public double siMult;
		// Минимальное значение входного сигнала
		@Attribute(name = "siMinValue", required = false)
		public double siMinValue;
		// Максимальное  значение входного сигнала
		@Attribute(name = "siMaxValue", required = false)
		public double siMaxValue;
		// Длина ответа
		@Attribute(name = "siResultLen", required = false)
		public int siResultLen;

		// Тип функци расчета для конфигурации режима
		@Attribute(name = "Algorithm", required = false)
		public String algorithm;

		// Группа ведомных устройств
		@Attribute(name = "SlaveGroup", required = false)
		public String slaveGroup;

		// Путь к иконке модуля
		@Attribute(name = "Icon", required = false)
		public String icon;

		// Ведомый канал
		@Attribute(name = "IsSlave", required = false)
		public String isSlave;

		/**
		 * Defaults double as markers: -1 for the OWEN lengths and types, NaN for the signal scale
		 * and limits, and empty strings for algorithm, group, icon and slave flag tell applyTo to
		 * leave the channel's value alone.
		 */
		public SensorConfig() {
			this.code = "";
			this.caption = "";
			this.axisYIndex = 0; // Группировка БС
			this.withTable = true; // Отображение в таблицах
			this.withGraph = true; // Отображение в графиках

			// Шаблон БС
			this.template = "";

			// Номер шаблона БС
			this.pattern = "2";
			// Сетевой адрес
			this.address = 0;
			// -1: the channel is not polled, or has no status register
			this.sensorId = -1;
			this.statusAddress = -1;
			this.statusIndex = -1;
			this.statusType = -1;
			// Длина блока выходных сигналов OWEN
			this.nos = -1;
			// Число байт с маленьким порядком следования, OWEN
			this.nis = -1;
			// Длина контрольных сигналов OWEN
			this.ncs = -1;
			// Тип сигналов в контрольном канале OWEN
			this.ncsType = -1;
			this.ncsCommand = -1;
			this.nisType = -1;
			// Zero here, unlike the -1 above, because applyTo copies these two only when they are
			// greater than zero.
			this.nosBlockCount = 0;
			this.nosLength = 0;
			// Строка запроса OWEN
			this.owenParam = "rEAd";

			// The default is the four-letter text "null", not an empty string, so applyTo writes
			// it as the signal name unless the XML sets siName to an empty value.
			this.siName = "null";
			this.siMult = Double.NaN;
			this.siMinValue = Double.NaN;
			this.siMaxValue = Double.NaN;
			// -1 is the marker applyTo tests for; any other value, even 0, is copied.
			this.siResultLen = -1;

			this.algorithm = "";
			this.slaveGroup = "";
			this.icon = "";
			this.isSlave = "";
		}

		/**
		 * Заполнение канала данными из конфигурационного файла
		 */
		public void applyTo(Channel channel) {
			channel.deviceCode = this.code;
			String newCaption = this.caption;
			// The caption goes to the currently selected mode, and only when the index lies inside
			// the mode list.
			if (channel.config.modeIndex < channel.config.modeArray.size()) {
				channel.config.modeArray.get(channel.config.modeIndex).caption = newCaption;
			}

			// Address, sensor id and status register fields are copied unconditionally, so the -1
			// defaults reach the channel when the XML omits them.
			channel.deviceAddress = this.address;
			channel.sensorId = this.sensorId;
			channel.statusAddress = this.statusAddress;
			channel.statusIndex = this.statusIndex;
			channel.statusType = this.statusType;
			// Builds the template key from the pattern, e.g. the default pattern "2" gives
			// "Template2".
			channel.config.template = "Template" + this.pattern;
			channel.config.axisYIndex = this.axisYIndex;
			channel.setSamplingFrequency(channel.getSamplePeriod());
			channel.config.withTable = this.withTable;
			channel.config.withGraph = this.withGraph;

			// The OWEN fields use >= 0, so an explicit 0 is applied while the -1 default is
			// skipped.
			if (this.nos >=0) {
				channel.nos = this.nos;
			}
			if (this.nis >=0) {
				channel.nis = this.nis;
			}
			if (this.nisType >=0) {
				channel.nisType = this.nisType;
			}
			if (this.ncs >=0) {
				channel.ncs = this.ncs;
			}
			if (this.ncsType >=0) {
				channel.ncsType = this.ncsType;
			}
			if (this.ncsCommand >=0) {
				channel.ncsCommand = this.ncsCommand;
			}
			// These two use > 0, so a 0 from the XML leaves the channel's value unchanged.
			if (this.nosLength > 0) {
				channel.nosLength = this.nosLength;
			}
			if (this.nosBlockCount > 0) {
				channel.nosBlockCount = this.nosBlockCount;
			}
			// The signal fields below write into the input signal the channel reports as current
			// within the selected mode.
			if (!this.siName.isEmpty()) {
				channel.config.modeArray.get(channel.config.modeIndex)
						.siElements.get(channel.getSiCurrent()).name = this.siName;
			}
			// NaN means not supplied; Double.isNaN is needed because NaN never equals itself.
			if (!Double.isNaN(this.siMult)) {
				channel.config.modeArray.get(channel.config.modeIndex)
						.siElements.get(channel.getSiCurrent()).mult = this.siMult;
			}
			if (this.siResultLen != -1) {
				channel.config.modeArray.get(channel.config.modeIndex)
						.siElements.get(channel.getSiCurrent()).resultLen = this.siResultLen;
			}
			if (!this.algorithm.isEmpty()) {
				channel.config.modeArray.get(channel.config.modeIndex).algorithm = this.algorithm;
			}
			if (!this.slaveGroup.isEmpty()) {
				channel.config.slaveGroup = this.slaveGroup;
			}
			if (!this.icon.isEmpty()) {
				channel.config.modeArray.get(channel.config.modeIndex).icon = this.icon;
			}
			if (!isSlave.isEmpty()) {
				// parseBoolean yields true only for "true" in any letter case; any other non-empty
				// text sets the flag to false.
				boolean value = Boolean.parseBoolean(this.isSlave);
				channel.config.isSlave = value;
			}
			if (!Double.isNaN(this.siMaxValue)) {
				channel.config.modeArray.get(channel.config.modeIndex)
						.siElements.get(channel.getSiCurrent()).maxValue = this.siMaxValue;
			}
			if (!Double.isNaN(this.siMinValue)) {
				channel.config.modeArray.get(channel.config.modeIndex)
						.siElements.get(channel.getSiCurrent()).minValue = this.siMinValue;
			}
		}
	}
}
