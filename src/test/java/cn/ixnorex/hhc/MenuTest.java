package cn.ixnorex.hhc;

import static cn.ixnorex.hhc.TestSupport.click;
import static cn.ixnorex.hhc.TestSupport.idle;
import static cn.ixnorex.hhc.TestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private static String labelAt(MainActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		return ((DdMenuItem) list.getAdapter().getItem(position)).label;
	}

	private static void tap(MainActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		shadowOf(list).performItemClick(position);
		idle();
	}

	@Test
	public void browsesTheEngineMenus() throws Exception {
		MainActivity activity = TestSupport.startMain("wifi");
		assertEquals("Online", labelAt(activity, 0));
		assertEquals("Offline", labelAt(activity, 1));
		assertEquals(View.GONE, activity.findViewById(R.id.dirBar).getVisibility());

		tap(activity, 1);
		tap(activity, 0);
		assertEquals("PV", labelAt(activity, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dirBar).getVisibility());
		assertEquals("/Demo transmitter/Process variables",
				((TextView) activity.findViewById(R.id.textDir)).getText().toString());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("Tag", labelAt(activity, 1));

		// Leaving the device root asks first.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Offline", labelAt(activity, 1));

		// Back at the root leaves the screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertFalse(HhcNative.isOnlineMode());
	}
}
