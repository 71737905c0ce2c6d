/*
 * Turns the phone's Wi-Fi access point on, as a WPA-PSK network with the given name and password,
 * or off. Both go through WifiManager's setWifiApEnabled, reached by reflection because the public
 * API lacks it. startHotSpot switches the phone's own Wi-Fi client off before enabling the access
 * point. Any reflection failure is logged and reported as false.
 */
package cn.ixnorex.hhc.wifiAdapter;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

import org.androidannotations.annotations.EBean;

/**
 * Switches the phone's Wi-Fi access point, which the adapter joins for remote assistance.
 */
@EBean
public class WifiApAdmin {
	private static final String TAG = WifiApAdmin.class.getSimpleName();
	private final WifiManager mWifiManager;

	public WifiApAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
	}

	public void startHotSpot(String ssid, String password) {
		// The access point can't run while the phone is a Wi-Fi client.
		mWifiManager.setWifiEnabled(false);

		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.preSharedKey = password;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		setWifiApEnabled(config, true);
	}

	public void closeHotSpot() {
		setWifiApEnabled(null, false);
	}

	private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		try {
			// closeHotSpot passes a null config, since switching off needs none; the method's
			// boolean result is returned as is.
			Method method = WifiManager.class.getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			return (Boolean) method.invoke(mWifiManager, config, enabled);
		} catch (Exception e) {
			Log.e(TAG, "access point not switched: " + e);
			return false;
		}
	}
}
