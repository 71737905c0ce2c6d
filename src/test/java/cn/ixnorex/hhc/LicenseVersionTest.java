/*
 * Robolectric tests of version checks, doc-folder updates, licence handling and usage reports, run
 * against a LoopbackServer started once for the class. Each test serves its files from its own
 * temporary update folder, created by serve(), and the FakeUsbModem shadow lets a USB adapter be
 * attached. Dialogs and toasts raised from background work are polled for with waitFor. tearDown
 * waits until the test's usage reports stop arriving, resets the server, and clears the sticky
 * EventBus events and adapter state that would otherwise carry into the next test.
 */
package cn.ixnorex.hhc;

import static cn.ixnorex.hhc.TestSupport.awaitInitFinish;
import static cn.ixnorex.hhc.TestSupport.click;
import static cn.ixnorex.hhc.TestSupport.idle;
import static cn.ixnorex.hhc.TestSupport.latestDialog;
import static cn.ixnorex.hhc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeUsbModem.class)
public class LicenseVersionTest {
	/**
	 * A fresh folder per test, deleted afterwards, so served files never carry over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Created lazily by serve(); while a test serves nothing it stays null and the server has no
	 * update folder.
	 */
	private File mUpdateDir;
	private ActivityController<MainActivity_> mMain;

	/**
	 * Shared by all tests; its reports list collects the usage forms the app posts.
	 */
	private static LoopbackServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = LoopbackServer.start().setUpdateDir(null);
	}

	@After
	public void tearDown() throws Exception {
		if (mMain != null) {
			// Only the test that opens the main screen sets mMain, so only that screen is torn
			// down here.
			mMain.pause().stop().destroy();
		}
		HhcApp.setInitState(true);
		// This test's usage reports land before the next test starts.
		int reports;
		// Polls every 300 ms until the report count stays the same over one interval; for counts
		// 3, 4, 4 the wait ends on the third read.
		do {
			reports = sServer.reports.size();
			Thread.sleep(300);
		} while (reports != sServer.reports.size());
		// The update folder is cleared after the reset so the next test starts with no served
		// files.
		sServer.reset();
		sServer.setUpdateDir(null);
		// Sticky events would otherwise be delivered to the next test's screens as soon as they
		// register.
		EventBus.getDefault().removeStickyEvent(InitEvent.State.class);
		EventBus.getDefault().removeStickyEvent(HhcNativeEvent.NoLicense.class);
		EventBus.getDefault().removeStickyEvent(AdapterEvent.ConnectionTo.class);
		Adapter.setActiveAdapter(null);
		Adapter.setConnectionType(AdapterEvent.ConnectionTo.NULL);
	}

	@Test
	public void helpVersionCheckDownloadsAndInstallsNewerVersion() throws Exception {
		// Version code 2 is newer than the running app, so the check offers it; the expected
		// message is the formatted header followed by the English description.
		serveVersion("{\"versionCode\":2,\"versionName\":\"2.0\",\"versionDescription\":\"\",\"versionDescriptionEN\":\"Fixes.\"}");
		Activity help = screen(HelpFragment.class);
		clickPref(help, "prefVersion");
		awaitMessage(String.format(help.getString(R.string.version_manager_new_version), "2.0") + "Fixes.");

		// Accepting enqueues exactly one DownloadManager request, for the APK on the update
		// server.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) help.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		assertEquals("http://update.example/update/hhc-example.apk", shadowOf(downloads.getRequest(0)).getUri().toString());

		// A second check while it downloads says so.
		clickPref(help, "prefVersion");
		awaitMessage(help.getString(R.string.version_manager_bg_downloading));

		// Marking the request successful and broadcasting completion makes the app start the
		// package installer on the downloaded file.
		shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/hhc-example.apk"));
	}

	@Test
	public void helpVersionCheckSaysNewestOrNoNetwork() throws Exception {
		// The served version code 1 is the app's own, so nothing newer is offered.
		serveVersion("{\"versionCode\":1,\"versionName\":\"1.0\"}");
		Activity help = screen(HelpFragment.class);
		clickPref(help, "prefVersion");
		awaitMessage(help.getString(R.string.version_manager_already_newest));

		// With no active network the same preference reports that instead of checking.
		noNetwork();
		clickPref(help, "prefVersion");
		awaitMessage(help.getString(R.string.no_network));
	}

	@Test
	public void startUpFetchesOnlyNewerFilesIntoDocFolder() throws Exception {
		// The start's own fetches must finish first, so they don't mix with this test's files.
		awaitInitFinish();
		flushAsyncTasks();
		String doc = HhcApp.getDocDir();
		// Local against served versions: Chinese Wi-Fi manual 1 vs 2, English Wi-Fi manual 1 vs 1,
		// English USB manual 1 vs 0, welcome 1 vs 2, ad 1 1 vs 2, ad 2 3 vs 2. Only a strictly
		// higher served code brings a fetch, so the Chinese manual, the welcome picture and ad 1
		// are fetched and ad 2 keeps "old".
		write(new File(doc, "verInfo"), "{\"wifiManualCnVerCode\":1,\"wifiManualEnVerCode\":1,\"usbManualEnVerCode\":1,"
				+ "\"welcomeVerCode\":1,\"ad1VerCode\":1,\"ad2VerCode\":3}");
		write(new File(doc, "ad2.jpg"), "old");
		String server = "{\"versionCode\":1,\"wifiManualCnVerCode\":2,\"wifiManualEnVerCode\":1,\"usbManualEnVerCode\":0,"
				+ "\"welcomeVerCode\":2,\"ad1VerCode\":2,\"ad2VerCode\":2}";
		for (String name : new String[] { "wifiManualCN.pdf", "wifiManualEN.pdf", "usbManualEN.pdf", "welcome.jpg", "ad1.jpg", "ad2.jpg" }) {
			serve(name, "new " + name);
		}
		serve("verInfo", server);

		// A later start of the app, with the doc folder of an earlier one.
		HhcApp.getInstance().init();
		// Ad 1 appearing shows the immediate fetches are under way; the short sleep lets the
		// others land.
		waitFor("the pictures", () -> new File(doc, "ad1.jpg").exists());
		Thread.sleep(300);
		assertEquals("new wifiManualCN.pdf", read(doc + "wifiManualCN.pdf"));
		assertFalse(new File(doc, "wifiManualEN.pdf").exists());
		assertFalse(new File(doc, "usbManualEN.pdf").exists());
		assertEquals("old", read(doc + "ad2.jpg"));
		// The welcome picture and the version file wait for the home grid's go.
		assertFalse(new File(doc, "welcome.jpg").exists());
		assertFalse(read(doc + "verInfo").equals(server));

		awaitInitFinish();
		assertEquals("new welcome.jpg", read(doc + "welcome.jpg"));
		assertEquals(server, read(doc + "verInfo"));
	}

	@Test
	public void firstLaunchShowsNewVersionOverCoverPages() throws Exception {
		// Served after the start's own check, so only the re-run init below reads it.
		serveVersion("{\"versionCode\":2,\"versionName\":\"2.0\",\"versionDescription\":\"\",\"versionDescriptionEN\":\"Fixes.\"}");
		ActivityController<SelectActivity> home = Robolectric.buildActivity(SelectActivity.class).setup();
		Intent cover = shadowOf(home.get()).getNextStartedActivity();
		// The home screen is paused under the cover pages, as when the cover activity sits on top.
		home.pause();
		Activity pages = Robolectric.buildActivity(CoverActivity.class, cover).setup().get();

		EventBus.getDefault().removeStickyEvent(InitEvent.State.class); // the INIT_FINISH to wait for is this start's
		// Re-running init repeats the start-up check, whose new-version dialog must appear over
		// the cover pages.
		HhcApp.getInstance().init();
		awaitInitFinish();
		awaitMessage(String.format(pages.getString(R.string.version_manager_new_version), "2.0") + "Fixes.");
	}

	@Test
	public void licenceScreenReportsMissingAdapterAndRefusedDownload() throws Exception {
		Activity screen = screen(LicenseFragment.class);
		// No adapter is active yet, so the check stops at the not-connected message.
		clickPref(screen, "prefLicenseCheck");
		awaitMessage(screen.getString(R.string.dialog_adapter_not_connected));

		// With a USB adapter: its serial's licence is downloaded, and the server refuses it.
		UsbManager usb = (UsbManager) screen.getSystemService(Context.USB_SERVICE);
		// A communications-class modem counts as a connected USB adapter; the licence file named
		// by HhcApp.getSerialNo() must not appear after the refusal.
		shadowOf(usb).addOrUpdateUsbDevice(FakeUsbModem.device(UsbConstants.USB_CLASS_COMM), true);
		clickPref(screen, "prefLicenseCheck");
		awaitMessage(screen.getString(R.string.license_manager_download_failed));
		assertFalse(new File(HhcApp.getUserDir() + "/license/" + HhcApp.getSerialNo()).exists());
		// Built again with the same class, so it has the same device path as the one attached.
		shadowOf(usb).removeUsbDevice(FakeUsbModem.device(UsbConstants.USB_CLASS_COMM));

		// Download asks for a serial number in an input dialog, and the server refuses SN-SCREEN
		// too.
		clickPref(screen, "prefLicenseDownload");
		assertEquals(screen.getString(R.string.license_adapter_sn), shadowOf(latestDialog()).getTitle().toString());
		((EditText) shadowOf(latestDialog()).getView()).setText("SN-SCREEN");
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		awaitMessage(screen.getString(R.string.license_manager_download_failed));
		assertFalse(new File(HhcApp.getUserDir() + "/license/SN-SCREEN").exists());

		noNetwork();
		clickPref(screen, "prefLicenseDownload");
		awaitMessage(screen.getString(R.string.license_manager_no_network));
	}

	@Test
	public void noLicencePromptTriesDownloadAndToastsFailure() throws Exception {
		awaitInitFinish();
		// Opened as the grid's Wi-Fi cell opens it.
		mMain = Robolectric.buildActivity(MainActivity_.class, new Intent(RuntimeEnvironment.getApplication(),
				MainActivity_.class).putExtra("title", "Wi-Fi").putExtra("connectType", "wifi")).setup();
		MainActivity main = mMain.get();
		idle();
		// A NoLicense event alone raises no prompt while no adapter is active.
		EventBus.getDefault().postSticky(new HhcNativeEvent.NoLicense());
		idle();
		assertNull("no adapter, no prompt", ShadowAlertDialog.getLatestDialog());

		Adapter.setActiveAdapter(adapter("SN-NOLIC"));
		// A failed check with an adapter but no connection type posted still raises no prompt.
		assertFalse(HhcNative.checkAdapterLicense());
		idle();
		assertNull("no connection, no prompt", ShadowAlertDialog.getLatestDialog());

		// Only with a local connection does the failed check bring the warning; accepting it
		// starts a download that the server refuses.
		EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.LOCAL);
		assertFalse(HhcNative.checkAdapterLicense());
		idle();
		assertEquals(main.getString(R.string.license_manager_warning_no_license), message());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		String fail = main.getString(R.string.license_manager_download_fail);
		waitFor("the failure toast", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(HhcApp.getUserDir() + "/license/SN-NOLIC").exists());
	}

	@Test
	public void licenceStatesWithoutValidLicence() throws Exception {
		awaitInitFinish();
		// No file gives the not-exist state; unreadable content gives the hacked state.
		assertEquals(R.string.license_manager_state_not_exsit, LicenseManager.getLicenseState("SN-STATE"));
		File stored = new File(HhcApp.getUserDir() + "/license/SN-STATE");
		write(stored, "garbled");
		assertEquals(R.string.license_manager_state_hacked, LicenseManager.getLicenseState("SN-STATE"));

		// The server refuses: nothing is saved and the stored file stays as it was.
		assertFalse(LicenseManager.downloadLicense("SN-STATE"));
		assertEquals("garbled", read(stored.getPath()));
		assertFalse(LicenseManager.downloadLicense("SN-NONE"));
		// SN-NONE's refused download creates no file either, so the folder still lists only
		// SN-STATE.
		assertEquals("[SN-STATE]", Arrays.toString(stored.getParentFile().list()));

		Adapter.setActiveAdapter(adapter("SN-STATE"));
		// With this adapter active, DEMO01 counts as authorised and DEMOPRO1 does not.
		assertEquals(R.string.license_manager_state_auth, LicenseManager.checkDdLicense("DEMO01"));
		assertEquals(R.string.license_manager_state_unauth, LicenseManager.checkDdLicense("DEMOPRO1"));
	}

	@Test
	public void usageReportsReachServer() throws Exception {
		awaitInitFinish();
		// The start-up report carries an empty serial and DD name along with the device and app
		// fields.
		Map<String, String> start = awaitReport("", "");
		assertEquals(Build.MODEL, start.get("d_model"));
		assertEquals("Example Instruments", start.get("manufactor"));
		assertEquals("1.0", start.get("hhc_ver"));
		assertEquals("35", start.get("sdk"));

		Adapter.setActiveAdapter(adapter("SN-REPORT"));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// DEMO01 passes offline, and the check made without a network sends no report, as the last
		// assertion confirms.
		noNetwork();
		assertTrue(HhcNative.checkDdLicense("DEMO01"));
		// Restoring the saved network info lets the DEMOPRO1 check report to the server.
		shadowOf(cm).setActiveNetworkInfo(network);
		assertFalse(HhcNative.checkDdLicense("DEMOPRO1"));
		awaitReport("SN-REPORT", "DEMOPRO1");
		assertNull("reported without network", report("SN-REPORT", "DEMO01"));
	}

	/**
	 * A minimal adapter with a fixed serial and version whose connect does nothing, enough for
	 * licence checks.
	 */
	private static Adapter adapter(final String sn) {
		return new Adapter() {
			@Override
			public String getName() {
				return "adapter " + sn;
			}

			@Override
			public String getSn() {
				return sn;
			}

			@Override
			public String getVer() {
				return "V1.0";
			}

			@Override
			public void connect(Context context) {
			}
		};
	}

	/** Puts a file under the stand-in's /update/ (a fresh folder per test). */
	private void serve(String name, String text) throws Exception {
		// The first call in a test creates the folder and points the server at it; later calls
		// reuse it.
		if (mUpdateDir == null) {
			mUpdateDir = tmp.newFolder("update");
			sServer.setUpdateDir(mUpdateDir);
		}
		write(new File(mUpdateDir, name), text);
	}

	/** The server's version file, read as the app's start reads it (after that start's own check). */
	private void serveVersion(String verInfo) throws Exception {
		// Waiting for init and draining the AsyncTasks first keeps the start's own check from
		// reading this version file.
		awaitInitFinish();
		flushAsyncTasks();
		serve("verInfo", verInfo);
		VersionManager.getInstance().readVerInfo();
	}

	/** A screen of the home grid, as it opens it. */
	private static Activity screen(Class<?> fragment) throws Exception {
		awaitInitFinish();
		// Hosts the fragment by class name in a FragmentHostActivity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHostActivity.class)
				.putExtra(FragmentHostActivity.EXTRA_FRAGMENT, fragment.getName());
		Activity activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
		// Lets the fragment finish its posted setup before the test clicks.
		idle();
		return activity;
	}

	private static void clickPref(Activity activity, String key) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Finds the row by preference key rather than position; a missing key fails with an
		// AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** The start's silent version check has run (AsyncTasks run one after another). */
	private static void flushAsyncTasks() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs its tasks one at a time in order, so this one runs only after
		// every AsyncTask queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Then runs the main-looper work those tasks posted.
		idle();
	}

	private static String message() {
		// null when no dialog has been shown yet.
		return latestDialog() == null ? null : String.valueOf(shadowOf(latestDialog()).getMessage());
	}

	private static void awaitMessage(String text) throws Exception {
		// The dialog must also be showing, so a dismissed dialog with the same text doesn't count.
		waitFor("\"" + text + "\"", () -> text.equals(message()) && latestDialog().isShowing());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> report(String sn, String dd) {
		// Iterates a copy, so reports added during the scan don't disturb the loop.
		for (Object report : sServer.reports.toArray()) {
			Map<String, String> form = (Map<String, String>) report;
			// Matched on a_sn and dd_name; the start-up report has both empty.
			if (sn.equals(form.get("a_sn")) && dd.equals(form.get("dd_name"))) {
				return form;
			}
		}
		return null;
	}

	private static Map<String, String> awaitReport(String sn, String dd) throws Exception {
		waitFor("a report of " + sn + "/" + dd, () -> report(sn, dd) != null);
		return report(sn, dd);
	}

	private static void noNetwork() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static void write(File file, String text) throws Exception {
		// Creates missing folders first, e.g. license/ under the user folder.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
