/*
 * Represents an adapter found by Wi-Fi scan and named by its network name, where the text after
 * the first four characters is its serial number. connect checks the stored license for that
 * serial and downloads it over the internet when it is not valid. Only a valid license makes this
 * the active adapter. Activation also registers one static receiver for connectivity broadcasts,
 * which turns changes in Utils.isConnectedToAdapter() into sticky CONNECTED or DISCONNECTED events
 * on the default EventBus.
 */
package cn.ixnorex.hhc.bleAdapter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.ixnorex.hhc.Adapter;
import cn.ixnorex.hhc.AdapterEvent;
import cn.ixnorex.hhc.HhcApp;
import cn.ixnorex.hhc.LicenseManager;
import cn.ixnorex.hhc.R;
import cn.ixnorex.hhc.utils.Utils;

import de.greenrobot.event.EventBus;

public class BleAdapter extends Adapter {

	private final String mName;
	
	/**
	 * Last state the receiver reported, shared by all instances, so each change is posted once
	 * however many adapters exist; starting false means a first broadcast while disconnected posts
	 * nothing.
	 */
	static boolean mConnectivity = false;
	BluetoothManager mBleManager;
	private BluetoothDevice mDevice = null;
	private BluetoothAdapter mBtAdapter = null;
	
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Posting only on a change, and sticky, lets subscribers that register later still
			// receive the latest state.
			if (Utils.isConnectedToAdapter()) { 
				if (!mConnectivity) {
					mConnectivity = true;
					EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.CONNECTED);
				}
			} else {
				if (mConnectivity) {
					mConnectivity = false;
					EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.DISCONNECTED);
				}
			}	
		}		
	};
	
	public BleAdapter(String name) {
		mName = name;
		mBleManager = (BluetoothManager)HhcApp.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
		if(mBleManager != null){
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}
	
	protected void connectToAdapter(Context context) {
		subscribeWifiStateEvent();

		setActiveAdapter(this);
	}
	
	private boolean isAdapterNetwork(String ssid) {
		if (ssid == null) {
			return false;
		}
		return ssid.startsWith("HART-") || ssid.startsWith("\"HART-");
	}
	
	@Override
	public void connect(final Context context) {
		
		// The name needs at least four characters or substring throws; for "IVY-0815" the serial
		// is "0815".
		final String adapterSn = mName.substring(4);
		if (R.string.license_manager_state_valid == LicenseManager.getLicenseState(adapterSn)) {
			// context must be an Activity, since it is cast and finished on both the cached and
			// the downloaded license path.
			connectToAdapter(context);
			((Activity) context).finish();
		} else {
			
			Utils.enableInternet();
			
			// On result 0 the license is read again; a still invalid state, or a non-zero result,
			// is shown as an alert and no connection is made.
			LicenseManager.downloadLicense(context, adapterSn, true, new LicenseManager.OnLicenseCheckFinish() {
				@Override
				public void onLicenseCheckFinish(int result) {
					if (result == 0) {
						int licenseState = LicenseManager.getLicenseState(adapterSn);
						if (licenseState != R.string.license_manager_state_valid) {
							Utils.Alert(context, licenseState);
						} else {
							connectToAdapter(context);
							((Activity) context).finish();
						}
					} else {
						Utils.Alert(context, result);
					}
				}
			});
		}
	}
	
	private void subscribeWifiStateEvent() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The shared static receiver is registered on every connect; an earlier registration is
		// dropped first, so registrations do not pile up.
		try {
			HhcApp.getInstance().unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		}
		HhcApp.getInstance().registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public String getSn() {
		return mName.substring(4);
	}

	@Override
	public String getVer() {
		return "1.0";
	}
}
