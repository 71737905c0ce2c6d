/*
 * Finds adapters by Wi-Fi scan: the constructor turns Wi-Fi on, scan() clears the list and starts
 * a system scan, and results arrive through a receiver registered only between onResume() and
 * onPause(), so onPause() must follow an onResume(). Matching networks become BleAdapter objects
 * handed to the listener.
 */
package cn.ixnorex.hhc.bleAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import cn.ixnorex.hhc.AdapterScanner;
import cn.ixnorex.hhc.HhcApp;

import java.util.ArrayList;
import java.util.List;

public class BleAdapterScanner implements AdapterScanner {
	private List<BleAdapter> mAdapterList;
	private WifiManager mWifiService;
	private Listener mListener;
	private WifiScanReceiver mWifiReceiver;

	public BleAdapterScanner(Context context, Listener listener) {
		mAdapterList = new ArrayList<BleAdapter>();
		
		mListener = listener;
		mWifiService = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mWifiService.setWifiEnabled(true);
		mWifiReceiver = new WifiScanReceiver();
	}
	
	@Override
	public void scan() {
		// The listener is given this same list object, so it is emptied here and refilled on the
		// next results broadcast.
		mAdapterList.clear();
		mWifiService.startScan();
	}

	@Override
	public void onResume() {
		HhcApp.getInstance().registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	@Override
	public void onPause() {
		HhcApp.getInstance().unregisterReceiver(mWifiReceiver);
	}
	
	class WifiScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			List<ScanResult> wifiScanList = mWifiService.getScanResults();
			// Each broadcast brings the whole current result list, so it replaces the matches.
			mAdapterList.clear();
			for (ScanResult network : wifiScanList) {
				// An SSID containing "IVY-" anywhere, or starting with "HART-", counts as an
				// adapter; the SSID is kept unchanged as its name.
				if (network.SSID.contains("IVY-") || network.SSID.startsWith("HART-")) {
					mAdapterList.add(new BleAdapter(network.SSID));				
				}
			}
			// The listener is called once per results broadcast, with that broadcast's matches.
			mListener.onScanFinish(mAdapterList);
		}
	}
}
