/*
 * Robolectric tests of the home grid screen: the screen or link each grid cell opens, the
 * two-press exit, the ad banners, the first-launch cover pages and the notice counter file. Ads
 * come from a LoopbackServer serving a temporary update folder that is filled once for the class.
 * After each test the main screen, if one was opened, goes to TestSupport.isolate, and the
 * server's version file is rewritten with a higher ad version.
 */
package cn.ixnorex.hhc;

import static cn.ixnorex.hhc.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private static File sUpdateDir;
	/**
	 * Bumped by each publishAds call: 1 for the first test, 2 after it, and so on.
	 */
	private static int sAdVersion = 0;
	/**
	 * Set only by the test that opens the main screen; null for every other test when isolate
	 * runs.
	 */
	private MainActivity mMain;

	@BeforeClass
	public static void serveAds() throws Exception {
		sUpdateDir = Files.createTempDirectory("hhc-update").toFile();
		for (String ad : new String[] { "ad1.jpg", "ad2.jpg" }) {
			// Both ads are copied from the app's own assets, so the served files are real
			// pictures.
			Files.copy(Paths.get("src/main/assets/doc", ad), new File(sUpdateDir, ad).toPath());
		}
		publishAds();
		LoopbackServer.start().setUpdateDir(sUpdateDir);
	}

	/** The server publishes ads newer than the last test's (VersionManager keeps them); ad 2 is invalid. */
	private static void publishAds() throws Exception {
		int v = ++sAdVersion;
		Files.write(new File(sUpdateDir, "verInfo").toPath(), ("{\"ad1VerCode\":" + v + ",\"ad2VerCode\":" + v
				+ ",\"ad1Valid\":1,\"ad2Valid\":0,\"ad1LinkUrl\":\"http://www.example.com/ad1\"}").getBytes("UTF-8"));
	}

	@After
	public void isolate() throws Exception {
		TestSupport.isolate(mMain);
		// Rewritten after every test, so the next test again sees ad versions newer than the ones
		// the app has kept.
		publishAds();
	}

	/** The home grid, past the cover pages that its first launch starts. */
	private static ActivityController<SelectActivity> home() {
		ActivityController<SelectActivity> home = Robolectric.buildActivity(SelectActivity.class).setup();
		// Discards the cover-page start so tap() sees only the intents the grid fires; on a later
		// launch nothing was started and this just returns null.
		shadowOf(home.get()).getNextStartedActivity();
		return home;
	}

	private static Intent tap(SelectActivity home, int position) {
		((GridView) home.findViewById(R.id.gridview)).performItemClick(null, position, position);
		// Returns the intent the clicked cell started, or null if it started none.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void gridOpensEachScreen() throws Exception {
		SelectActivity home = home().get();
		String[] titles = home.getResources().getStringArray(R.array.home_grid_texts);
		// Cells 0 to 3 open the main screen with these connection types, cells 4 to 6 the fragment
		// screens, and cell 7 a web link.
		String[] types = { "wifi", "usb", "ble", "remote" };
		for (int i = 0; i < types.length; i++) {
			Intent intent = tap(home, i);
			assertEquals(MainActivity_.class.getName(), intent.getComponent().getClassName());
			assertEquals(titles[i], intent.getStringExtra("title"));
			assertEquals(types[i], intent.getStringExtra("connectType"));
		}
		// The shop link is checked only once start-up has finished.
		TestSupport.awaitInitFinish();
		assertEquals("http://shop.example/", tap(home, 7).getDataString());
		// Switching the menu language preference to Chinese changes the link that cell 7 opens, as
		// the next assertion shows.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("prefMenuLanguage", "中文").commit();
		assertEquals("http://mall.example/", tap(home, 7).getDataString());

		Class<?>[] fragments = { LicenseFragment.class, SettingFragment.class, HelpFragment.class };
		for (int i = 0; i < fragments.length; i++) {
			// Each fragment cell's intent is launched for real, to check that the host shows the
			// right fragment under the cell's title.
			FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, tap(home, 4 + i))
					.setup().get();
			assertTrue(fragments[i].isInstance(host.getFragmentManager().findFragmentById(android.R.id.content)));
			assertEquals(titles[4 + i], host.getTitle().toString());
		}
	}

	@Test
	public void backTwiceExits() {
		ActivityController<SelectActivity> closed = home();
		// Destroyed before the exit, to check that the exit finishes only screens still alive.
		closed.pause().stop().destroy(); // a screen the system has already closed
		SelectActivity home = home().get();
		int pid = android.os.Process.myPid();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Three seconds of idle clock before the press keep any earlier press from pairing with
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(home.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
		// After this pause the next press counts as a first press again, so the process survives
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(ShadowProcess.wasKilled(pid));

		// An immediate second press kills the process and finishes the screen.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(ShadowProcess.wasKilled(pid));
		assertTrue(home.isFinishing());
		assertFalse("a destroyed screen is no longer held", closed.get().isFinishing());
	}

	@Test
	public void validAdsShowAndOpenTheirLink() throws Exception {
		TestSupport.awaitInitFinish();
		ActivityController<SelectActivity> controller = home();
		SelectActivity home = controller.get();
		View ad1 = home.findViewById(R.id.ad_1);
		assertEquals(View.VISIBLE, ad1.getVisibility());
		// Ad 2's picture is downloaded even though the version file marks it invalid; it is only
		// kept hidden.
		assertTrue(new File(HhcApp.getDocDir() + HhcApp.getAd2Name()).exists());
		assertEquals(View.GONE, home.findViewById(R.id.ad_2).getVisibility());

		ad1.performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.example.com/ad1", intent.getDataString());

		// Deleting ad 1's file, then pausing and resuming, shows the banner is checked again on
		// resume and hidden once its file is gone.
		assertTrue(new File(HhcApp.getDocDir() + HhcApp.getAd1Name()).delete());
		controller.pause().resume();
		assertEquals(View.GONE, ad1.getVisibility());
	}

	@Test
	public void coverPagesShowOnceAndLeadToWifi() throws Exception {
		Intent cover = shadowOf(Robolectric.buildActivity(SelectActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(CoverActivity.class.getName(), cover.getComponent().getClassName());
		// A second launch starts nothing, so the cover pages show only on the first launch.
		assertNull(shadowOf(Robolectric.buildActivity(SelectActivity.class).setup().get()).getNextStartedActivity());

		CoverActivity pages = Robolectric.buildActivity(CoverActivity.class, cover).setup().get();
		((ViewPager) pages.findViewById(R.id.pager)).setCurrentItem(2, false);
		idle();
		// The start button sits on the third pager page (index 2) and opens the Wi-Fi main screen.
		pages.findViewById(R.id.btn_start).performClick();
		Intent main = shadowOf(pages).getNextStartedActivity();
		assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
		assertEquals("wifi", main.getStringExtra("connectType"));
		assertEquals("Wi-Fi", main.getStringExtra("title"));
		assertTrue(pages.isFinishing());

		TestSupport.awaitInitFinish();
		// Kept in mMain so that isolate gets this screen after the test.
		mMain = Robolectric.buildActivity(MainActivity_.class, main).setup().get();
		idle();
		assertEquals("Wi-Fi", mMain.getActionBar().getTitle());
	}

	@Test
	public void noticeCounterKeepsItsCountInTheNoticeFile() throws Exception {
		TestSupport.awaitInitFinish();
		File file = new File(HhcApp.getNoticePath());
		// The notice file doesn't exist at first and reads as 0.
		assertFalse(file.exists());
		assertEquals(0, HhcApp.readNoticeNumFromFile());
		assertEquals(2, HhcApp.addNoticeNumToFile(2));
		assertEquals(2, HhcApp.readNoticeNumFromFile());
		// 2 plus -5 gives -3, which the counter clamps to 0.
		assertEquals(0, HhcApp.addNoticeNumToFile(-5));
		assertEquals(0, HhcApp.readNoticeNumFromFile());
		assertEquals(3, HhcApp.addNoticeNumToFile(3));
		HhcApp.cleanNoticeNumFromFile();
		assertEquals(0, HhcApp.getNoticeUnreadNum());
		// Cleaning writes the count 0 into the file rather than deleting it.
		assertEquals("0", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}
}
