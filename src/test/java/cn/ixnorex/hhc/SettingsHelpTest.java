/*
 * Robolectric tests of the settings and help preference screens and of the problem report screen.
 * Each test opens a PreferenceFragment inside FragmentHostActivity through open, then drives it
 * with tap and choose the way a user clicks rows and dialog items. It checks the summaries, the
 * intents that get started, and the main screen's menu labels or status bar. A test that starts
 * MainActivity keeps it in mMain, so the @After hook passes it to TestSupport.isolate to be
 * unregistered from EventBus. Otherwise isolate first waits for the init to finish, and in both
 * cases it clears the sticky init state for the next test.
 */
package cn.ixnorex.hhc;

import static cn.ixnorex.hhc.TestSupport.idle;
import static cn.ixnorex.hhc.TestSupport.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
	/**
	 * Stays null in tests that never start the main screen, which makes isolate wait for
	 * INIT_FINISH instead of unregistering a screen.
	 */
	private MainActivity mMain;

	/**
	 * Runs once for the class; versionCheckSaysWhenItCannotReachTheServer expects the check to
	 * fail against this server.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		LoopbackServer.start(); // serving no update files
	}

	@After
	public void isolate() throws Exception {
		TestSupport.isolate(mMain);
	}

	/**
	 * Each call builds a new host activity, so reopening HelpFragment later reads the manual
	 * file's presence again. Idling lets the fragment transaction commit before the fragment is
	 * looked up in the content container.
	 */
	private static PreferenceFragment open(Class<?> fragment) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHostActivity.class)
				.putExtra(FragmentHostActivity.EXTRA_FRAGMENT, fragment.getName());
		FragmentManager fm = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get().getFragmentManager();
		idle();
		return (PreferenceFragment) fm.findFragmentById(android.R.id.content);
	}

	/** Taps the entry as a user does; returns the screen it starts, if any. */
	private static Intent tap(PreferenceFragment f, String key) {
		PreferenceScreen screen = f.getPreferenceScreen();
		// Row i of the list is taken to be preference i of the screen, which holds for a flat
		// screen with no categories.
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (key.equals(screen.getPreference(i).getKey())) {
				// An unknown key clicks nothing. In that case the method returns whatever activity
				// was started earlier, or null.
				list.performItemClick(null, i, i);
			}
		}
		idle();
		// getNextStartedActivity consumes the intent, so a later call returns only activities
		// started after this one.
		return shadowOf(f.getActivity()).getNextStartedActivity();
	}

	/** Picks a list entry in its dialog; returns the summary shown afterwards. */
	private static String choose(PreferenceFragment f, String key, int entry) {
		tap(f, key);
		// The latest alert dialog is the list dialog that tap just opened. Idling lets the change
		// listener update the summary before it is read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		idle();
		return f.findPreference(key).getSummary().toString();
	}

	private static String label(MainActivity main, int position) {
		// Reads the label of a row in the main screen's menu list, which shows whether a language
		// change relabelled the live menu.
		return ((DdMenuItem) ((ListView) main.findViewById(R.id.listView)).getAdapter().getItem(position)).label;
	}

	@Test
	public void settingsShowChoicesAndRelabelTheMenu() throws Exception {
		// The main screen is started first so that the language choice can be checked against its
		// menu while it is open.
		mMain = TestSupport.startMain("wifi");
		PreferenceFragment f = open(SettingFragment.class);
		assertEquals("English", f.findPreference("prefMenuLanguage").getSummary());
		assertEquals("PV", f.findPreference("prefVarInStatusBar").getSummary());
		assertEquals("Engineer", f.findPreference("prefHhcRole").getSummary());

		// Entry 1 switches to Chinese. Both the summary and the first two menu rows change at
		// once, without restarting the main screen.
		assertEquals("中文", choose(f, "prefMenuLanguage", 1));
		assertEquals("在线", label(mMain, 0));
		assertEquals("离线", label(mMain, 1));
		// Entry 0 brings English back, and row 0 reads Online again.
		assertEquals("English", choose(f, "prefMenuLanguage", 0));
		assertEquals("Online", label(mMain, 0));
	}

	@Test
	public void statusBarShowsTheChosenVariable() throws Exception {
		mMain = TestSupport.startMain("wifi");
		TextView status = (TextView) mMain.findViewById(R.id.text_status_bar);
		PreferenceFragment f = open(SettingFragment.class);
		// PV is variable 20, AO 21.
		HhcNative.notifyMitUpdate(20);
		HhcNative.notifyMitUpdate(21);
		// Before any choice the bar shows PV, which matches the initial summary.
		assertEquals("PV: 12.345kPa", status.getText().toString());

		// Entry 2 selects AO. setVar returns 0 on success, and a PV update is enough to redraw the
		// bar, which now shows the AO value.
		choose(f, "prefVarInStatusBar", 2);
		assertEquals(0, HhcNative.setVar(21, "12"));
		HhcNative.notifyMitUpdate(20);
		assertEquals("AO: 12.000mA", status.getText().toString());

		// After entry 0 the bar stops refreshing: AO set to 4 plus a PV update leave the old "AO:
		// 12.000mA" text.
		choose(f, "prefVarInStatusBar", 0);
		HhcNative.setVar(21, "4");
		HhcNative.notifyMitUpdate(20);
		assertEquals("AO: 12.000mA", status.getText().toString());
	}

	@Test
	public void operationLogListsTheDaysFileAndShowsItsLines() throws Exception {
		mMain = TestSupport.startMain("wifi");
		// The engine kept the first test's folders; in a fresh process they are this test's.
		HhcNative.initHhc(HhcApp.getRuntimeDir(), HhcApp.getUserDir());
		// One line goes through the native call and one through Utils.log2Native; both must land
		// in the same day file, in that order.
		HhcNative.log("first line");
		cn.ixnorex.hhc.utils.Utils.log2Native("second line");

		Intent intent = tap(open(SettingFragment.class), "prefOpLog");
		assertEquals(LogListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("op", intent.getStringExtra("logType"));
		LogListActivity logs = Robolectric.buildActivity(LogListActivity.class, intent).setup().get();
		// The log list is the first child of the activity's content view.
		ListView list = (ListView) ((ViewGroup) logs.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, list.getCount());
		// The day file's name is today's date in yyyy-MM-dd form followed by .log.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
		assertEquals(day, list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		idle();
		String text = latestMessage();
		// Each line carries a two-digit hh:mm:ss prefix and a space, and each line ends with a
		// newline.
		assertTrue(text, text.matches("(?s)\\d\\d:\\d\\d:\\d\\d first line\n\\d\\d:\\d\\d:\\d\\d second line\n"));
	}

	@Test
	public void helpShowsCompanyDetailsAndTheManual() throws Exception {
		TestSupport.awaitInitFinish();
		File manual = new File(HhcApp.getDocDir() + HhcApp.getWifiManualEnName());
		// Deleting the manual first makes the entry read "coming soon", and tapping it starts
		// nothing.
		manual.delete();
		PreferenceFragment f = open(HelpFragment.class);
		// The keys company_info_1 to company_info_5 pair with these titles and details in order.
		int[] titles = { R.string.help_company_info_name, R.string.help_company_info_web,
				R.string.help_company_info_email, R.string.help_company_info_tel, R.string.help_company_info_address };
		String[] details = { "Example Instruments Co.\nExample Instruments Ltd.", "www.example.com",
				"support@example.com", "+1 555 0100", "1 Example Road, Example City" };
		for (int i = 0; i < titles.length; i++) {
			Preference p = f.findPreference("company_info_" + (i + 1));
			assertEquals(f.getString(titles[i]), p.getTitle());
			assertEquals(details[i], p.getSummary());
		}
		// A sixth company entry exists but has no title.
		assertNull(f.findPreference("company_info_6").getTitle());
		assertEquals(f.getString(R.string.coming_soon), f.findPreference("prefManualWifi").getTitle());
		assertNull(tap(f, "prefManualWifi"));

		// An empty file is enough: only its presence changes the entry's title and what a tap
		// does.
		manual.getParentFile().mkdirs();
		new FileOutputStream(manual).close();
		f = open(HelpFragment.class);
		assertEquals(f.getString(R.string.help_manual_wifi), f.findPreference("prefManualWifi").getTitle());
		// The tap opens the PDF with a file URI pointing at the manual.
		Intent view = tap(f, "prefManualWifi");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(manual), view.getData());

		assertEquals(ReportActivity.class.getName(), tap(f, "prefReport").getComponent().getClassName());
	}

	@Test
	public void versionCheckSaysWhenItCannotReachTheServer() throws Exception {
		TestSupport.awaitInitFinish();
		PreferenceFragment f = open(HelpFragment.class);
		tap(f, "prefVersion");
		// The check answers asynchronously and shows a ProgressDialog first. The wait therefore
		// ends only on a visible dialog that is not a progress dialog.
		TestSupport.waitFor("the check's answer", () -> {
			AlertDialog d = TestSupport.latestDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		assertEquals(f.getString(R.string.version_manager_check_failed), latestMessage());
	}

	@Test
	public void reportNeedsContactAndTextThenMailsTheCompany() throws Exception {
		TestSupport.awaitInitFinish();
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
		// Validation runs in order: the contact is checked first, then the content.
		shadowOf(report).clickMenuItem(R.id.action_report_send);
		assertEquals(report.getString(R.string.report_no_contact_info), latestMessage());
		((EditText) report.findViewById(R.id.report_text_contact)).setText(" me@example.org ");
		shadowOf(report).clickMenuItem(R.id.action_report_send);
		assertEquals(report.getString(R.string.report_no_content), latestMessage());
		((EditText) report.findViewById(R.id.report_text_content)).setText("It works");
		shadowOf(report).clickMenuItem(R.id.action_report_send);

		Intent mail = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());
		assertEquals(report.getString(R.string.report_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body is the content, a blank line, then the contact with its surrounding spaces
		// trimmed.
		assertEquals("It works\n\nme@example.org", mail.getStringExtra(Intent.EXTRA_TEXT));
		// A successful send also closes the report screen.
		assertTrue(report.isFinishing());
	}
}
