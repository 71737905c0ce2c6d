package cn.ixnorex.hhc;

import android.app.Fragment;

/**
 * Shows the connected Wi-Fi adapter's versions and serial number.
 */
public class AboutAdapterActivity extends FragmentHostActivity {

	/**
	 * Always hosts AboutAdapterFragment; the EXTRA_FRAGMENT extra is never read.
	 */
	@Override
	protected Fragment createFragment() {
		return new AboutAdapterFragment();
	}
}
