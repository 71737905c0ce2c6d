package cn.ixnorex.hhc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, as SettingFragment edits them (defaults as in R.xml.setting_activity).
 */
public final class MySettings {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance());
	}

	/** "中文" or another language of R.array.menuLanguageValues. */
	public static String getMenuLanguage() {
		return prefs().getString("prefMenuLanguage", "English");
	}

	/** 1 loop current, 2 PV, 3 AO. */
	public static int getVarInStatusBar() {
		// List preferences store strings; parseInt throws if the stored value is not a number.
		return Integer.parseInt(prefs().getString("prefVarInStatusBar", "2"));
	}

	/** 0 may only read, higher roles may write. */
	public static int getHhcRole() {
		// Defaults to role 1, which may write.
		return Integer.parseInt(prefs().getString("prefHhcRole", "1"));
	}

	/** Hands the language and the role to the engine. */
	static void applyToEngine() {
		HhcNative.setLang(getMenuLanguage());
		HhcNative.setRole(getHhcRole());
	}
}
