/*
 * Drives a USB serial adapter: UsbAdapterConnect opens the first serial port found, fills the
 * device info, starts the native HART link as master or as slave to a remote host, then queries
 * the adapter's output state. send and receive move raw bytes once the port is open. A timer
 * checks every second that a USB serial driver is still present and tears all state down when none
 * is. Connection changes are published as sticky EventBus events. mOpenState, mPort and
 * mChannelType are shared by these paths and by the timer thread.
 */
package cn.ixnorex.hhc.usbAdapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import cn.ixnorex.hhc.Adapter;
import cn.ixnorex.hhc.AdapterEvent.ConnectionTo;
import cn.ixnorex.hhc.AdapterEvent.OtgRemoteConnectionState;
import cn.ixnorex.hhc.HhcApp;
import cn.ixnorex.hhc.R;
import cn.ixnorex.hhc.utils.HexDump;
import cn.ixnorex.hhc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UsbAdapter extends Adapter {
	/**
	 * Host passed to the native code when connecting as slave.
	 */
	public static final String REMOTE_ADAPTOR_ADDRESS = "remote-hub.example";
	
	private final String TAG = UsbAdapter.class.getSimpleName();
	private UsbSerialPort mPort = null;

	private UsbManager mUsbManager;
	/**
	 * True only while a port is open; set by UsbAdapterOpen, cleared by resetInfo and
	 * UsbAdapterReadSn, and read by the timer, send and receive.
	 */
	public boolean mOpenState = false;
	private OtgRemoteConnectionState mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
	
	private UsbChannelType mChannelType = UsbChannelType.USB_CHANNEL_NULL;
	
	private String mName = "";
	private String mUsbModel = "";
	private String mUsbSN = "";
	private String mUsbSwVer = "";
	private String mProductionDay = "";
	private String mSaleDay = "";
	
	/**
	 * Set by the first send after opening; until then receive returns 0 without reading.
	 */
	private boolean mHasSend;
	
	private Usb24VState m24VState;
	
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Scratch buffer for receive, so one read returns at most 200 bytes.
	 */
	private byte[] mHartBuf;
	
	/**
	 * Returns every field to the closed state, closes the native link and the port (ignoring a
	 * close failure), and posts ConnectionTo.NULL so listeners drop the USB connection.
	 */
	private void resetInfo(){
		mName = "";
		mUsbModel = "";
		mUsbSN = "";
		mUsbSwVer = "";
		m24VState = Usb24VState.NOT_USED;
		hartL2OtgClose();
		if (mPort != null) {
			try {
				mPort.close();
			} catch (Exception e) {

			}
		}
		mPort = null;
		mOpenState = false;
		mHasSend = false;
		mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
		mChannelType = UsbChannelType.USB_CHANNEL_NULL;
		
		EventBus.getDefault().postSticky(ConnectionTo.NULL);
	}
	
	/**
	 * True when any USB serial driver matches an attached device; it does not check that this is
	 * the device whose port is open.
	 */
	private boolean hasDevice(){
		final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
		return !drivers.isEmpty();
	}

	/**
	 * Runs every second after a one-second delay on the Timer's own thread, so resetInfo here runs
	 * off the caller's thread.
	 */
	private void startTimer(){
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				if (mOpenState){
				// 这里再加检测一遍设备是否存在的判断
					try {
						if (!hasDevice()) {
							resetInfo();
						}
					} catch (Exception e) {
						
					}
				}
			}
		};
		mTimer.schedule(mTimerTask, 1000, 1000);
	}
	
	/**
	 * Native methods; calling them before their library is loaded throws UnsatisfiedLinkError.
	 */
	native private int hartL2OtgOpenMaster();
	native private int hartL2OtgOpenSlave(String remoteHost, String serialNo, String pwd);
	native private int hartL2OtgClose();
	
	public enum UsbChannelType{
		USB_CHANNEL_NULL,
		USB_CHANNEL_MASTER,
		USB_CHANNEL_SLAVE
	}
	
	public UsbAdapter(Context context){
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		startTimer();
		mHartBuf = new byte[200];
	}
	
	@Override
	public void connect(Context context) {
		
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getSn() {
		return mUsbSN;
	}

	@Override
	public String getVer() {
		return mUsbSwVer;
	}

	/**
	 * Masking with 0xFF keeps negative bytes to two digits instead of a sign-extended int, and
	 * one-digit values get a leading zero; {0x0A, (byte) 0xFF} gives "0A FF", and an empty array
	 * gives an empty string.
	 */
	public static String byte2HexStr(byte[] b){
		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for(int n=0; n<b.length; n++){
		stmp = Integer.toHexString(b[n] & 0xFF);
		sb.append((stmp.length()==1)? "0"+stmp : stmp);
		sb.append(" ");
		}
		return sb.toString().toUpperCase().trim();
		}
	
	/**
	 * Bytes before the first 0xbb are dropped, and the tag plus the next three bytes are counted
	 * but not stored; for a read of 00 BB 01 02 03 04 05, buf gets 04 05 and the result is 6,
	 * header included. Reading stops on an empty read, once 100 bytes are counted, or on an
	 * exception.
	 */
	private int receiveData(byte[] buf){
		int recvTotal = 0;
		int recvLen = 0;
		byte startTag = (byte) 0xbb;
		byte[] readBuf = new byte[100];
		
		try{
			do{
					recvLen = mPort.read(readBuf, 100);		
					if (recvLen > 0){			
						for (int i=0; i<recvLen; i++){
							if (recvTotal == 0 && readBuf[i] != startTag){
								continue;
							}
							if ( recvTotal < 4){				
							}else{
								buf[recvTotal-4] = readBuf[i]; //del the first 4 bytes received
							}
							recvTotal++;		
						}
					}
				
		   }while (recvLen > 0 && recvTotal < 100) ;
			
		}catch (Exception e) {
			Log.e(TAG, e.toString());
			
		}
		return recvTotal;
	}
	
	
	/**
	 * Fills fixed model, version and day strings and takes the serial from HhcApp.getSerialNo();
	 * it always returns true, so openDevice succeeds whenever the port opens.
	 */
	private boolean readInfo(){
		mUsbModel = "M195";
		mUsbSN = HhcApp.getSerialNo();
		mUsbSwVer = "V1.0";
		mProductionDay = "00000000";
		mSaleDay = "00000000";
		
		return true;
	}
	
	/**
	 * Tries up to four times, first with cmd1 and then with cmd2 (cmd1 without its first byte),
	 * waiting 200 ms before each read. The first reply with a non-zero count sets the state from
	 * stateBuf[1]: 0 is NOT_USED, 1 is USED and anything else is ABNORMAL. Without a reply the
	 * state stays UNKNOWN, and an exception only ends that attempt.
	 */
	private void readAdapterState(){
		byte[] cmd1 = new byte[5];
		byte[] cmd2 = new byte[4];
		byte[] stateBuf = new byte[100];
	
		cmd1[0] = (byte)0xf0;
		cmd1[1] = (byte)0xaa;
		cmd1[2] = (byte)0x02;
		cmd1[3] = (byte)0x00;
		cmd1[4] = (byte)0xac;
		
		cmd2[0] = (byte)0xaa;
		cmd2[1] = (byte)0x02;
		cmd2[2] = (byte)0x00;
		cmd2[3] = (byte)0xac;
		
		m24VState = Usb24VState.UNKNOWN;
		for (int i=0; i<4; i++) {
			try {
				if ( i < 2) {
					mPort.write(cmd1, 100);
				} else {
					mPort.write(cmd2, 100);
				}
				
				SystemClock.sleep(200);
				
				int recvLen = receiveData(stateBuf);
				if (recvLen > 0) {
					if (stateBuf[1] == 0) {
						m24VState = Usb24VState.NOT_USED;
					} else if (stateBuf[1] == 1) {
						m24VState = Usb24VState.USED;
					} else {
						m24VState = Usb24VState.ABNORMAL;
					}
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * Needs mPort set; UsbManager.openDevice returns null, for example without permission for the
	 * device, and mPort then stays set but unopened.
	 */
	private boolean openDevice() {		
		boolean ret = false;
		UsbDeviceConnection connection = mUsbManager.openDevice(mPort.getDriver().getDevice());
		
		if (connection == null) {
			Log.e(TAG, "Opening device failed");
			ret = false;
		} else {
			try {	
				mPort.open(connection);
				mPort.setParameters(1200, 8, 1, 1);
				// Purging both buffers keeps stale bytes from being taken as a reply, and clearing
				// mHasSend makes receive wait for a fresh send.
				mPort.purgeHwBuffers(true, true);
				mHasSend = false;
				if (readInfo()) {
					ret = true;
				} else {
					mPort.close();
					mPort = null;
					ret = false;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				try {
					mPort.close();
				} catch (Exception ex) {
					
				}
				mPort = null;
				
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Does nothing when already open; otherwise it uses only the first driver and its first port,
	 * and with no driver mOpenState stays false while mPort and mName keep their values.
	 */
	private void UsbAdapterOpen(Context context) {
		
		if (!mOpenState) {
			final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
			
			for (final UsbSerialDriver driver : drivers) {
				UsbDevice device = driver.getDevice();
				mName = String.format("Vendor %s Product %s", HexDump.toHexString((short) device.getVendorId()), HexDump.toHexString((short) device.getProductId()));
				mPort = driver.getPorts().get(0);
				mOpenState = openDevice();
				return;
			}
		}
		
		
	}
	
	public void UsbCheckLicense(String adapterSn) {
		
	}
	
	
		
	/**
	 * Called again with the same channel, it returns early when the master is already connected to
	 * a peer (with an alert) or when the slave is in any state but disconnected; otherwise it
	 * opens and starts the native link.
	 */
	public boolean UsbAdapterConnect(Context context, UsbChannelType channelType) {
		
		if (channelType == mChannelType) {
			if (mChannelType == UsbChannelType.USB_CHANNEL_MASTER && mConnectionState == OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER) {
				Utils.Alert(context, R.string.connect_has_connected);
				return mOpenState;
			} else if (mChannelType == UsbChannelType.USB_CHANNEL_SLAVE && mConnectionState != OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED) {
				return mOpenState;
			}
		} else {
			mChannelType = channelType;
		}
	
		//usb adaptor set active.
		setActiveAdapter(this);
		
		UsbAdapterOpen(context);
		if (mOpenState) {
			UsbCheckLicense(mUsbSN);
			if (mChannelType == UsbChannelType.USB_CHANNEL_MASTER) {
				// The master is marked connected to the peer as soon as the port opens, while the
				// slave starts as CONNECTING.
				mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER;
				
				hartL2OtgOpenMaster();
				EventBus.getDefault().postSticky(ConnectionTo.USB);
				Utils.Alert(context, R.string.connect_usb_success);
			} else if (mChannelType == UsbChannelType.USB_CHANNEL_SLAVE) {
				mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_CONNECTING;
				// The slave is opened with the fixed host, the adapter serial and an empty third
				// argument.
				hartL2OtgOpenSlave(REMOTE_ADAPTOR_ADDRESS, mUsbSN, "");
				EventBus.getDefault().postSticky(ConnectionTo.USB);
			}

			//read the output state of adaptor
			readAdapterState();
			
			if (m24VState == Usb24VState.USED) {
				Utils.Alert(context, R.string.state_output_24v);
			} else if (m24VState == Usb24VState.ABNORMAL) {
				Utils.Alert(context, R.string.state_output_24v_abnormal);
			}
		} else {
			// A failed open resets everything, including the channel type just set, so the next
			// call starts from USB_CHANNEL_NULL.
			resetInfo();
			Utils.Alert(context, R.string.open_usb_fail);
		}
		
		return mOpenState;
	}
	
	/**
	 * Stops only the native link and the channel; the serial port stays open and mOpenState stays
	 * true.
	 */
	public void UsbAdapterDisconnect() {	
		hartL2OtgClose();
		mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
		mChannelType = UsbChannelType.USB_CHANNEL_NULL;
		EventBus.getDefault().postSticky(ConnectionTo.NULL);
	}
	
	/**
	 * Copies the serial, then clears the same fields as resetInfo and closes the port, but neither
	 * closes the native link nor posts ConnectionTo.NULL. An already open port is reused and then
	 * closed, ending any connection on it. Returns an empty string when no port opens.
	 */
	public String UsbAdapterReadSn(Context context) {
		String usbSn = "";
		
		UsbAdapterOpen(context);
		if (mOpenState) {
			usbSn = mUsbSN;
		}
		
		//for close  adapter port
		mName = "";
		mUsbModel = "";
		mUsbSN = "";
		mUsbSwVer = "";
		m24VState = Usb24VState.NOT_USED;
		if (mPort != null) {
			try {
				mPort.close();
			} catch (Exception e) {
				
			}
		}
		mPort = null;
		mOpenState = false;
		mHasSend = false;
		mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
		mChannelType = UsbChannelType.USB_CHANNEL_NULL;
		
		return usbSn;
	}
	
	/**
	 * mHasSend is set before the write, so receive is enabled even if the write throws.
	 */
	public void send(byte[] data, int timeout) {
		if(mOpenState) {
			try {
				
				mHasSend = true;
				mPort.write(data, timeout);
				
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * Returns 0 when closed or before any send; otherwise it appends chunks read into mHartBuf
	 * until an empty read or a chunk that would overflow data, which is dropped. For a 64-byte
	 * data and chunks of 40 then 30 bytes, the result is 40.
	 */
	public int receive(byte[] data) {
		int totalLen = 0;
		if (!mOpenState) {
			return 0;
		}
		
		if (!mHasSend) {
			return 0;
		}
		
		try {
			int recvLen = 0;
			do {
				recvLen = mPort.read(mHartBuf, 80);
				if (recvLen > 0 && (totalLen + recvLen) <= data.length) {
					System.arraycopy(mHartBuf, 0, data, totalLen, recvLen);
					totalLen += recvLen;
				} else {
					break;
				}
			}while (recvLen > 0);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return totalLen;
	}
	
	/**
	 * In this class only the master path sets CONNECTED_PEER, so a slave link reports false here.
	 */
	public boolean isConnected() {	
		return mConnectionState == OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER;
	}
	
	/**
	 * Maps codes 0 to 3 to sticky state events without changing mConnectionState; any other code
	 * posts nothing.
	 */
	public void slaveStateChange(int state) {
		switch (state) {
		case 0:
			EventBus.getDefault().postSticky(OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED);
			break;
		case 1:
			EventBus.getDefault().postSticky(OtgRemoteConnectionState.OTG_REMOTE_CONNECTING);
			break;
		case 2:
			EventBus.getDefault().postSticky(OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_SERVER);
			break;
		case 3:
			EventBus.getDefault().postSticky(OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER);
			break;
		}
	}
	
	/**
	 * UNKNOWN is set before the state query and kept when no reply arrives.
	 */
	public enum Usb24VState {
		UNKNOWN,
		NOT_USED,
		USED,
		ABNORMAL
	}
}
