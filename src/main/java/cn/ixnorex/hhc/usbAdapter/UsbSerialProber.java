package cn.ixnorex.hhc.usbAdapter;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that a known driver supports; the one driver is CDC-ACM.
 */
public class UsbSerialProber {
	/**
	 * One shared instance; the prober keeps no state, so sharing it across callers is harmless.
	 */
	private static final UsbSerialProber sDefaultProber = new UsbSerialProber();

	public static UsbSerialProber getDefaultProber() {
		return sDefaultProber;
	}

	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> result = new ArrayList<UsbSerialDriver>();
		// Every attached device is checked; unsupported ones are skipped, so the list is empty
		// when nothing fits.
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (CdcAcmSerialDriver.isSupported(device)) {
				result.add(new CdcAcmSerialDriver(device));
			}
		}
		return result;
	}
}
