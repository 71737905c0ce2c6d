/*
 * Replaces UsbDeviceConnection's transfers under Robolectric with a scripted modem. Every OUT bulk
 * transfer is appended to written and arms reply as the answer; the next IN transfer hands that
 * answer over once. Control transfers are logged as text lines in controls. The state lives in
 * static fields so tests can set and read it without reaching the shadow instance, and nothing
 * here clears it between tests. device() builds a matching device for the tests to attach.
 */
package cn.ixnorex.hhc;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import cn.ixnorex.hhc.usbAdapter.UsbAdapter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * A CDC-ACM modem for the tests: the device, and its side of a USB connection, which records what
 * the app sends and answers every write with reply (Robolectric's own connection can't be read).
 */
@Implements(UsbDeviceConnection.class)
public class FakeUsbModem extends ShadowUsbDeviceConnection {
	/**
	 * Each entry holds the request type and request as two hex digits, then value and index in
	 * decimal, then the data bytes as hex when a buffer is given.
	 */
	static final List<String> controls = new CopyOnWriteArrayList<>();
	static final ByteArrayOutputStream written = new ByteArrayOutputStream();
	/**
	 * A write copies reply into pending, and one read takes pending and clears it; both are
	 * volatile so a value set on one thread is seen by a transfer on another.
	 */
	static volatile byte[] reply;
	static volatile byte[] pending;

	@Implementation
	protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int offset, int length, int timeout) {
		if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
			byte[] next = pending;
			pending = null;
			if (next == null) {
				return -1; // a real read timeout
			}
			System.arraycopy(next, 0, buf, offset, next.length);
			return next.length;
		}
		written.write(buf, offset, length);
		// Each write re-arms the answer, so two writes before a read still yield a single reply,
		// and a null reply leaves the next read timing out.
		pending = reply;
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int length, int timeout) {
		return bulkTransfer(ep, buf, 0, length, timeout);
	}

	@Implementation
	protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int length, int timeout) {
		controls.add(String.format("%02X %02X %d %d", type, request, value, index)
				+ (buf == null ? "" : " " + UsbAdapter.byte2HexStr(Arrays.copyOf(buf, length))));
		return length;
	}

	/** A USB device: a control interface of the given class (2: ACM modem), then a CDC data interface. */
	static UsbDevice device(int controlClass) {
		UsbInterface control = new UsbInterface(0, 0, "control", controlClass, 2, 1);
		control.setEndpoints(new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10) });
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
		config.setInterfaces(new Parcelable[] { control, data });
		// The path carries the control class, so two devices built with the same class get the
		// same path.
		return new UsbDevice.Builder("/dev/bus/usb/001/00" + controlClass, 0x0403, 0x6001, 0, 0, 0, "maker",
				"modem", "1.00", new UsbConfiguration[] { config }, "SN1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}
}
