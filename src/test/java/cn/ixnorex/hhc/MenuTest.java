/*
 * Robolectric tests that drive the main screen through the HhcNative engine's demo menus:
 * browsing, editing variables offline, running methods, the status bar, and going online without a
 * channel. Rows are read as DdMenuItem labels and values from the list adapter, and input goes
 * through the dialogs the screen opens, found with the TestSupport helpers. Engine state outlives
 * a test, so leave() walks the engine back to its root after each one.
 */
package cn.ixnorex.hhc;

import static cn.ixnorex.hhc.TestSupport.click;
import static cn.ixnorex.hhc.TestSupport.idle;
import static cn.ixnorex.hhc.TestSupport.latestDialog;
import static cn.ixnorex.hhc.TestSupport.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Set by start(); leave() unregisters it from the EventBus.
	 */
	private MainActivity mActivity;

	/** Engine state outlives a test: this screen stops listening and the engine goes back to the root. */
	@After
	public void leave() {
		EventBus.getDefault().unregister(mActivity);
		// A test that ends deep in a menu would otherwise start the next test there.
		while (!HhcNative.isInRoot()) {
			HhcNative.moveUp();
		}
	}

	private MainActivity start() throws Exception {
		// Opens the main screen with the Wi-Fi connection type and keeps it for leave().
		return mActivity = TestSupport.startMain("wifi");
	}

	private DdMenuItem row(int position) {
		// Positions count from the top of the current menu list.
		return (DdMenuItem) ((ListView) mActivity.findViewById(R.id.listView)).getAdapter().getItem(position);
	}

	private void tap(int position) {
		// Idles after the click so the engine's answer and any dialog are in place before the next
		// assertion.
		shadowOf((ListView) mActivity.findViewById(R.id.listView)).performItemClick(position);
		idle();
	}

	private void back() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static EditText input() {
		// The input field inside the set-var dialog.
		return (EditText) latestDialog().findViewById(R.id.edit_input_var);
	}

	private static int maxLength() {
		// Takes the length limit from the box's first input filter.
		return ((InputFilter.LengthFilter) input().getFilters()[0]).getMax();
	}

	/** Types the text into the latest input box and presses OK. */
	private static void enter(String text) {
		input().setText(text);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private static void choose(int position, int button) {
		// Selects a list row, then presses the given button to confirm or cancel the choice.
		shadowOf(latestDialog().getListView()).performItemClick(position);
		click(latestDialog(), button);
	}

	@Test
	public void browsesTheEngineMenus() throws Exception {
		start();
		// The engine's root lists Online then Offline, and the path bar is hidden there.
		assertEquals("Online", row(0).label);
		assertEquals("Offline", row(1).label);
		assertEquals(View.GONE, mActivity.findViewById(R.id.dirBar).getVisibility());

		// Offline, then the first device menu, the process variables.
		tap(1);
		tap(0);
		assertEquals("PV", row(0).label);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.dirBar).getVisibility());
		// The path bar joins the device name and menu names with slashes.
		assertEquals("/Demo transmitter/Process variables",
				((TextView) mActivity.findViewById(R.id.textDir)).getText().toString());

		back();
		// One level up is the device root, whose second row is Tag.
		assertEquals("Tag", row(1).label);

		// Leaving the device root asks first.
		back();
		// Confirming leaves the device and returns to the engine root.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Offline", row(1).label);

		// Back at the root leaves the screen.
		back();
		// Back at the root finishes the screen, and the engine is not left in online mode.
		assertTrue(mActivity.isFinishing());
		assertFalse(HhcNative.isOnlineMode());
	}

	@Test
	public void editsVariablesOffline() throws Exception {
		start();
		// Offline, process variables, then the second variable, which accepts up to 13 characters.
		tap(1);
		tap(0);
		tap(1);
		assertEquals(13, maxLength());
		enter("12");
		// The engine stores the entered 12 with three decimals.
		assertEquals("12.000", row(1).value);
		assertNull(ShadowToast.getLatestToast());

		// A value the engine rejects: red error toast, old value kept.
		tap(1);
		// The engine rejects 25, shown as an error toast, and the stored 12.000 stays.
		enter("25");
		assertEquals(mActivity.getString(R.string.my_widget_var_error), ShadowToast.getTextOfLatestToast());
		assertEquals("12.000", row(1).value);

		// PV is read-only; offline there is no trend to open.
		tap(0);
		// Read-only PV shows a toast instead of an input box, and no trend screen starts offline.
		assertEquals(mActivity.getString(R.string.read_only_var), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		// Back in the device menu: Tag (8 characters), message (16 characters), a date and an
		// enum.
		back();

		tap(1);
		assertEquals(8, maxLength());
		enter("PT101");
		assertEquals("PT101", row(1).value);

		tap(2);
		assertEquals(16, maxLength());
		enter("Hello HART");
		assertEquals("Hello HART", row(2).value);

		tap(3);
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		assertEquals(2020, picker.getDatePicker().getYear());
		assertEquals(0, picker.getDatePicker().getMonth());
		// DatePicker months count from 0, so month 2 is March and the row reads 2021-03-05.
		picker.updateDate(2021, 2, 5);
		click(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("2021-03-05", row(3).value);

		tap(4);
		// The enum list opens with its current choice, index 0, checked; choosing index 2 sets
		// bar.
		assertEquals(0, latestDialog().getListView().getCheckedItemPosition());
		choose(2, DialogInterface.BUTTON_POSITIVE);
		assertEquals("bar", row(4).value);
	}

	@Test
	public void runsTheEngineMethods() throws Exception {
		start();
		// The offline device menu, whose rows 5 to 7 start the methods.
		tap(1);
		// AO's engine id, used to read its value after the cancelled method.
		int ao = HhcNative.getIdByString("VAR_AO");

		// Loop test, 20 mA: the engine writes AO and reports it.
		tap(5);
		// Row 1 of the method's selection list is 20 mA.
		assertEquals("20 mA", latestDialog().getListView().getItemAtPosition(1));
		choose(1, DialogInterface.BUTTON_POSITIVE);
		assertEquals("AO is now 20.000 mA", latestMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Acknowledging the report ends the method and closes its dialog.
		assertFalse(latestDialog().isShowing());

		// "Other": an input box bound to AO, then the report.
		tap(5);
		choose(2, DialogInterface.BUTTON_POSITIVE);
		// The box opens pre-filled with AO's current value, 20.000 from the step before.
		assertEquals("20.000", input().getText().toString());
		enter("8");
		assertEquals("AO is now 8.000 mA", latestMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		// Cancel ends the method: no further dialog, AO unchanged.
		tap(5);
		AlertDialog select = latestDialog();
		choose(1, DialogInterface.BUTTON_NEGATIVE);
		// Cancel dismisses the selection without opening another dialog, and AO keeps 8.000.
		assertSame(select, latestDialog());
		assertFalse(select.isShowing());
		assertEquals("8.000", HhcNative.getVarValue(ao));

		// Set tag: the set-var dialog for Tag, then a message with the new tag.
		tap(6);
		// The method first shows the set-var box for Tag with its prompt.
		assertEquals("New tag", latestMessage());
		enter("LOOP1");
		assertEquals("Tag is now LOOP1", latestMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The new tag also reaches the menu row.
		assertEquals("LOOP1", row(1).value);

		// Set date: the date picker reports its OK to the method, which answers with the new date.
		tap(7);
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		// Month 5 is June, so the method reports 2022-06-07.
		picker.updateDate(2022, 5, 7);
		click(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Date is now 2022-06-07", latestMessage());
	}

	@Test
	public void statusBarShowsTheChosenVariable() throws Exception {
		start();
		TextView status = (TextView) mActivity.findViewById(R.id.text_status_bar);
		int pv = HhcNative.getIdByString("VAR_PV");
		int ao = HhcNative.getIdByString("VAR_AO");

		// Default setting: PV.
		HhcNative.setVar(ao, "12");
		idle();
		// Writing AO under the default PV setting leaves the bar empty; only a PV update fills it.
		assertEquals("", status.getText().toString());
		HhcNative.notifyMitUpdate(pv);
		idle();
		assertTrue(status.getText().toString().startsWith("PV: 12.345"));

		// Setting "3" makes the bar follow AO, as the next assertions show: an AO write updates it
		// and a PV update no longer does.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
				.putString("prefVarInStatusBar", "3").commit();
		HhcNative.setVar(ao, "12");
		idle();
		assertEquals("AO: 12.000mA", status.getText().toString());
		HhcNative.notifyMitUpdate(pv);
		idle();
		assertEquals("AO: 12.000mA", status.getText().toString());
	}

	@Test
	public void goingOnlineWithoutChannelStaysAtRoot() throws Exception {
		start();
		// Going online with no adapter channel open fails with a message.
		tap(0);
		assertEquals("No adapter channel is open.", latestMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// After the message the engine is still at the root and offline, and the menu is
		// unchanged.
		assertTrue(HhcNative.isInRoot());
		assertFalse(HhcNative.isOnlineMode());
		assertEquals("Online", row(0).label);
		assertEquals(View.GONE, mActivity.findViewById(R.id.dirBar).getVisibility());
	}
}
