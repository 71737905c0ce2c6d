/*
 * Gives a USB device and its serial ports; UsbAdapter opens the first port.
 */
package cn.ixnorex.hhc.usbAdapter;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    public UsbDevice getDevice();

    public List<UsbSerialPort> getPorts();

}
