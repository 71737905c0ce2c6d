package cn.ixnorex.hhc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The cover pages shown at the first launch; the last one's start button opens the main screen.
 */
public class CoverActivity extends FragmentActivity {
	/**
	 * One cover page per layout; the pager's page count and order follow this array.
	 */
	private static final int[] PAGES = { R.layout.cover_page_1, R.layout.cover_page_2,
			R.layout.cover_page_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover_activity);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// The pager keeps fragments it has made, so this runs once per page position, not
				// on every swipe.
				return CoverFragment.newInstance(PAGES[position]);
			}

			@Override
			public int getCount() {
				return PAGES.length;
			}
		});
	}

	/** While in front it is HhcApp's current activity, as MyBaseActivity's screens are (it needs FragmentActivity). */
	@Override
	protected void onResume() {
		super.onResume();
		HhcApp.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		// Cleared only while this is still the current one, so a screen that has already set
		// itself stays current.
		if (HhcApp.getCurrentActivity() == this) {
			HhcApp.setCurrentActivity(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops this screen from HhcApp's list of activities before it is gone.
		HhcApp.removeActivity(this);
		super.onDestroy();
	}
}
