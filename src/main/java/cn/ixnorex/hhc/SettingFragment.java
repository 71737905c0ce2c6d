/*
 * Shows the app's settings screen from an XML preference resource and keeps it in step with the
 * stored values. Each of the three list preferences shows its selected entry as its summary, and
 * clicking the operation-log item opens a log list. While the fragment is resumed, it listens for
 * preference changes; every change refreshes the summaries and calls MySettings.applyToEngine() so
 * the new values take effect.
 */
package cn.ixnorex.hhc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * 设置核心类
 * 
 *
 */
public class SettingFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Opens LogListActivity with the extra "logType" set to "op", and returns true so the click
	 * counts as handled.
	 */
	private Preference.OnPreferenceClickListener mOnOpenOpLog = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {

			Intent intent = new Intent(getActivity(), LogListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("logType", "op");
			intent.putExtras(bundle);
			startActivity(intent);
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.setting_activity);

		// Must run after addPreferencesFromResource, because findPreference only finds keys once
		// the XML is loaded; a missing "prefOpLog" key would throw a NullPointerException.
		setClickListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Summaries are refreshed before the listener is registered, so values changed while the
		// screen was paused are shown too.
		updatePreference();
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the registration in onResume, so changes are only handled
		// while the screen is visible.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		updatePreference();
		MySettings.applyToEngine();
	}

	private void setClickListener() {
		findPreference("prefOpLog")
				.setOnPreferenceClickListener(mOnOpenOpLog);
	}

	private void updatePreference() {
		ListPreference operationLang = (ListPreference) findPreference("prefMenuLanguage");
		ListPreference varInStatusBar = (ListPreference) findPreference("prefVarInStatusBar");
		ListPreference hhcRole = (ListPreference) findPreference("prefHhcRole");

		// Each summary becomes the display text of the currently selected entry rather than its
		// stored value.
		operationLang.setSummary(operationLang.getEntry());
		varInStatusBar.setSummary(varInStatusBar.getEntry());
		hhcRole.setSummary(hhcRole.getEntry());

	}
}
