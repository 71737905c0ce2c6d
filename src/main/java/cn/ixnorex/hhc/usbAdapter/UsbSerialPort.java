package cn.ixnorex.hhc.usbAdapter;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a {@link UsbSerialDriver}.
 */
public interface UsbSerialPort {

	/**
	 * The driver that built this port; UsbSerialProber builds one CDC-ACM driver per supported
	 * device.
	 */
	public UsbSerialDriver getDriver();

	/**
	 * Claims the port's interfaces on a connection from UsbManager.openDevice; close() closes it.
	 */
	public void open(UsbDeviceConnection connection) throws IOException;

	/**
	 * Releases what open claimed; calling it before open has no connection to release.
	 */
	public void close() throws IOException;

	/** @return the number of bytes read, 0 when nothing arrived in time */
	public int read(byte[] dest, int timeoutMillis) throws IOException;

	/**
	 * Sends src to the device, waiting at most timeoutMillis.
	 */
	public int write(byte[] src, int timeoutMillis) throws IOException;

	/**
	 * @param stopBits 1 or 2
	 * @param parity 0 none, 1 odd, 2 even, 3 mark, 4 space
	 */
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

	/** Discards data waiting in the device's buffers. */
	public boolean purgeHwBuffers(boolean flushRx, boolean flushTx) throws IOException;
}
