package cn.ixnorex.hhc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixnorex.hhc.bleAdapter.BleAdapterScanner;
import cn.ixnorex.hhc.wifiAdapter.WifiAdapterScanner;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * Scans for Wi-Fi (or, for "ble", Bluetooth) adapters and lets the user pick one to connect.
 */
@EActivity(R.layout.adapter_list_activity)
public class AdapterListActivity extends MyBaseActivity implements
		AdapterScanner.Listener {

	@ViewById(R.id.titleDeviceList)
	TextView mTitle;
	@ViewById(R.id.deviceListProgressBar)
	ProgressBar mProgress;
	@ViewById(R.id.adapterList)
	ListView mDevicesListView;
	@ViewById(R.id.btnScanAdapter)
	Button mBtnScan;

	private ArrayAdapter<String> mAdapterArrayAdapter;
	/**
	 * The scanner holds this activity as context and listener, so it lives no longer than it.
	 */
	AdapterScanner mScanner;
	/**
	 * Static, so a newer activity instance replaces it and it outlives the activity. Row
	 * positions map straight into this list: it holds the adapter of each row, in row order.
	 */
	static List<? extends Adapter> mAdapters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("ble".equals(getIntent().getStringExtra("connectType"))) {
			mScanner = new BleAdapterScanner(this, this);
		} else {
			mScanner = new WifiAdapterScanner(this, this);
		}
	}

	@AfterViews
	void afterCreateViews() {
		// 设置窗口宽度为屏幕宽度的0.8倍
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// For example, a 1080 pixel wide screen gives a window 864 pixels wide.
		lp.width = (int) (dm.widthPixels * 0.8);
		getWindow().setAttributes(lp);

		mAdapterArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		mDevicesListView.setAdapter(mAdapterArrayAdapter);
		scan();
	}

	@Override
	public void onResume() {
		super.onResume();
		mScanner.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mScanner.onPause();
	}

	/**
	 * The scan button is hidden until onScanFinish, so a second scan cannot start while one is
	 * running.
	 */
	void scan() {
		setTitle(R.string.device_list_title_scanning);
		mProgress.setIndeterminate(true);
		mBtnScan.setVisibility(View.GONE);
		mScanner.scan();
	}

	@Override
	public void setTitle(int res) {
		mTitle.setText(getString(res));
	}

	@Click({ R.id.btnScanAdapter })
	void onScanAdapter() {
		scan();
	}

	@ItemClick({ R.id.adapterList })
	void adapterListItemClicked(int row) {
		mAdapters.get(row).connect(this);
	}

	@Override
	public void onScanFinish(List<? extends Adapter> adapters) {
		mProgress.setIndeterminate(false);
		mBtnScan.setVisibility(View.VISIBLE);
		List<Adapter> shown = new ArrayList<Adapter>();
		mAdapterArrayAdapter.clear();
		if (!adapters.isEmpty()) {
			setTitle(R.string.device_list_select_device);
			for (Adapter adapter : adapters) {
				// Adds each name only once, so repeated names collapse into a single row, which
				// connects the first adapter of that name.
				if (-1 == mAdapterArrayAdapter.getPosition(adapter.getName())) {
					mAdapterArrayAdapter.add(adapter.getName());
					shown.add(adapter);
				}
			}
		} else {
			setTitle(R.string.device_list_no_device);
			cannotScanTip();
		}
		mAdapters = shown;
		mAdapterArrayAdapter.notifyDataSetChanged();
	}
	
	private void cannotScanTip() {
		SharedPreferences sf = getSharedPreferences("config", Context.MODE_PRIVATE);
        // The hint is shown unless "cannotScanTip" has been set to false; nothing here ever sets
        // it.
        if (sf.getBoolean("cannotScanTip", true)) {
        	new AlertDialog.Builder(this)
        	.setTitle(R.string.device_dialog_title_no_deivce)
        	.setMessage(R.string.device_dialog_message_no_deivce)
        	.setPositiveButton(android.R.string.ok, null)
        	.show();
        }
	}
}
