/*
 * Fills the about screen for the adapter. On creation it loads the preference layout, fetches the
 * adapter's device-info JSON from the WifiAdapterOm singleton, and writes its hardware version,
 * software version and serial number into preference summaries. If the singleton reports a newer
 * version, the software version summary is extended with that version name. Otherwise the version
 * row's click listener is cleared.
 */
package cn.ixnorex.hhc;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import cn.ixnorex.hhc.wifiAdapter.WifiAdapterOm;

import org.json.JSONObject;

public class AboutAdapterFragment extends PreferenceFragment {

	private static final String TAG = "AboutAdapterFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.about_adapter_activity);
		getAdapterDeviceInfo();
	}

	private void updatePreference(String deviceInfoJson) {
		try {
			JSONObject deviceInfo = new JSONObject(deviceInfoJson);
			// 设置硬件版本号
			String hwVersionName = deviceInfo.getString("hwVersionName");
			Preference hwVer = findPreference("prefAdapterHwVersion");
			hwVer.setSummary(hwVersionName);

			// 设置软件版本号
			String versionName = deviceInfo.getString("versionName");
			Preference ver = findPreference("prefAdapterVersion");
			ver.setSummary(versionName);

			// 设置序列号
			String sn = deviceInfo.getString("sn");
			Preference snPreference = findPreference("prefAdapterSn");
			snPreference.setSummary(sn);

			// The summary set just above is overwritten here. For versionName "1.0" and
			// newVersionName "1.1", the summary becomes "1.0" followed by the
			// about_adapter_new_version string and then "1.1".
			if (WifiAdapterOm.getInstance().hasNewVersion()) {
				String newVersionName = WifiAdapterOm.getInstance().getNewVersionName();
				ver.setSummary(versionName + getString(R.string.about_adapter_new_version) + newVersionName);
			} else {
				ver.setOnPreferenceClickListener(null);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private void getAdapterDeviceInfo() {
		String adapterInfo = WifiAdapterOm.getInstance().getAdapterInfo();
		updatePreference(adapterInfo);
	}

}
