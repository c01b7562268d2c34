/*
 * Drives a USB device with interrupt-in, bulk-in and bulk-out endpoints. open claims the
 * interfaces, picks the endpoints, reads the serial number and product name strings and sends line
 * settings through setParams; write then sends data on the bulk-out endpoint. open must succeed
 * before setParams or write, since both use the connection and endpoint fields it fills.
 */
package device.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class UsbBulkDevice implements SerialNumbered {
	public UsbManager usbManager;
	public UsbDevice device;

	public UsbDeviceConnection connection;
	public UsbEndpoint interruptInEndpoint;
	public UsbEndpoint bulkInEndpoint;
	public UsbEndpoint bulkOutEndpoint;

	public String productName;
	public String serialNumber;

	public UsbBulkDevice(UsbDevice device, UsbManager usbManager) {
		this.device = device;
		this.usbManager = usbManager;
		device.getProductId();
		device.getVendorId();
	}

	@Override
	public String getSerialNumber() {
		return this.serialNumber;
	}

	/**
	 * Returns false when there is no interface, a claim fails or any step throws; the rate goes to
	 * setParams with 8 data bits, 0 stop bits and 0 parity.
	 */
	public boolean open(int sampleRate) {
		if (device.getInterfaceCount() < 1) {
			Logger.logDebug("Not enough interfaces");
			return false;
		}

		try {
			// A connection left from an earlier open is closed before the new one replaces it.
			if (connection != null) {
				connection.close();
			}
			connection = usbManager.openDevice(device);

			// Endpoints are cleared so none survive from a previous open; a later endpoint of the
			// same kind replaces an earlier one.
			interruptInEndpoint = null;
			bulkInEndpoint = null;
			bulkOutEndpoint = null;
			int count = device.getInterfaceCount();
			UsbInterface usbInterface;
			for (int i = 0; i < count; i++) {
				usbInterface = device.getInterface(i);
				if (!connection.claimInterface(usbInterface, true)) {
					connection.close();
					return false;
				}
				for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(j);
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
							interruptInEndpoint = endpoint;
						} else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							bulkInEndpoint = endpoint;
						}
					} else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
						if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							bulkOutEndpoint = endpoint;
						}
					}
				}
				if (interruptInEndpoint != null && bulkInEndpoint != null
						&& bulkOutEndpoint != null) {
					break;
				}
			}

			// Raw descriptors begin with the standard device descriptor, whose bytes 15 and 16
			// hold the product and serial string indexes used below.
			byte[] descriptors = connection.getRawDescriptors();
			int version = (descriptors[13] << 8) + descriptors[12];
			// GET_DESCRIPTOR request for the serial number string
			byte[] buffer = new byte[255];
			int result = this.connection.controlTransfer(0x80, 0x06,
					0x0300 | (descriptors[16] & 0xFF), 0, buffer, 0xff, 0);
			// A string descriptor starts with length and type bytes, so text is decoded from byte
			// 2 for result - 2 bytes; on failure the serial becomes sixteen zeros.
			if (result < 0 || buffer[2] == -1) {
				this.serialNumber = String.format(Locale.getDefault(),
						"%016d", 0);
			} else {
				try {
					this.serialNumber = new String(buffer, 2, result - 2,
							"UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					this.serialNumber = String.format(Locale.getDefault(),
							"%016d", 0);
					Logger.logDebugThrowable(e);
				}
			}

			// GET_DESCRIPTOR request for the product name string
			buffer = new byte[255];
			result = this.connection.controlTransfer(0x80, 0x06,
					0x0300 | (descriptors[15] & 0xFF), 0, buffer, 0xff, 0);
			if (result < 0 || buffer[2] == -1) {
				this.productName = "";
			} else {
				try {
					this.productName = new String(buffer, 2, result - 2,
							"UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					this.productName = "";
					Logger.logDebugThrowable(e);
				}
			}
			setParams(sampleRate, 8, 0, 0);
			return true;
		} catch (Exception ex) {
			Logger.logDebugThrowable(ex);
		}
		return false;
	}

	public void setParams(int sampleRate, int byteCount, int stopBits,
			int parity) {
		// The rate as four little-endian bytes, then stop bits, parity and data bit count; e.g.
		// 115200 gives 00 C2 01 00.
		byte[] buffer = new byte[7];
		buffer[0] = (byte) (sampleRate & 0xFF);
		buffer[1] = (byte) ((sampleRate >> 8) & 0xFF);
		buffer[2] = (byte) ((sampleRate >> 16) & 0xFF);
		buffer[3] = (byte) ((sampleRate >> 24) & 0xFF);
		buffer[4] = (byte) (stopBits & 0xFF);
		buffer[5] = (byte) (parity & 0xFF);
		buffer[6] = (byte) (byteCount & 0xFF);

		// The result is only logged, so a failed transfer does not stop open from returning true.
		int result = this.connection.controlTransfer(0x21, 32, 0, 0, buffer,
				buffer.length, 0);
		Logger.logVerbose("set params is %d", result);
	}

	public boolean write(byte[] data) {
		// Up to three tries, each with a 50 ms timeout and a 20 ms pause after failure; any
		// non-negative result counts as success.
		for (int attempt = 0; attempt < 3; attempt++) {
			int bulkResult = this.connection.bulkTransfer(this.bulkOutEndpoint,
					data, data.length, 50); // 50 ms wait
			if (bulkResult > -1) {
				return true;
			}

			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Logger.logDebugThrowable(e);
			}
		}
		return false;
	}
}
