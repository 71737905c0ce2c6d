package cn.ixnorex.hhc;

import android.app.Activity;

/**
 * Base of the app's screens: while one is in front it is HhcApp's current activity, which the
 * engine's dialogs (MyWidget), VersionManager and the adapters show their dialogs on.
 */
public class MyBaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		HhcApp.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		// Cleared only while this is still the current one, so a screen that has already taken
		// over stays current.
		if (HhcApp.getCurrentActivity() == this) {
			HhcApp.setCurrentActivity(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		HhcApp.removeActivity(this);
		super.onDestroy();
	}
}
