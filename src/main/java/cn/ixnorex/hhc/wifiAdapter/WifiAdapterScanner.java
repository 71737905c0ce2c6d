/*
 * Scans for Wi-Fi networks and hands the listener a WifiAdapter for each SSID that contains "IVY-"
 * or starts with "HART-". scan() clears the shared mAdapterList and starts a system scan. Results
 * reach WifiScanReceiver only while it is registered, between onResume() and onPause(). The
 * receiver refills the same list and passes it to the listener.
 */
package cn.ixnorex.hhc.wifiAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import cn.ixnorex.hhc.AdapterScanner;
import cn.ixnorex.hhc.HhcApp;
import cn.ixnorex.hhc.HhcNative;

import java.util.ArrayList;
import java.util.List;

public class WifiAdapterScanner implements AdapterScanner {
	private Listener mListener;
	private WifiManager mWifiService;
	private WifiScanReceiver mWifiReceiver;
	private List<WifiAdapter> mAdapterList = new ArrayList<WifiAdapter>();
	
	public WifiAdapterScanner(Context context, Listener listener) {
		mListener = listener;
		mWifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Constructing the scanner switches Wi-Fi on as a side effect.
		mWifiService.setWifiEnabled(true);
		mWifiReceiver = new WifiScanReceiver();
	}

	@Override
	public void scan() {
		// Clears the previous matches first.
		mAdapterList.clear();
		mWifiService.startScan();
	}

	@Override
	public void onResume() {
		HhcApp.getInstance().registerReceiver(mWifiReceiver,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	@Override
	public void onPause() {
		// Must follow a matching onResume(), because Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered.
		HhcApp.getInstance().unregisterReceiver(mWifiReceiver);
	}
	
	class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            List<ScanResult> wifiScanList = mWifiService.getScanResults();
            // Each broadcast brings the whole current result list, so it replaces the matches.
            mAdapterList.clear();
            for (ScanResult r : wifiScanList) {
            	// The prefixes are tested differently: "MY-IVY-01" matches because contains()
            	// searches anywhere, while "X-HART-1" does not because "HART-" must begin the
            	// SSID.
            	if (r.SSID.contains("IVY-") || r.SSID.startsWith("HART-")) {
            		mAdapterList.add(new WifiAdapter(r.SSID));
            	} else {
            		// Only non-matching SSIDs are logged.
            		HhcNative.log(r.SSID);
            	}
            }
            
            // The listener receives this same list instance, which the next scan() or broadcast
            // clears.
            mListener.onScanFinish(mAdapterList);
        }
    }

}
