/*
 * Hosts one fragment full-screen. onCreate sets the optional title and, on a fresh start only,
 * puts the fragment from createFragment into the content view. Subclasses such as
 * AboutAdapterActivity override createFragment rather than naming a class in the extra.
 */
package cn.ixnorex.hhc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * A screen that shows one fragment: the one named by the extra EXTRA_FRAGMENT, under the title
 * EXTRA_TITLE.
 */
public class FragmentHostActivity extends MyBaseActivity {
	public static final String EXTRA_FRAGMENT = "fragment";
	public static final String EXTRA_TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		}
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, createFragment()).commit();
		}
	}

	protected Fragment createFragment() {
		return Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
