package cn.ixnorex.hhc.wifiAdapter;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.ixnorex.hhc.HhcApp;
import cn.ixnorex.hhc.bleAdapter.BleAdapter;
import cn.ixnorex.hhc.utils.Utils;

/**
 * A Wi-Fi adapter, named by its SSID. It is licensed and watched as a BleAdapter is; connecting
 * joins its network and opens the HART channel to it, and reconnectLastWifi returns to the
 * network the phone left.
 */
public class WifiAdapter extends BleAdapter {

	/**
	 * -1 means there is no network to return to. The field is static, so all adapters share it.
	 */
	private static int mLastNetworkId = -1;

	public WifiAdapter(String ssid) {
		super(ssid);
	}

	private static WifiManager wifiManager() {
		return (WifiManager) HhcApp.getInstance().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	protected void connectToAdapter(Context context) {
		WifiManager wifi = wifiManager();
		WifiInfo current = wifi.getConnectionInfo();
		// Only a network that isn't an adapter's is remembered, so moving between adapters still
		// returns to the phone's own network.
		if (current != null && !Utils.isConnectedToAdapter()) {
			mLastNetworkId = current.getNetworkId();
		}

		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID in double quotes; KeyMgmt.NONE makes this an open
		// network.
		config.SSID = "\"" + getName() + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifi.enableNetwork(wifi.addNetwork(config), true);

		super.connectToAdapter(context);
		UdpHartChannel.connectToLocal();
	}

	public void reconnectLastWifi() {
		if (mLastNetworkId != -1) {
			wifiManager().enableNetwork(mLastNetworkId, true);
			// Cleared so a second call doesn't switch networks again.
			mLastNetworkId = -1;
		}
	}
}
