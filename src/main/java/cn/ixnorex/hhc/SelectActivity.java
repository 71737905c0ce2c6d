/*
 * Shows the home grid, whose images and labels come from GRID_IMAGES and the home_grid_texts array
 * at the same position. A click's position decides whether it starts the main screen with a
 * connect type, hosts a fragment through FragmentHostActivity, or opens the mall URL. Each resume
 * refreshes the two ad images, and the back key needs a second press within EXIT_INTERVAL to exit.
 */
package cn.ixnorex.hhc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * The home grid: the four ways to reach an adapter, then licence, settings, help and the mall.
 */
public class SelectActivity extends MyBaseActivity {
	private static final long EXIT_INTERVAL = 2000;
	private static final int[] GRID_IMAGES = { R.drawable.img_wifi, R.drawable.img_usb,
			R.drawable.img_bluetooth, R.drawable.img_remote, R.drawable.img_license,
			R.drawable.img_setting, R.drawable.img_help, R.drawable.img_mall };
	/**
	 * Grid positions 0 to 3, in this order, map to these connect types.
	 */
	private static final String[] CONNECT_TYPES = { "wifi", "usb", "ble", "remote" };
	/**
	 * Positions 4 to 6 map to these fragments, e.g. position 5 gives FRAGMENTS[1],
	 * SettingFragment.
	 */
	private static final Class<?>[] FRAGMENTS = { LicenseFragment.class, SettingFragment.class,
			HelpFragment.class };

	private String[] mTexts;
	/**
	 * Uptime of the last back press that only showed the toast. It starts at 0, so once uptime
	 * passes two seconds the first press only warns.
	 */
	private long mBackPressedAt = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_activity);
		HhcApp.setInitState(true);

		mTexts = getResources().getStringArray(R.array.home_grid_texts);
		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(new GridAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onGridItemClick(position);
			}
		});

		// The cover pages show once, at the first launch.
		SharedPreferences sf = getSharedPreferences("config", Context.MODE_PRIVATE);
		if (sf.getBoolean("firstLaunch", true)) {
			sf.edit().putBoolean("firstLaunch", false).apply();
			startActivity(new Intent(this, CoverActivity.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showAd(0, (ImageView) findViewById(R.id.ad_1), HhcApp.getAd1Name());
		showAd(1, (ImageView) findViewById(R.id.ad_2), HhcApp.getAd2Name());
	}

	private void showAd(final int adId, ImageView view, String fileName) {
		File file = new File(HhcApp.getDocDir() + fileName);
		// An ad shows only when VersionManager reports it valid (non-zero) and its image file
		// exists in the doc folder. Otherwise the view is hidden, which also clears one shown on
		// an earlier resume.
		if (VersionManager.getInstance().isAdValid(adId) == 0 || !file.exists()) {
			view.setVisibility(View.GONE);
			return;
		}
		view.setImageURI(Uri.fromFile(file));
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link URL is looked up at click time, not when the ad is shown.
				openUrl(VersionManager.getInstance().getAdLinkUrl(adId));
			}
		});
	}

	private void openUrl(String url) {
		// An empty URL does nothing, so an ad or mall entry without a link is inert.
		if (url.length() > 0) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	void onGridItemClick(int position) {
		Intent intent;
		if (position < CONNECT_TYPES.length) {
			intent = new Intent(this, MainActivity_.class);
			intent.putExtra("title", mTexts[position]);
			intent.putExtra("connectType", CONNECT_TYPES[position]);
		} else if (position < CONNECT_TYPES.length + FRAGMENTS.length) {
			intent = new Intent(this, FragmentHostActivity.class);
			intent.putExtra(FragmentHostActivity.EXTRA_FRAGMENT,
					FRAGMENTS[position - CONNECT_TYPES.length].getName());
			intent.putExtra(FragmentHostActivity.EXTRA_TITLE, mTexts[position]);
		} else {
			openUrl(HhcApp.getMallUrl());
			return;
		}
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long now = SystemClock.uptimeMillis();
			// E.g. presses at uptime 10000 and 11500 differ by 1500 < 2000, so the second exits; a
			// slower press only resets the timestamp and toasts again.
			if (now - mBackPressedAt < EXIT_INTERVAL) {
				HhcApp.onExit();
			} else {
				mBackPressedAt = now;
				Toast.makeText(this, R.string.press_to_exit, Toast.LENGTH_SHORT).show();
			}
			// Back is always consumed here, so the default finish never runs on this screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTexts.length;
		}

		@Override
		public Object getItem(int position) {
			return mTexts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.grid_item, parent, false);
			((ImageView) item.findViewById(R.id.iv_item)).setImageResource(GRID_IMAGES[position]);
			((TextView) item.findViewById(R.id.tv_item)).setText(mTexts[position]);
			return item;
		}
	}
}
