/*
 * Static front for a native UDP channel to a HART adapter, aimed either at the local adapter
 * address or at a remote relay host. Each connect or disconnect calls the native layer and then
 * posts a sticky AdapterEvent.ConnectionTo, so that subscribers see the latest target. The adapter
 * id and pair code last used for a connection are kept in static fields for the getters, and a
 * local connection resets them to the defaults.
 */
package cn.ixnorex.hhc.wifiAdapter;

import android.provider.Settings;

import cn.ixnorex.hhc.AdapterEvent;
import cn.ixnorex.hhc.HhcApp;

import de.greenrobot.event.EventBus;

public final class UdpHartChannel {
	// The property points the adapter's address elsewhere, e.g. at this machine in tests.
	public static final String LOCAL_ADAPTOR_ADDRESS = System.getProperty("hhc.adapter.ip", "192.168.10.1");
	public static final String REMOTE_ADAPTOR_ADDRESS = "relay.example";
	public static final String DEFAULT_ADAPTER_ID = "000000";
	public static final String DEFAULT_PAIR_CODE = "PAIR_CODE_PLACEHOLDER";
	private static final String TAG = "UdpHartChannel";
	private static String mAdapterId = DEFAULT_ADAPTER_ID;
	private static String mPairCode = DEFAULT_PAIR_CODE;
	/**
	 * The id and pair code are stored before the native call, and the sticky REMOTE event is
	 * posted whatever that call returns.
	 */
	public static void connectToRemote(String adapterId, String pairCode) {
		mAdapterId = adapterId;
		mPairCode = pairCode;
		// The device's ANDROID_ID is passed to the native layer along with the target address and
		// credentials.
		String androidId = Settings.Secure.getString(HhcApp.getInstance().getContentResolver(), 
				Settings.Secure.ANDROID_ID); 
		hartL2UdpConnect(androidId, REMOTE_ADAPTOR_ADDRESS, adapterId, pairCode);
		EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.REMOTE);
	}
	
	public static void connectToLocal() {
		mAdapterId = DEFAULT_ADAPTER_ID;
        mPairCode = DEFAULT_PAIR_CODE;
		String androidId = Settings.Secure.getString(HhcApp.getInstance().getContentResolver(), 
				Settings.Secure.ANDROID_ID); 
		hartL2UdpConnect(androidId, LOCAL_ADAPTOR_ADDRESS, DEFAULT_ADAPTER_ID, DEFAULT_PAIR_CODE);
		EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.LOCAL);
	}
	
	/**
	 * mAdapterId and mPairCode are left as they were, so the getters still return the last values
	 * after a disconnect.
	 */
	public static void connectToNull() {
		hartL2UdpDisconnect();
		EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.NULL);
	}
	
	public static String getAdapterId() {
		return mAdapterId;
	}
	
	public static String getAdapterPairCode() {
		return mPairCode;
	}
	
	/**
	 * Asks the native layer on every call; nothing is cached on the Java side.
	 */
	public static int getState() {
		return hartL2UdpGetConnectionState();
	}
	
	/**
	 * These run in a native library that must be loaded before any of them is called; otherwise
	 * UnsatisfiedLinkError is thrown.
	 */
	private static native int hartL2UdpConnect(String androidId, String adapterIp, String id, String pairCode);
    private static native int hartL2UdpDisconnect();
    private static native int hartL2UdpGetConnectionState();
	
}
