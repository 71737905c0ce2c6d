package cn.ixnorex.hhc;

import static cn.ixnorex.hhc.TestSupport.click;
import static cn.ixnorex.hhc.TestSupport.idle;
import static cn.ixnorex.hhc.TestSupport.latestDialog;
import static cn.ixnorex.hhc.TestSupport.latestMessage;
import static cn.ixnorex.hhc.TestSupport.startMain;
import static cn.ixnorex.hhc.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixnorex.hhc.bleAdapter.BleAdapterScanner;
import cn.ixnorex.hhc.wifiAdapter.WifiAdapter;
import cn.ixnorex.hhc.wifiAdapter.WifiAdapterOm;
import cn.ixnorex.hhc.wifiAdapter.WifiAdapterScanner;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import standin.AdapterModel;
import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class WifiAdapterTest {
	private LoopbackServer server;
	/** Screens a test leaves resumed; later tests' events must not reach them. */
	private final List<Activity> screens = new ArrayList<Activity>();

	@Before
	public void setUp() throws Exception {
		server = LoopbackServer.start();
		server.reset();
	}

	@After
	public void tearDown() throws Exception {
		for (Activity a : screens) {
			EventBus.getDefault().unregister(a);
		}
		EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.DISCONNECTED);
		waitFor("the adapter forgotten", () -> WifiAdapterOm.getInstance().getAdapterInfo() == null);
	}

	private MainActivity main(String connectType) throws Exception {
		MainActivity main = startMain(connectType);
		screens.add(main);
		return main;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowWifiManager wifi() {
		return shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE));
	}

	private static void setGps(boolean on) {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** The connect action tapped with location on, and the list screen it opens. */
	private AdapterListActivity openAdapterList(MainActivity main) {
		setGps(true);
		shadowOf(main).clickMenuItem(R.id.action_adapter_connect);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AdapterListActivity_.class.getName(), next.getComponent().getClassName());
		AdapterListActivity list = Robolectric.buildActivity(AdapterListActivity_.class, next).setup().get();
		idle();
		return list;
	}

	/** The system's scan finishes with these networks. */
	private static List<String> scan(AdapterListActivity list, String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			results.add(r);
		}
		wifi().setScanResults(results);
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		ListView rows = (ListView) list.findViewById(R.id.adapterList);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			names.add((String) rows.getAdapter().getItem(i));
		}
		return names;
	}

	private static String title(AdapterListActivity list) {
		return ((TextView) list.findViewById(R.id.titleDeviceList)).getText().toString();
	}

	/** Picks row 0: no licence stored, the server refuses one, nothing connects. */
	private static void pickWithoutLicence(AdapterListActivity list, String sn) throws Exception {
		shadowOf((ListView) list.findViewById(R.id.adapterList)).performItemClick(0);
		ProgressDialog progress = (ProgressDialog) latestDialog();
		assertEquals(list.getString(R.string.license_manager_dialog_checking), shadowOf(progress).getMessage());
		String failed = list.getString(R.string.license_manager_download_failed);
		waitFor("the refused licence", () -> !(latestDialog() instanceof ProgressDialog) && failed.equals(latestMessage()));
		assertFalse(progress.isShowing());
		assertNull(Adapter.getActiveAdapter());
		assertFalse(list.isFinishing());
		assertNull(EventBus.getDefault().getStickyEvent(HhcNativeEvent.HartL2ChannelStateChange.class));
		assertFalse(new File(HhcApp.getUserDir() + "/license", sn).exists());
	}

	@Test
	public void wifiAdapterPickWithoutLicenceIsRefused() throws Exception {
		MainActivity main = main("wifi");
		setGps(false);
		shadowOf(main).clickMenuItem(R.id.action_adapter_connect);
		idle();
		assertEquals(main.getString(R.string.dlg_message), latestMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		AdapterListActivity list = openAdapterList(main);
		assertTrue(list.mScanner instanceof WifiAdapterScanner);
		assertEquals(Arrays.asList(), scan(list));
		assertEquals(list.getString(R.string.device_list_no_device), title(list));
		assertEquals(list.getString(R.string.device_dialog_message_no_deivce), latestMessage());

		list.findViewById(R.id.btnScanAdapter).performClick();
		assertEquals(Arrays.asList("HART-0002", "IVY-0001"), scan(list, "HART-0002", "HART-0002", "IVY-0001"));
		assertEquals("row 1 connects the adapter it names", "IVY-0001", AdapterListActivity.mAdapters.get(1).getName());
		// The system's next results, with no new scan, replace the list.
		assertEquals(Arrays.asList("IVY-0001", "HART-0002"), scan(list, "IVY-0001", "HomeNet", "HART-0002", "My-HART-3"));
		assertEquals(list.getString(R.string.device_list_select_device), title(list));
		pickWithoutLicence(list, "0001");
	}

	@Test
	public void bluetoothAdapterPickWithoutLicenceIsRefused() throws Exception {
		AdapterListActivity list = openAdapterList(main("ble"));
		assertTrue(list.mScanner instanceof BleAdapterScanner);
		assertEquals(Arrays.asList("HART-0003"), scan(list, "HART-0003"));
		assertEquals(Arrays.asList("HART-0002"), scan(list, "HomeNet", "HART-0002", "My-HART-3"));
		pickWithoutLicence(list, "-0002");
	}

	private static int image(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void statusBarShowsTheAdapterState() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefVarInStatusBar", "1").commit();
		MainActivity main = main("wifi");
		ImageView battery = (ImageView) main.findViewById(R.id.imgBattery);
		View resistor = main.findViewById(R.id.imgResistor);
		View power = main.findViewById(R.id.imgElectric);
		TextView status = (TextView) main.findViewById(R.id.text_status_bar);
		int red = main.getColor(android.R.color.holo_red_dark);
		AdapterModel a = server.adapter;
		a.versionCode = 2; // up to date: no upgrade
		a.resistorState = true;
		a.powerSwitchState = true;
		a.powerOutputState = true;
		a.supportLoop = true;
		a.loopCurrent = 12345;
		a.battery = 81;
		EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.CONNECTED);
		waitFor("a reading", () -> EventBus.getDefault().getStickyEvent(AdapterEvent.DeviceStateUpdate.class) != null);
		idle();
		assertEquals("no adapter active: nothing shown", View.GONE, battery.getVisibility());

		// What a licensed connect does (BleAdapter.connectToAdapter); no licence is involved.
		Adapter.setActiveAdapter(new WifiAdapter("IVY-0001"));
		waitFor("battery > 80", () -> battery.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.ic_battery90, image(battery));
		assertEquals(View.VISIBLE, resistor.getVisibility());
		assertEquals(View.VISIBLE, power.getVisibility());
		assertEquals(0, color(power));
		assertEquals("Loop current: 12.345mA", status.getText().toString());

		a.resistorState = false;
		a.powerSwitchState = false;
		a.battery = 80;
		waitFor("battery 80", () -> image(battery) == R.drawable.ic_battery75);
		assertEquals(View.GONE, resistor.getVisibility());
		assertEquals(View.GONE, power.getVisibility());

		a.powerSwitchState = true;
		a.powerOutputState = false;
		a.battery = 60;
		waitFor("battery 60", () -> image(battery) == R.drawable.ic_battery50);
		assertEquals(View.VISIBLE, resistor.getVisibility());
		assertEquals(red, color(power));
		assertEquals("", status.getText().toString());
		assertEquals(0, color(battery));

		a.battery = 40;
		waitFor("battery 40", () -> image(battery) == R.drawable.ic_battery25);
		assertEquals(red, color(battery));
		assertNull(a.rom);

		EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.DISCONNECTED);
		idle();
		assertEquals(View.GONE, battery.getVisibility());
		assertEquals(View.GONE, power.getVisibility());
	}

	@Test
	public void aboutAdapterShowsItAndUpgradesIt() throws Exception {
		MainActivity main = main("wifi");
		assertFalse(WifiAdapterOm.getInstance().hasNewVersion()); // no adapter known yet
		shadowOf(main).clickMenuItem(R.id.action_about_adapter);
		idle();
		assertEquals(main.getString(R.string.main_alert_no_adapter), latestMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		// The adapter (version 1) is older than the app's ROM (version 2).
		EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.CONNECTED);
		String done = main.getString(R.string.adapter_om_upgrade_success);
		waitFor("the upgrade", () -> latestDialog() != null && done.equals(latestMessage()));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/adapter/wifi_adapter.bin")), server.adapter.rom);

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("IVY-0001");
		wifi().setConnectionInfo(info);
		shadowOf(main).clickMenuItem(R.id.action_about_adapter);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutAdapterActivity.class.getName(), next.getComponent().getClassName());
		AboutAdapterActivity about = Robolectric.buildActivity(AboutAdapterActivity.class, next).setup().get();
		PreferenceFragment f = (PreferenceFragment) about.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("HW1.0", f.findPreference("prefAdapterHwVersion").getSummary());
		assertEquals("1.0, new version: 1.1", f.findPreference("prefAdapterVersion").getSummary());
		assertEquals("IVY-0001", f.findPreference("prefAdapterSn").getSummary());

		// Without the ROM file the upgrade fails and nothing reaches the adapter.
		assertTrue(new File(HhcApp.getExtRuntimeDir() + "/adapter/wifi_adapter.bin").delete());
		server.reset();
		EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.DISCONNECTED);
		waitFor("the adapter forgotten", () -> WifiAdapterOm.getInstance().getAdapterInfo() == null);
		EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.CONNECTED);
		String failed = main.getString(R.string.adapter_om_upgrade_failed);
		waitFor("the failed upgrade", () -> failed.equals(latestMessage()));
		assertNull(server.adapter.rom);
	}

	/** The app's ROM version file holds this; it is read again as at start-up. */
	private static String romVersionName(String json) throws Exception {
		Files.write(Paths.get(HhcApp.getRuntimeDir(), "adapter/version.json"), json.getBytes("UTF-8"));
		EventBus.getDefault().unregister(WifiAdapterOm.getInstance());
		WifiAdapterOm.getInstance().init();
		return WifiAdapterOm.getInstance().getNewVersionName();
	}

	@Test
	public void romVersionFileIsReadWhole() throws Exception {
		TestSupport.awaitInitFinish();
		String notes = String.join("", Collections.nCopies(60, "Fixes and improvements. "));
		try {
			assertEquals("1.2", romVersionName("{\"versionCode\":3,\"versionName\":\"1.2\",\"notes\":\"" + notes + "\"}"));
		} finally {
			romVersionName(new String(Files.readAllBytes(Paths.get("src/main/assets/adapter/version.json")), "UTF-8"));
		}
	}

	@Test
	public void hotspotPollingEndsWithTheScreen() throws Exception {
		MainActivity main = main("wifi");
		shadowOf(main).clickMenuItem(R.id.action_start_hotspot);
		ActivityController<HotSpotActivity_> controller = Robolectric.buildActivity(HotSpotActivity_.class,
				shadowOf(main).getNextStartedActivity()).setup();
		controller.get().findViewById(R.id.btnStartHotspot).performClick();
		Field field = HotSpotActivity.class.getDeclaredField("mCheckAdapterThread");
		field.setAccessible(true);
		Thread polling = (Thread) field.get(controller.get());
		assertTrue(polling.isAlive());
		controller.pause().stop().destroy(); // the system closes the screen
		polling.join(3000);
		assertFalse(polling.isAlive());
	}

	private static void postConnectionState() throws Exception {
		JSONObject j = new JSONObject(WifiAdapterOm.getInstance().getConnectionState("127.0.0.1"));
		EventBus.getDefault().post(new AdapterEvent.ConnectionStateUpdate(j.getBoolean("serverConnected"),
				j.getBoolean("hostConnected")));
	}

	@Test
	public void hotspotStartsShowsTheLinksAndStops() throws Exception {
		MainActivity main = main("wifi");
		shadowOf(main).clickMenuItem(R.id.action_start_hotspot);
		HotSpotActivity hs = Robolectric.buildActivity(HotSpotActivity_.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		Button button = (Button) hs.findViewById(R.id.btnStartHotspot);
		TextView state = (TextView) hs.findViewById(R.id.textState);
		View local = hs.findViewById(R.id.linkToLocalPhone);
		View cloud = hs.findViewById(R.id.linkToCloud);
		View remote = hs.findViewById(R.id.linkToRemotePhone);
		int green = hs.getColor(android.R.color.holo_green_light);
		int grey = hs.getColor(R.color.remote_assist_link);

		button.performClick();
		idle();
		assertEquals(hs.getString(R.string.hotspot_hotspot_started), state.getText().toString());
		assertEquals(hs.getString(R.string.hotspot_btn_stop_hotspot), button.getText().toString());
		// No hotspot client in the ARP table yet: the local link waits.
		waitFor("the link progress", () -> hs.findViewById(R.id.progressToLocalPhone).getVisibility() == View.VISIBLE);

		postConnectionState(); // the stand-in: not on the server, host connected
		assertEquals(green, color(local));
		assertEquals(View.VISIBLE, hs.findViewById(R.id.progressToCloud).getVisibility());
		assertEquals(View.GONE, cloud.getVisibility());
		assertEquals(View.GONE, remote.getVisibility());
		server.adapter.serverConnected = true;
		postConnectionState();
		assertEquals(green, color(cloud));
		assertEquals(green, color(remote));
		assertEquals(View.VISIBLE, remote.getVisibility());

		button.performClick();
		idle();
		assertEquals(hs.getString(R.string.hotspot_confirm_stop), latestMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(hs.getString(R.string.hotspot_hotspot_stopped), state.getText().toString());
		assertEquals(hs.getString(R.string.hotspot_btn_start_hotspot), button.getText().toString());
		EventBus.getDefault().post(new AdapterEvent.ConnectToHotspot()); // late polls are dropped
		postConnectionState();
		for (View link : new View[] { local, cloud, remote }) {
			assertEquals(View.VISIBLE, link.getVisibility());
			assertEquals(grey, color(link));
		}
		assertEquals(View.GONE, hs.findViewById(R.id.progressToLocalPhone).getVisibility());

		hs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hs.isFinishing());
	}
}
