/*
 * Main screen that connects to an adapter and lets the user browse and edit a menu of items served
 * by HhcNative. onCreate reads the connection type from the launching intent's extras. EventBus
 * events, handled on the main thread between onResume and onPause, then update the status icons,
 * subtitle, status text and the list of DdMenuItem rows. Taps on rows are dispatched by item type
 * to navigation, variable editing or trend views. Back and the home button move up the HhcNative
 * menu tree, and at the root onExit tears down the connection for the current type and finishes.
 */
package cn.ixnorex.hhc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixnorex.hhc.usbAdapter.UsbAdapter;
import cn.ixnorex.hhc.utils.Utils;
import cn.ixnorex.hhc.wifiAdapter.UdpHartChannel;
import cn.ixnorex.hhc.wifiAdapter.WifiAdapter;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@SuppressLint("InflateParams")
@EActivity(R.layout.main_activity)
@WindowFeature({ Window.FEATURE_INDETERMINATE_PROGRESS })
public class MainActivity extends MyBaseActivity {

	// Options menu captured in onPrepareOptionsMenu; it stays null until the menu is first
	// prepared, so onMenuChanged checks it before toggling group 0.
	private Menu mOptionMenu;
	// Reset to false in onCreate and set to true once onPrepareOptionsMenu has run.
	private boolean mIsOptionMenuCreate;

	private static UsbAdapter mUsbAdapter = null;
	private static RemoteAdapter mRemoteAdapter = null;

	// Set once in onCreate from the "connectType" extra; if the extra matches none of the four
	// strings it stays null, and every comparison against it in this class falls through.
	private ConnectType mConnectType;

	// Created in the constructor and shared with MenuAdapter; click handling indexes it by
	// ListView position and inCurrentMenu scans it by item id.
	private ArrayList<DdMenuItem> mDdMenuList;
	private MenuAdapter mDdMenuAdapter;
	// Shown on InitEvent INITING and dismissed on INIT_FINISH.
	private ProgressDialog mProcessDialog = null;

	// Chosen from the lowercase extras strings "wifi", "usb", "ble" and "remote".
	public enum ConnectType {
		WIFI, USB, BLE, REMOTE
	}

	// The list is built here, so it already exists when afterCreateViews wraps it in MenuAdapter.
	public MainActivity() {
		super();
		mDdMenuList = new ArrayList<DdMenuItem>();
	}

	@ViewById(R.id.text_status_bar)
	TextView mStatusText;

	@ViewById(R.id.imgConnection)
	ImageView mImgConnection;

	@ViewById(R.id.imgBattery)
	ImageView mImgBattery;

	@ViewById(R.id.imgResistor)
	ImageView mImgResistorState;

	@ViewById(R.id.imgElectric)
	ImageView mImgPowerSwitchState;

	@ViewById(R.id.imgUsb)
	ImageView mImgUsb;

	@ViewById(R.id.imgBle)
	ImageView mImgBle;

	@ViewById(R.id.imgCloud)
	ImageView mImgCloud;

	@ViewById(R.id.imgDir)
	ImageView mImgDir;

	@ViewById(R.id.listView)
	ListView mListView;

	@ViewById(R.id.textDir)
	TextView mDirText;

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent must carry extras with "title" and "connectType"; a null bundle or a missing
		// "connectType" makes the equals call below throw.
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle bundle = getIntent().getExtras();

		mIsOptionMenuCreate = false;
		mOptionMenu = null;

		getActionBar().setTitle(bundle.getString("title"));

		String connectType = bundle.getString("connectType");

		// Matching is exact and case-sensitive, so "WIFI" would leave mConnectType null.
		if (connectType.equals("wifi")) {
			mConnectType = ConnectType.WIFI;
		} else if (connectType.equals("usb")) {
			mConnectType = ConnectType.USB;
		} else if (connectType.equals("ble")) {
			mConnectType = ConnectType.BLE;
		} else if (connectType.equals("remote")) {
			mConnectType = ConnectType.REMOTE;
		}

		// The USB and remote adapters are static and built only once per process. A recreated
		// activity reuses them, so the UsbAdapter takes the application's context, not this one.
		if (null == mUsbAdapter) {
			mUsbAdapter = new UsbAdapter(getApplicationContext());
		}

		if (null == mRemoteAdapter) {
			mRemoteAdapter = new RemoteAdapter();
		}

		// Clears any adapter left from an earlier session, so handlers that check
		// Adapter.getActiveAdapter(), such as DeviceStateUpdate and NoLicense, see none at start.
		Adapter.setActiveAdapter(null); // init activeAdapter

		// Runs in onCreate, before the action bar builds its menu, so the overflow button setting
		// is in place.
		createOverflowMenu();
	}

	// Hides every status icon, then shows only the connection icon, and only when the type is not
	// USB or BLE (WIFI, REMOTE or unset). The other icons reappear only through later adapter
	// events.
	private void changeImgVisibility() {
		mImgUsb.setVisibility(View.GONE);
		mImgBle.setVisibility(View.GONE);
		mImgConnection.setVisibility(View.GONE);
		mImgResistorState.setVisibility(View.GONE);
		mImgBattery.setVisibility(View.GONE);
		mImgPowerSwitchState.setVisibility(View.GONE);
		mImgCloud.setVisibility(View.GONE);

		if ((mConnectType == ConnectType.USB)
				|| (mConnectType == ConnectType.BLE)) {

		} else {
			mImgConnection.setVisibility(View.VISIBLE);
		}

	}

	// INITING opens a modal progress dialog. INIT_FINISH dismisses it and then initializes
	// MyWidget and HhcNative in that order. Removing the sticky event stops the next
	// registerSticky in onResume from replaying the same state.
	public void onEventMainThread(InitEvent.State e) {
		if (e == InitEvent.State.INITING) {
			mProcessDialog = ProgressDialog.show(MainActivity.this, "",
					getString(R.string.initializing));

		} else if (e == InitEvent.State.INIT_FINISH) {
			if (null != mProcessDialog) {
				mProcessDialog.dismiss();
			}
			MyWidget.init();
			HhcNative.init();
		}
		EventBus.getDefault().removeStickyEvent(e);
	}

	// Runs once the views are injected. The adapter must be created before onMenuChanged, because
	// refreshDdMenu calls mDdMenuAdapter.update().
	@AfterViews
	void afterCreateViews() {

		mDdMenuAdapter = new MenuAdapter(mDdMenuList, this);
		mListView.setAdapter(mDdMenuAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		changeImgVisibility();
		onMenuChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration happens on the main thread, so sticky events of each handled type are
		// delivered right away and the icons catch up with anything posted while paused.
		// resetStatusBar then clears any status text those replays wrote.
		EventBus.getDefault().registerSticky(this);
		resetStatusBar();

	}

	@Override
	public void onPause() {
		// Unregistering before super.onPause keeps events from updating views while the activity
		// is paused.
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	// UDP channel changes are shown only while the last sticky HartL2ChannelStateChange says the
	// channel is open. With no such sticky event, or with a closed channel, the change is ignored.
	public void onEventMainThread(HhcNativeEvent.HartL2UdpChannelStateChange e) {

		HhcNativeEvent.HartL2ChannelStateChange openState = EventBus
				.getDefault().getStickyEvent(
						HhcNativeEvent.HartL2ChannelStateChange.class);

		if (openState != null) {
			if (openState.opened) {
				showHartChannelState(e);
			}
		}

	}

	// Only closing is handled here. The connected icon is set through showHartChannelState once
	// the channel is open.
	public void onEventMainThread(HhcNativeEvent.HartL2ChannelStateChange e) {
		if (!e.opened) {
			getActionBar().setSubtitle(R.string.connect_state_closed);
			mImgConnection.setImageResource(R.drawable.ic_disconnected);
		}
	}

	// Shows at most one of the cloud, USB and BLE icons. USB and BLE also toast and set the
	// subtitle to connected. Every value, including NULL, is then recorded in Adapter, where the
	// NoLicense handler reads it.
	public void onEventMainThread(AdapterEvent.ConnectionTo e) {

		if (e.equals(AdapterEvent.ConnectionTo.REMOTE)) {
			mImgCloud.setVisibility(View.VISIBLE);
			mImgUsb.setVisibility(View.GONE);
			mImgBle.setVisibility(View.GONE);
		} else if (e.equals(AdapterEvent.ConnectionTo.LOCAL)) {
			mImgCloud.setVisibility(View.GONE);
			mImgUsb.setVisibility(View.GONE);
			mImgBle.setVisibility(View.GONE);
		} else if (e.equals(AdapterEvent.ConnectionTo.USB)) {
			mImgCloud.setVisibility(View.GONE);
			mImgBle.setVisibility(View.GONE);
			mImgUsb.setVisibility(View.VISIBLE);

			int connectStateText = R.string.connect_state_connected;

			Toast.makeText(this, connectStateText, Toast.LENGTH_SHORT).show();

			getActionBar().setSubtitle(connectStateText);

		} else if (e.equals(AdapterEvent.ConnectionTo.BLE)) {
			mImgCloud.setVisibility(View.GONE);
			mImgUsb.setVisibility(View.GONE);
			mImgBle.setVisibility(View.VISIBLE);

			int connectStateText = R.string.connect_state_connected;

			Toast.makeText(this, connectStateText, Toast.LENGTH_SHORT).show();

			getActionBar().setSubtitle(connectStateText);

		} else if (e.equals(AdapterEvent.ConnectionTo.NULL)) {
			mImgCloud.setVisibility(View.GONE);
			mImgUsb.setVisibility(View.GONE);
			mImgBle.setVisibility(View.GONE);
		}
		Adapter.setConnectionType(e);

	}

	// Hides the battery, resistor and power icons on disconnect; only a later DeviceStateUpdate
	// makes them visible again.
	public void onEventMainThread(AdapterEvent.WifiConnection e) {
		if (e.equals(AdapterEvent.WifiConnection.DISCONNECTED)) {
			mImgBattery.setVisibility(View.GONE);
			mImgResistorState.setVisibility(View.GONE);
			mImgPowerSwitchState.setVisibility(View.GONE);
		}

	}

	// While scanning, the status text is the scanning label followed directly by e.scanAddress; it
	// is cleared when scanning stops.
	public void onEventMainThread(HhcNativeEvent.ScanStateChange e) {
		if (e.scanState) {
			StringBuffer scanStatus = new StringBuffer();
			scanStatus.append(getString(R.string.status_bar_scanning));
			scanStatus.append(e.scanAddress);
			mStatusText.setText(scanStatus.toString());
		} else {
			mStatusText.setText("");
		}
	}

	// LicenseManager.checkDdLicense returns a string resource id, and any value other than
	// license_manager_state_auth raises the alert. Going offline only clears the status text.
	public void onEventMainThread(HhcNativeEvent.OnlineStateChange e) {
		if (e.onlineState) {
			String id = HhcNative.getOnlineDdId();
			int ret = LicenseManager.checkDdLicense(id);
			if (R.string.license_manager_state_auth != ret) {
				Utils.Alert(this, R.string.main_alert_dd_not_licensed);
			}
		} else {
			mStatusText.setText("");
		}
	}

	// Drives the title-bar spinner enabled by the FEATURE_INDETERMINATE_PROGRESS window feature.
	public void onEventMainThread(HhcNativeEvent.BusyStateChange e) {
		setProgressBarIndeterminateVisibility(e.busyState);
	}

	// At the menu root the directory bar is hidden and option group 0 is shown. Deeper in the tree
	// the bar shows the path from getPath, with a pressure icon in online mode and a folder icon
	// otherwise.
	private void onMenuChanged() {

		refreshDdMenu();

		if (HhcNative.isInRoot()) {
			findViewById(R.id.dirBar).setVisibility(View.GONE);
			if (null != mOptionMenu) {
				mOptionMenu.setGroupVisible(0, true);
			}
		} else {
			findViewById(R.id.dirBar).setVisibility(View.VISIBLE);
			if (null != mOptionMenu) {
				mOptionMenu.setGroupVisible(0, false);
			}

			mDirText.setText(getPath());

			if (HhcNative.isOnlineMode()) {
				mImgDir.setImageResource(R.drawable.ic_pressure);
			} else {
				mImgDir.setImageResource(R.drawable.ic_folder);
			}

		}
	}

	// The list is refreshed only if the variable is one of the displayed rows. The status bar
	// shows PV when the setting is 2 and AO when it is 3; setting 1 is used for loop current in
	// the DeviceStateUpdate handler. The value and unit are joined without a separator, so a value
	// "4.0" with unit "mA" reads "PV: 4.0mA".
	private void onVarChanged(int varId) {

		if (inCurrentMenu(varId)) {
			refreshDdMenu();
		}

		if (varId == HhcNative.getIdByString("VAR_PV")) {
			if (MySettings.getVarInStatusBar() == 2) {
				mStatusText.setText("PV: " + HhcNative.getVarValue(varId)
						+ HhcNative.getVarUnit(varId));
			}
		} else if (varId == HhcNative.getIdByString("VAR_AO")) {
			if (MySettings.getVarInStatusBar() == 3) {
				mStatusText.setText("AO: " + HhcNative.getVarValue(varId)
						+ HhcNative.getVarUnit(varId));
			}
		}
	}

	// Item types other than 0 and 1 are ignored here.
	public void onEventMainThread(HhcNativeEvent.MitStateChange e) {

		// item type 0: menu, 1: variable
		int idType = HhcNative.getItemType(e.mitId);
		if (idType == 0) {
			onMenuChanged();
		} else if (1 == idType) {
			onVarChanged(e.mitId);
		}
	}

	// Prompts only when an adapter is active and the recorded connection type is not NULL. If the
	// user confirms, the license for the adapter's serial is downloaded off the main thread and
	// the outcome is toasted.
	public void onEventMainThread(HhcNativeEvent.NoLicense e) {
		if (Adapter.getActiveAdapter() != null) {
			if (Adapter.getConnectionType() != AdapterEvent.ConnectionTo.NULL) {
				Utils.askDialog(this,
						R.string.license_manager_warning_no_license,
						R.string.license_manager_warning_ok,
						R.string.license_manager_warning_cancel,
						new Utils.askDialogCallback() {

							@Override
							public void onButtonCheckFinish(final Context context,
									boolean result) {
								if (result) {
									new AsyncTask<String, Void, Integer>() {
										// This field initializer runs when the task is constructed
										// on the main thread, so the serial is read there and
										// doInBackground never touches Adapter.
										String adapterSn = Adapter
												.getActiveAdapter().getSn();
										boolean download = false;

										@Override
										protected void onPreExecute() {

										}

										@Override
										protected Integer doInBackground(
												String... arg0) {
											// The outcome is kept in the field rather than
											// returned. AsyncTask makes it visible to
											// onPostExecute, which reads the field and ignores its
											// Integer argument.
											download = LicenseManager
													.downloadLicense(adapterSn);
											return null;
										}

										@Override
										protected void onPostExecute(
												Integer result) {
											if (download) {
												Toast.makeText(
														context,
														getString(R.string.license_manager_download_success),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														context,
														getString(R.string.license_manager_download_fail),
														Toast.LENGTH_LONG)
														.show();
											}
										}
									}.execute();
								}
							}
						});
			}
		}
	}

	// Strict comparisons: 81 to 100 shows the 90 icon, 61 to 80 the 75 icon and 41 to 60 the 50
	// icon. 40 or less shows the 25 icon on a red background, so a level of 80 shows the 75 icon.
	private void updateBatteryStatus(int batteryLevel) {
		if (batteryLevel > 80) {
			mImgBattery.setImageResource(R.drawable.ic_battery90);
			mImgBattery.setBackgroundResource(R.color.status_img_normal);
		} else if (batteryLevel > 60) {
			mImgBattery.setImageResource(R.drawable.ic_battery75);
			mImgBattery.setBackgroundResource(R.color.status_img_normal);
		} else if (batteryLevel > 40) {
			mImgBattery.setImageResource(R.drawable.ic_battery50);
			mImgBattery.setBackgroundResource(R.color.status_img_normal);
		} else {
			mImgBattery.setImageResource(R.drawable.ic_battery25);
			mImgBattery.setBackgroundResource(android.R.color.holo_red_dark);
		}
	}

	// A red background marks power output as off.
	private void updatePowerStatus(boolean enable) {
		if (!enable) {
			mImgPowerSwitchState.setBackgroundResource(android.R.color.holo_red_dark);
		} else {
			mImgPowerSwitchState.setBackgroundResource(R.color.status_img_normal);
		}
	}

	// Applies only to WIFI sessions with an active adapter. The resistor icon shows when either
	// the resistor or the power switch is reported. The power icon shows only with a power switch
	// and is colored by the output state.
	public void onEventMainThread(AdapterEvent.DeviceStateUpdate e) {
		if (mConnectType == ConnectType.WIFI
				&& Adapter.getActiveAdapter() != null) {

			mImgBattery.setVisibility(View.VISIBLE);

			updateBatteryStatus(e.mBatteryLevel);

			if (e.mResistorState || e.mPowerSwitchState) {
				mImgResistorState.setVisibility(View.VISIBLE);
			} else {
				mImgResistorState.setVisibility(View.GONE);
			}

			if (e.mPowerSwitchState) {
				mImgPowerSwitchState.setVisibility(View.VISIBLE);
				updatePowerStatus(e.mPowerOutputState);
			} else {
				mImgPowerSwitchState.setVisibility(View.GONE);

			}
			// With setting 1, mLoopCurrent is divided by 1000 and formatted to three decimals, so
			// 4000 becomes "4.000mA" after the label. When output is off the text is cleared.
			if (e.mSupportLoopCurrent) {
				if (MySettings.getVarInStatusBar() == 1) {
					if (e.mPowerOutputState) {
						mStatusText.setText(getString(R.string.status_loop_current)
								+ String.format("%.3f",
										(e.mLoopCurrent / 1000.0f)) + "mA");
					} else {
						mStatusText.setText(null);
					}
				}
			}

		}
	}

	// Reports connected only when both sticky channel events exist, the channel is open and the
	// UDP state is CONNECTED; any missing event counts as disconnected.
	@Click(R.id.imgConnection)
	void imgConnectionClicked() {
		boolean connected = true;
		HhcNativeEvent.HartL2UdpChannelStateChange connectivity = EventBus
				.getDefault().getStickyEvent(
						HhcNativeEvent.HartL2UdpChannelStateChange.class);
		HhcNativeEvent.HartL2ChannelStateChange openState = EventBus
				.getDefault().getStickyEvent(
						HhcNativeEvent.HartL2ChannelStateChange.class);

		if (openState == null || !openState.opened
				|| connectivity == null
				|| connectivity.channelState != HhcNativeEvent.HartL2UdpChannelStateChange.CONNECTED) {
			connected = false;
		}

		Toast.makeText(this,
				connected ? R.string.status_connected
						: R.string.status_disconnected, Toast.LENGTH_SHORT)
				.show();
	}

	// Reads the last sticky DeviceStateUpdate, the event type whose handler makes this icon
	// visible, and formats its battery level into the message.
	@Click(R.id.imgBattery)
	void imgBatteryClicked() {
		AdapterEvent.DeviceStateUpdate deviceState = EventBus.getDefault()
				.getStickyEvent(AdapterEvent.DeviceStateUpdate.class);
		Toast.makeText(this,
				getString(R.string.status_battery, deviceState.mBatteryLevel),
				Toast.LENGTH_SHORT).show();
	}

	@Click(R.id.imgResistor)
	void imgResistorClicked() {
		Toast.makeText(this, R.string.status_resistor_state, Toast.LENGTH_SHORT)
				.show();
	}

	// A matching switch and output state gives a plain toast. A mismatch, such as a switch present
	// (true) with output off (false), opens a message box instead.
	@Click(R.id.imgElectric)
	void imgElectricClicked() {
		AdapterEvent.DeviceStateUpdate deviceState = EventBus.getDefault()
				.getStickyEvent(AdapterEvent.DeviceStateUpdate.class);
		if (deviceState.mPowerOutputState == deviceState.mPowerSwitchState) {
			Toast.makeText(this, getString(R.string.status_power_state),
					Toast.LENGTH_SHORT).show();
		} else {
			MyWidget.getInstance().messageBox(
					getString(R.string.status_power_output_alert),
					MyWidget.DialogType.MESSAGE);
		}
	}

	@Click(R.id.imgCloud)
	void imgCloudClicked() {
		String tip = getString(R.string.status_cloud)
				+ "\n"
				+ getString(R.string.status_cloud_adapter_id)
				+ UdpHartChannel.getAdapterId();
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}

	// Uses the serial of whichever adapter is currently active; the icon is shown by the USB
	// branch of the ConnectionTo handler.
	@Click(R.id.imgUsb)
	void imgUsbClicked() {
		String tip = getString(R.string.status_usb_adapter_connected) + ", SN["
				+ Adapter.getActiveAdapter().getSn() + "]";
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();

	}

	@Click(R.id.imgBle)
	void imgBleClicked() {
		String tip = getString(R.string.status_ble_adapter_connected) + ", SN["
				+ Adapter.getActiveAdapter().getSn() + "]";
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();

	}

	// Uses reflection to set the private ViewConfiguration field sHasPermanentMenuKey to false on
	// this context's instance, so the action bar shows an overflow button. getDeclaredField throws
	// when the field is absent, and that is caught and printed, leaving the platform default.
	@SuppressLint("NewApi")
	private void createOverflowMenu() {
		// force the overflow menu even on devices with a hardware menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Shows the hotspot and about items only for WIFI, and the remote item only for USB and BLE.
	// With a null type the inflated defaults stand. The menu is kept so onMenuChanged can toggle
	// group 0 later.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (mConnectType == ConnectType.WIFI) {

			menu.findItem(R.id.action_start_hotspot).setVisible(true);
			menu.findItem(R.id.action_about_adapter).setVisible(true);
			menu.findItem(R.id.action_start_remote).setVisible(false);

		} else if (mConnectType == ConnectType.USB) {
			menu.findItem(R.id.action_start_hotspot).setVisible(false);
			menu.findItem(R.id.action_about_adapter).setVisible(false);
			menu.findItem(R.id.action_start_remote).setVisible(true);

		} else if (mConnectType == ConnectType.BLE) {
			menu.findItem(R.id.action_start_hotspot).setVisible(false);
			menu.findItem(R.id.action_about_adapter).setVisible(false);
			menu.findItem(R.id.action_start_remote).setVisible(true);

		} else if (mConnectType == ConnectType.REMOTE) {
			menu.findItem(R.id.action_start_hotspot).setVisible(false);
			menu.findItem(R.id.action_about_adapter).setVisible(false);
			menu.findItem(R.id.action_start_remote).setVisible(false);
		}

		mIsOptionMenuCreate = true;
		mOptionMenu = menu;
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_option_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	// Asks the system LocationManager, through the application instance, whether the GPS provider
	// is enabled.
	private boolean gpsIsOpen() {
		LocationManager locationManager = (LocationManager) HhcApp
				.getInstance().getSystemService(
						Context.LOCATION_SERVICE);
		// 判断GPS是否正常启动
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// On API 23 and later the adapter list opens only when GPS is enabled. Otherwise a dialog that
	// cannot be dismissed offers the location settings, opened from the current activity with
	// request code 10, while cancel does nothing. The adapter list receives this activity's
	// extras, so it sees the same title and connectType.
	private void connectToWifiAdapter() {
		if (Build.VERSION.SDK_INT >= 23) {

			if (!gpsIsOpen()) {
				new AlertDialog.Builder(HhcApp.getCurrentActivity())
						.setTitle(R.string.dlg_title)
						.setMessage(R.string.dlg_message)
						// 设置内容
						.setNegativeButton(R.string.dlg_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setPositiveButton(R.string.dlg_confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// 跳转GPS设置界面
										Intent intent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										HhcApp.getCurrentActivity()
												.startActivityForResult(intent,
														10);
									}
								}).setCancelable(false).show();
			} else {
				startActivity(new Intent(getApplicationContext(),
						AdapterListActivity_.class).putExtras(getIntent()));
			}
		} else {
			startActivity(new Intent(getApplicationContext(),
					AdapterListActivity_.class).putExtras(getIntent()));
		}
	}

	// Opens the USB adapter on the master channel.
	private void connectToUsbAdapter() {

		mUsbAdapter.UsbAdapterConnect(this,
				UsbAdapter.UsbChannelType.USB_CHANNEL_MASTER);

	}

	private void connectToBleAdapter() {
		// The adapter list scans for Bluetooth adapters when its extras say "ble".
		connectToWifiAdapter();
	}

	// Without internet only an alert is shown; it returns true either way.
	private boolean connectToRemoteAdapter() {

		if (!Utils.isConnectedToInternet()) {
			Utils.Alert(this, R.string.main_alert_no_network);
		} else {
			mRemoteAdapter.connect(this);
		}

		return true;
	}

	// Dispatches on mConnectType; a null type does nothing and still returns true.
	private boolean onConnect() {
		if (mConnectType == ConnectType.WIFI) {
			connectToWifiAdapter();
		} else if (mConnectType == ConnectType.USB) {
			connectToUsbAdapter();
		} else if (mConnectType == ConnectType.BLE) {
			connectToBleAdapter();
		} else if (mConnectType == ConnectType.REMOTE) {
			connectToRemoteAdapter();
		}

		return true;
	}

	// Opens adapter details only when Utils reports an adapter connection; otherwise it shows an
	// alert.
	private boolean onAboutAdapter() {
		if (!Utils.isConnectedToAdapter()) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.main_alert_no_adapter)
					.setPositiveButton(android.R.string.ok, null).show();
		} else {
			startActivity(new Intent(getApplicationContext(),
					AboutAdapterActivity.class));
		}
		return true;
	}

	// For USB it reconnects on the null channel and opens StartRemoteActivity only if
	// UsbAdapterConnect returns true. Other types do nothing.
	private boolean onStartRemote() {

		if (mConnectType == ConnectType.USB) {

			if (mUsbAdapter
					.UsbAdapterConnect(this,
							UsbAdapter.UsbChannelType.USB_CHANNEL_NULL)) {
				startActivity(new Intent(getApplicationContext(),
						StartRemoteActivity.class));
			}
		} else if (mConnectType == ConnectType.BLE) {

		}

		return true;
	}

	private boolean onStartHotspot() {
		startActivity(new Intent(this, HotSpotActivity_.class));
		return true;
	}

	// The home button is not matched here; it reaches onMenuItemSelected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;

		switch (item.getItemId()) {
		case R.id.action_adapter_connect:
			bRet = onConnect();
			break;
		case R.id.action_start_remote:
			bRet = onStartRemote();
			break;
		case R.id.action_start_hotspot:
			bRet = onStartHotspot();
			break;
		case R.id.action_about_adapter:
			bRet = onAboutAdapter();
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}

		return bRet;
	}

	// Skips element 0 of the native path, so ["root", "Device", "Setup"] gives "/Device/Setup" and
	// a one-element path gives "".
	private String getPath() {
		StringBuilder path = new StringBuilder();

		String[] pathList = HhcNative.getPath();

		for (int i = 1; i < pathList.length; i++) {
			path.append('/').append(pathList[i]);
		}

		return path.toString();
	}

	// At the device root the user must confirm before leaving the device menu; elsewhere it moves
	// up immediately.
	private void returnToParentMenu() {
		if (HhcNative.isInDeviceRoot()) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.main_alert_exit_device_menu)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									HhcNative.moveUp();
								}
							}).setNegativeButton(android.R.string.no, null)
					.show();
		} else {
			HhcNative.moveUp();
		}
	}

	// Tears down by type: USB disconnects the adapter, BLE does nothing, WIFI drops the UDP
	// channel and restores the previous Wi-Fi, and REMOTE or an unset type only drop the UDP
	// channel. In every case the recorded connection type is reset to NULL before finishing.
	public void onExit() {
		if (mConnectType == ConnectType.USB) {
			mUsbAdapter.UsbAdapterDisconnect();
		} else if (mConnectType == ConnectType.BLE) {

		} else if (mConnectType == ConnectType.WIFI) {
			UdpHartChannel.connectToNull();
			// In WIFI mode the active adapter is cast to WifiAdapter, so any other non-null
			// adapter type would throw here.
			WifiAdapter wifiAdapter = (WifiAdapter) Adapter.getActiveAdapter();
			if (wifiAdapter != null) {
				wifiAdapter.reconnectLastWifi();
			}
		}else{
			UdpHartChannel.connectToNull();
		}
		Adapter.setConnectionType(AdapterEvent.ConnectionTo.NULL);
		finish();
	}

	// The home button does the same as back, but the item is still passed to super afterwards.
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!HhcNative.isInRoot()) {
				returnToParentMenu();
			} else {
				onExit();
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	// Back is always consumed, either moving up a level or exiting at the root.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!HhcNative.isInRoot()) {
				returnToParentMenu();
			} else {
				onExit();
			}

			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	// Linear scan of the displayed rows by item id; an empty list returns false.
	private boolean inCurrentMenu(int id) {
		boolean ret = false;

		for (DdMenuItem i : mDdMenuList) {
			if (id == i.id) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	private void refreshDdMenu() {
		mDdMenuAdapter.update();
	}

	private void resetStatusBar() {
		mStatusText.setText("");
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {

			// item type 0: menu, 1: variable, 3: method
			if (mDdMenuList.get(position).type == 0) {
				processMenu(position);
			} else if (mDdMenuList.get(position).type == 1) {
				processVar(position);
			} else if (mDdMenuList.get(position).type == 3) {
				processMethod(position);
			}
		}
	};

	// Maps the UDP channel state to the icon and the subtitle; only CONNECTED also toasts. Refusal
	// codes 1, 2 and 3 have their own messages, and any other code shows the abnormal message. The
	// state must be one of these four, since the subtitle text id starts at 0.
	private void showHartChannelState(HhcNativeEvent.HartL2UdpChannelStateChange state) {
		int connectStateText = 0;
		if (state.channelState == HhcNativeEvent.HartL2UdpChannelStateChange.DISCONNECTED) {
			mImgConnection.setImageResource(R.drawable.ic_disconnected);
			connectStateText = R.string.connect_state_disconnected;
		} else if (state.channelState == HhcNativeEvent.HartL2UdpChannelStateChange.CONNECTING) {
			mImgConnection.setImageResource(R.drawable.ic_disconnected);
			connectStateText = R.string.connect_state_connecting;
		} else if (state.channelState == HhcNativeEvent.HartL2UdpChannelStateChange.CONNECTED) {
			mImgConnection.setImageResource(R.drawable.ic_connected);
			connectStateText = R.string.connect_state_connected;

			Toast.makeText(this, connectStateText, Toast.LENGTH_SHORT).show();

		} else if (state.channelState == HhcNativeEvent.HartL2UdpChannelStateChange.CONNECT_REFUSE) {
			if (state.errorCode == 1) {
				connectStateText = R.string.connect_error_adapter_occupied;
			} else if (state.errorCode == 2) {
				connectStateText = R.string.connect_error_adapter_offline;
			} else if (state.errorCode == 3) {
				connectStateText = R.string.connect_error_wrong_pair_code;
			} else {
				connectStateText = R.string.connect_error_abnormal;
			}
			mImgConnection.setImageResource(R.drawable.ic_disconnected);
		}

		getActionBar().setSubtitle(getString(connectStateText));

	}

	// The list position is passed straight to HhcNative, so rows must stay in the same order as
	// HhcNative's current menu.
	private void processMenu(int position) {
		HhcNative.moveTo(position);
	}

	// For a writable variable, online mode waits until it is initialized, then opens the edit
	// dialog with its range string. For a read-only variable, a trend view opens only in online
	// mode when trends are supported; otherwise a read-only toast is shown.
	private void processVar(int position) {

		if (HhcNative.isVarWritable(mDdMenuList.get(position).id)) {
			if (HhcNative.isOnlineMode()
					&& !HhcNative.isVarInited(mDdMenuList.get(position).id)) {
				Toast.makeText(this, getString(R.string.initializing_var),
						Toast.LENGTH_SHORT).show();
			} else {
				String varRange = HhcNative
						.getVarRange(mDdMenuList.get(position).id);
				MyWidget.getInstance().setVarDialog(varRange,
						mDdMenuList.get(position).id);
			}

		} else {
			if (HhcNative.isOnlineMode()
					&& HhcNative.doesVarSupportTrend(mDdMenuList
							.get(position).id)) {

				Intent serverIntent = new Intent(this, VarTrendActivity.class);
				Bundle b = new Bundle();
				b.putInt("varId", mDdMenuList.get(position).id);
				serverIntent.putExtras(b);
				startActivity(serverIntent);
			} else {
				Toast.makeText(this, getString(R.string.read_only_var),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Methods are entered by position in the same way as submenus.
	private void processMethod(int position) {
		HhcNative.moveTo(position);
	}

}
