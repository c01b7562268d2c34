/*
 * Opens a USB device in the constructor, claiming interface 0 with up to three tries and taking
 * endpoint 0 as input and endpoint 1 as output. While the interface is held it records the device
 * version, one report descriptor byte, and the serial number and product name strings. read pulls
 * one input packet through a reused UsbRequest; connect reopens and reclaims interface 0 without
 * refreshing the endpoints.
 */
package device.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import app.log.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class UsbRequestDevice implements SerialNumbered {
	public UsbManager usbManager;
	public UsbDevice device;

	public UsbDeviceConnection connection;
	public UsbEndpoint inEndpoint;
	public UsbEndpoint outEndpoint;
	public UsbRequest request;

	/**
	 * Replaced by the input endpoint's maximum packet size once the interface is claimed.
	 */
	public int packetSize = 0x40;
	public int index;
	public int deviceVersion;
	// byte 49 of the HID report descriptor, when it can be read
	public int mode = 0x20;

	public String serialNumber;
	public String productName;

	public UsbRequestDevice(UsbManager usbManager, UsbDevice device) {
		this.device = device;
		this.usbManager = usbManager;
		device.getProductId();
		device.getVendorId();
		if (this.device == null || this.usbManager == null) {
			return;
		}
		if (device.getInterfaceCount() < 1) {
			Logger.logVerbose("count not find interface");
			return;
		}
		UsbInterface usbInterface = device.getInterface(0);
		this.connection = this.usbManager.openDevice(this.device);
		if (this.connection == null) {
			return;
		}

		for (int attempt = 0; attempt < 3; attempt++) {
			if (this.connection.claimInterface(usbInterface, true)) {
				this.inEndpoint = usbInterface.getEndpoint(0);
				packetSize = this.inEndpoint.getMaxPacketSize();
				this.outEndpoint = usbInterface.getEndpoint(1);
				this.outEndpoint.getMaxPacketSize();

				byte[] descriptors = connection.getRawDescriptors();
				// Bytes 12 and 13 of the device descriptor, masked so bytes above 0x7F are not
				// sign-extended.
				this.deviceVersion = (descriptors[13] & 0xFF) << 8
						| (descriptors[12] & 0xFF);
				byte[] buffer = new byte[0xff];
				// Byte 29 is the interface number of the first interface descriptor, which follows
				// the 18-byte device and 9-byte configuration descriptors.
				int interfaceNumber = descriptors[29] & 0xFF;
				if (this.connection.controlTransfer(
						UsbConstants.USB_DIR_IN | 0x01,
						0x06, 0x2200, interfaceNumber, buffer, 0xff, 0) > 0) {
					// Stored signed, so a byte above 0x7F becomes negative; mode keeps 0x20 when
					// the request returns nothing.
					mode = buffer[49];
				}

				// GET_DESCRIPTOR request for the serial number string
				buffer = new byte[0xff];
				int result = this.connection.controlTransfer(0x80, 0x06,
						0x0300 | (descriptors[16] & 0xFF), 0, buffer, 0xff, 0);
				if (result < 0 || buffer[2] == -1) {
					this.serialNumber = String.format("%016d", 0);
				} else {
					try {
						this.serialNumber = new String(buffer, 2, result - 2,
								"UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						this.serialNumber = String.format("%016d", 0);
						Logger.logDebugThrowable(e);
					}
				}

				// GET_DESCRIPTOR request for the product name string
				buffer = new byte[0xff];
				result = this.connection.controlTransfer(0x80, 0x06,
						0x0300 | (descriptors[15] & 0xFF), 0, buffer, 0xff, 0);
				if (result < 0 || buffer[2] == -1) {
					// Unlike the bulk device, a missing product name is stored as null.
					this.productName = null;
				} else {
					try {
						this.productName = new String(buffer, 2, result - 2,
								"UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						this.productName = null;
						Logger.logDebugThrowable(e);
					}
				}
				Logger.logVerbose("Serial number is %s", this.serialNumber);
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Logger.logDebugThrowable(e);
			}
		}
		// All three claims failed, so the connection is closed and left null.
		this.connection.close();
		this.connection = null;
	}

	public boolean read(byte[] data) {
		ByteBuffer buffer = ByteBuffer.allocate(packetSize);
		if (this.request == null) {
			this.request = new UsbRequest();
			this.request.initialize(this.connection, this.inEndpoint);
		}
		try {
			this.request.queue(buffer, packetSize);
			// requestWait returns whichever queued request finished; data is filled only when it
			// is this one, yet true is returned either way. get copies data.length bytes, so an
			// array longer than packetSize throws and yields false.
			if (this.connection.requestWait() == this.request) {
				buffer.position(0);
				buffer.get(data);
			}
			return true;
		} catch (Exception e) {
			Logger.logDebugThrowable(e);
			return false;
		}
	}

	@Override
	public String getSerialNumber() {
		return this.serialNumber;
	}

	/**
	 * Опрос устройства
	 * 
	 * @return Возможность взаимодействия
	 */
	public Boolean connect() {
		if (this.device == null || this.usbManager == null) {
			return false;
		}
		UsbInterface usbInterface = this.device.getInterface(0);
		// Closes any previous connection, then opens a new one and stores it in the field.
		if (this.connection != null) {
			this.connection.close();
		}
		this.connection = this.usbManager.openDevice(this.device);
		if (this.connection == null) {
			return false;
		}

		// Up to three claims 10 ms apart; if all fail, false is returned and the opened connection
		// stays in the field.
		for (int i = 0; i < 3; i++) {
			if (this.connection.claimInterface(usbInterface, true)) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Logger.logDebugThrowable(e);
			}
		}

		return false;
	}
}
