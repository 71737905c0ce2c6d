/*
 * Exposes a CDC-ACM device as one serial port. isSupported screens a device, and the inner port's
 * open finds and claims the control and data interfaces and their bulk endpoints. Only then do
 * read, write, setParameters and purgeHwBuffers work, each through openConnection, which throws
 * before a successful open and after close. Line settings go as class control requests to the
 * control interface; data moves by bulk transfers on the data interface.
 */
package cn.ixnorex.hhc.usbAdapter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for USB CDC-ACM serial modems: a communications interface (class 2, subclass 2) for the
 * control requests and a CDC data interface (class 10) with one bulk IN and one bulk OUT endpoint.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

	private static final int USB_SUBCLASS_ACM = 2;

	private final UsbDevice mDevice;
	/**
	 * Created once with the driver, so getPorts always hands out this same port.
	 */
	private final UsbSerialPort mPort = new CdcAcmSerialPort();

	public CdcAcmSerialDriver(UsbDevice device) {
		mDevice = device;
	}

	@Override
	public UsbDevice getDevice() {
		return mDevice;
	}

	@Override
	public List<UsbSerialPort> getPorts() {
		return Collections.singletonList(mPort);
	}

	/**
	 * True for a communications-class device, or one that has an ACM control interface and a CDC
	 * data interface (e.g. a composite device).
	 */
	public static boolean isSupported(UsbDevice device) {
		// A device whose class is communications passes without checking its interfaces; open
		// still fails for it if either interface is missing.
		return device.getDeviceClass() == UsbConstants.USB_CLASS_COMM
				|| (findInterface(device, UsbConstants.USB_CLASS_COMM) != null
						&& findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null);
	}

	private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			// The subclass test applies only to the communications class, so a non-ACM
			// communications interface is skipped while any data-class interface matches.
			if (intf.getInterfaceClass() == interfaceClass
					&& (interfaceClass != UsbConstants.USB_CLASS_COMM
							|| intf.getInterfaceSubclass() == USB_SUBCLASS_ACM)) {
				return intf;
			}
		}
		return null;
	}

	private static UsbEndpoint findBulkEndpoint(UsbInterface intf, int direction) {
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
				// The first matching endpoint wins; null when the interface has none in that
				// direction.
				return ep;
			}
		}
		return null;
	}

	class CdcAcmSerialPort implements UsbSerialPort {
		/**
		 * USB_TYPE_CLASS is 0x20 and direction OUT is 0, giving bmRequestType 0x21.
		 */
		private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01; // class request to an interface
		private static final int SET_LINE_CODING = 0x20;
		private static final int SET_CONTROL_LINE_STATE = 0x22;
		private static final int CONTROL_LINE_DTR_RTS = 0x03;
		private static final int CONTROL_TIMEOUT_MILLIS = 5000;
		private static final int PURGE_TIMEOUT_MILLIS = 10;

		private UsbDeviceConnection mConnection;
		private UsbInterface mControlInterface;
		private UsbInterface mDataInterface;
		private UsbEndpoint mReadEndpoint;
		private UsbEndpoint mWriteEndpoint;

		@Override
		public UsbSerialDriver getDriver() {
			return CdcAcmSerialDriver.this;
		}

		@Override
		public void open(UsbDeviceConnection connection) throws IOException {
			mControlInterface = findInterface(mDevice, UsbConstants.USB_CLASS_COMM);
			mDataInterface = findInterface(mDevice, UsbConstants.USB_CLASS_CDC_DATA);
			// Claiming with force detaches any kernel driver bound to the interface.
			if (mControlInterface == null || mDataInterface == null
					|| !connection.claimInterface(mControlInterface, true)
					|| !connection.claimInterface(mDataInterface, true)) {
				// On failure the caller's connection is closed here, so the caller must not reuse
				// it.
				connection.close();
				throw new IOException("Not a CDC-ACM device, or its interfaces are taken");
			}
			mReadEndpoint = findBulkEndpoint(mDataInterface, UsbConstants.USB_DIR_IN);
			mWriteEndpoint = findBulkEndpoint(mDataInterface, UsbConstants.USB_DIR_OUT);
			mConnection = connection;
		}

		@Override
		public void close() throws IOException {
			if (mConnection == null) {
				throw new IOException("Already closed");
			}
			// Data is released before control, the reverse of the claiming order; mConnection is
			// then nulled, so a second close throws.
			mConnection.releaseInterface(mDataInterface);
			mConnection.releaseInterface(mControlInterface);
			mConnection.close();
			mConnection = null;
		}

		/** One bulk IN transfer; a timeout (which bulkTransfer reports as -1) reads 0 bytes. */
		@Override
		public int read(byte[] dest, int timeoutMillis) throws IOException {
			return Math.max(0, openConnection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis));
		}

		@Override
		public int write(byte[] src, int timeoutMillis) throws IOException {
			int written = openConnection().bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
			// A failed transfer returns -1 and a partial one returns fewer bytes; both throw, so a
			// normal return always equals src.length.
			if (written != src.length) {
				throw new IOException("Wrote " + written + " of " + src.length + " bytes");
			}
			return written;
		}

		/** SET_LINE_CODING, then SET_CONTROL_LINE_STATE with DTR and RTS on. */
		@Override
		public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
			// dwDTERate (little-endian), bCharFormat (0: 1 stop bit, 2: 2), bParityType, bDataBits
			byte[] lineCoding = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
					(byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
			// E.g. 1200 baud is 0x04B0, sent as B0 04 00 00, followed by 0 for one stop bit, the
			// parity value as given, and the data bits.
			sendAcmControlMessage(SET_LINE_CODING, 0, lineCoding);
			sendAcmControlMessage(SET_CONTROL_LINE_STATE, CONTROL_LINE_DTR_RTS, null);
		}

		private void sendAcmControlMessage(int request, int value, byte[] buf) throws IOException {
			// wIndex carries the control interface number; a negative result from controlTransfer
			// means the request failed.
			if (openConnection().controlTransfer(USB_RT_ACM, request, value, mControlInterface.getId(),
					buf, buf != null ? buf.length : 0, CONTROL_TIMEOUT_MILLIS) < 0) {
				throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
			}
		}

		/** CDC-ACM has no purge request: with flushRx, input already waiting is read and dropped. */
		@Override
		public boolean purgeHwBuffers(boolean flushRx, boolean flushTx) throws IOException {
			if (flushRx) {
				byte[] buf = new byte[mReadEndpoint.getMaxPacketSize()];
				// Reads max-packet-size chunks with a 10 ms timeout until a transfer returns 0 or
				// -1; flushTx has no effect and the result is always true.
				while (openConnection().bulkTransfer(mReadEndpoint, buf, buf.length, PURGE_TIMEOUT_MILLIS) > 0) {
				}
			}
			return true;
		}

		private UsbDeviceConnection openConnection() throws IOException {
			if (mConnection == null) {
				throw new IOException("Port not open");
			}
			return mConnection;
		}
	}
}
