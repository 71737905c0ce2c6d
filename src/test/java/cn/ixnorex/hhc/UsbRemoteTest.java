/*
 * Tests USB and remote connections started from MainActivity, with FakeUsbModem shadowing the USB
 * link. That shadow records control transfers and written bytes and answers with a preset reply. A
 * Recorder on EventBus keeps the OTG and UDP channel states in order. Every screen or subscriber a
 * test creates goes into subscribers, so tearDown can unregister it, exit a main screen that is
 * still running, and unplug the modem. unplug waits for the adapter's once-a-second poll to post
 * ConnectionTo.NULL.
 */
package cn.ixnorex.hhc;

import static cn.ixnorex.hhc.TestSupport.click;
import static cn.ixnorex.hhc.TestSupport.idle;
import static cn.ixnorex.hhc.TestSupport.latestDialog;
import static cn.ixnorex.hhc.TestSupport.latestMessage;
import static cn.ixnorex.hhc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixnorex.hhc.AdapterEvent.ConnectionTo;
import cn.ixnorex.hhc.AdapterEvent.OtgRemoteConnectionState;
import cn.ixnorex.hhc.usbAdapter.UsbAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeUsbModem.class)
public class UsbRemoteTest {

	/** Records the states the engine reports, in order. */
	public static class Recorder {
		/**
		 * Copy-on-write lists let events be added from other threads while the test reads them.
		 */
		final List<Object> otg = new CopyOnWriteArrayList<>();
		final List<Integer> udp = new CopyOnWriteArrayList<>();

		public void onEvent(OtgRemoteConnectionState e) {
			otg.add(e);
		}

		public void onEvent(HhcNativeEvent.HartL2UdpChannelStateChange e) {
			udp.add(e.channelState);
		}
	}

	private final Recorder recorder = new Recorder();
	/**
	 * Collects everything registered or started, so that tearDown can undo it even when the test
	 * fails midway.
	 */
	private final List<Object> subscribers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		LoopbackServer.start();
		// FakeUsbModem's state is static, so it is cleared here to keep one test's controls and
		// writes out of the next test.
		FakeUsbModem.controls.clear();
		FakeUsbModem.written.reset();
		FakeUsbModem.pending = null;
		subscribers.add(recorder);
		EventBus.getDefault().register(recorder);
	}

	/** Leaves the screens, the engine and the static UsbAdapter closed for the next test, even after a failure. */
	@After
	public void tearDown() throws Exception {
		for (Object o : subscribers) {
			EventBus.getDefault().unregister(o);
			// Only main screens that are still running are exited; other subscribers, such as the
			// remote screen, are only unregistered.
			if (o instanceof MainActivity && !((MainActivity) o).isFinishing()) {
				((MainActivity) o).onExit();
			}
		}
		// A test that already unplugged the modem skips the second unplug.
		if (usbManager().getDeviceList().containsKey(FakeUsbModem.device(UsbConstants.USB_CLASS_COMM).getDeviceName())) {
			unplug();
		}
	}

	private MainActivity start(String connectType) throws Exception {
		MainActivity activity = TestSupport.startMain(connectType);
		subscribers.add(activity);
		return activity;
	}

	// Robolectric keeps one device list for every UsbManager, so the static UsbAdapter sees it too.
	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	private static void connect(MainActivity activity, byte[] reply) {
		// The reply is set before the click, since connecting reads it. A null reply means the
		// modem never answers.
		FakeUsbModem.reply = reply;
		shadowOf(activity).clickMenuItem(R.id.action_adapter_connect);
		idle();
	}

	/** Pulls the modem out and waits for the adapter's once-a-second check to notice. */
	private static void unplug() throws Exception {
		// Clearing the sticky event first makes the wait see a fresh NULL instead of one left from
		// earlier.
		EventBus.getDefault().removeStickyEvent(ConnectionTo.class);
		shadowOf(usbManager()).removeUsbDevice(FakeUsbModem.device(UsbConstants.USB_CLASS_COMM));
		waitFor("the adapter to see the modem gone",
				() -> EventBus.getDefault().getStickyEvent(ConnectionTo.class) == ConnectionTo.NULL);
		idle(); // delivers it to the screen
	}

	/** The modem's state frame, after a stray byte: 0xBB, three bytes, then the 24 V state in byte 6. */
	private static byte[] stateReply(int state) {
		// For example, stateReply(1) gives {0x55, 0xBB, 0, 0, 0, 0, 1}, with the state at index 6.
		return new byte[] { 0x55, (byte) 0xBB, 0, 0, 0, 0, (byte) state };
	}

	private static List<String> alerts() {
		List<String> messages = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Lists every dialog shown in this test, in order. String.valueOf turns a missing
			// message into "null".
			messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}
		return messages;
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void tap(MainActivity activity, int position) {
		// Row 0 of the menu is the entry labelled Online in English.
		shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(position);
		idle();
	}

	private static void back(android.app.Activity activity) {
		// The key is passed straight to onKeyDown rather than dispatched through the window.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void usbConnectOpensTheModemAndGoingOnlineAsksForALicence() throws Exception {
		MainActivity activity = start("usb");
		// The second argument grants permission for the device.
		shadowOf(usbManager()).addOrUpdateUsbDevice(FakeUsbModem.device(UsbConstants.USB_CLASS_COMM), true);
		connect(activity, stateReply(1));

		assertEquals(Arrays.asList("21 20 0 0 B0 04 00 00 00 01 08", "21 22 3 0"), FakeUsbModem.controls);
		assertEquals("F0 AA 02 00 AC", UsbAdapter.byte2HexStr(FakeUsbModem.written.toByteArray()));
		assertTrue(EventBus.getDefault().getStickyEvent(HhcNativeEvent.HartL2ChannelStateChange.class).opened);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgUsb).getVisibility());
		// Alerts appear in order: the connection success first, then the 24 V notice for state 1.
		assertEquals(Arrays.asList(str(R.string.connect_usb_success), str(R.string.state_output_24v)), alerts());

		// Connecting again while connected only says so.
		connect(activity, stateReply(1));
		assertEquals(str(R.string.connect_has_connected), latestMessage());

		// The engine asks for the adapter's licence before going online; there is none.
		tap(activity, 0);
		assertEquals(str(R.string.license_manager_warning_no_license), latestMessage());
		assertTrue(HhcNative.isInRoot());
		// Accepting the licence warning starts a download, which fails against this server.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the download to fail",
				() -> str(R.string.license_manager_download_fail).equals(ShadowToast.getTextOfLatestToast()));

		unplug();
		assertEquals(View.GONE, activity.findViewById(R.id.imgUsb).getVisibility());
		assertFalse(EventBus.getDefault().getStickyEvent(HhcNativeEvent.HartL2ChannelStateChange.class).opened);
	}

	@Test
	public void usbConnectWarnsOfThe24VOutputOnlyAsTheModemReportsIt() throws Exception {
		MainActivity activity = start("usb");
		// A device without an ACM control interface is no modem.
		shadowOf(usbManager()).addOrUpdateUsbDevice(FakeUsbModem.device(UsbConstants.USB_CLASS_MASS_STORAGE), true);
		connect(activity, stateReply(1));
		assertEquals(Arrays.asList(str(R.string.open_usb_fail)), alerts());
		assertTrue(FakeUsbModem.controls.isEmpty());
		assertEquals(View.GONE, activity.findViewById(R.id.imgUsb).getVisibility());

		String success = str(R.string.connect_usb_success);
		// State 2 adds the abnormal 24 V warning, while state 0 and no reply add only the success
		// alert.
		Object[][] cases = { { stateReply(2), str(R.string.state_output_24v_abnormal) }, { stateReply(0), null },
				{ null, null } };
		for (Object[] c : cases) {
			// The count taken before connecting lets the check look only at alerts from this
			// round.
			int shown = alerts().size();
			// Writes are cleared each round, so after the loop only the last case, the one with no
			// reply, remains in the buffer.
			FakeUsbModem.written.reset();
			shadowOf(usbManager()).addOrUpdateUsbDevice(FakeUsbModem.device(UsbConstants.USB_CLASS_COMM), true);
			connect(activity, (byte[]) c[0]);
			List<String> now = alerts().subList(shown, alerts().size());
			assertEquals(c[1] == null ? Arrays.asList(success) : Arrays.asList(success, (String) c[1]), now);
			unplug();
		}
		// No reply: two tries with the long command, two with the short one.
		assertEquals("F0 AA 02 00 AC F0 AA 02 00 AC AA 02 00 AC AA 02 00 AC",
				UsbAdapter.byte2HexStr(FakeUsbModem.written.toByteArray()));
	}

	@Test
	public void remoteConnectNeedsANetworkThenPairsThroughTheCloud() throws Exception {
		MainActivity activity = start("remote");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The active network is saved, removed so the first connect finds none, and restored
		// afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(R.id.action_adapter_connect);
		idle();
		assertEquals(Arrays.asList(str(R.string.main_alert_no_network)), alerts());

		shadowOf(cm).setActiveNetworkInfo(network);
		shadowOf(activity).clickMenuItem(R.id.action_adapter_connect);
		idle();
		AlertDialog pair = latestDialog();
		((EditText) pair.findViewById(R.id.edit_input_adapter_id)).setText(" 123456 ");
		((EditText) pair.findViewById(R.id.edit_input_pair_code)).setText("8888");
		click(pair, DialogInterface.BUTTON_POSITIVE);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgCloud).getVisibility());
		assertEquals(Arrays.asList(HhcNativeEvent.HartL2UdpChannelStateChange.CONNECTING,
				HhcNativeEvent.HartL2UdpChannelStateChange.CONNECTED), recorder.udp);
		assertEquals(str(R.string.connect_state_connected), activity.getActionBar().getSubtitle().toString());
		activity.findViewById(R.id.imgCloud).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(str(R.string.status_cloud_adapter_id) + "123456"));

		tap(activity, 0);
		assertEquals(str(R.string.license_manager_warning_no_license), latestMessage());
		assertTrue(HhcNative.isInRoot());

		// Backing out of the main screen finishes it and closes the channel.
		back(activity);
		assertTrue(activity.isFinishing());
		assertFalse(EventBus.getDefault().getStickyEvent(HhcNativeEvent.HartL2ChannelStateChange.class).opened);
	}

	@Test
	public void remoteAssistanceLendsTheUsbModemToARemotePhone() throws Exception {
		MainActivity activity = start("usb");
		shadowOf(usbManager()).addOrUpdateUsbDevice(FakeUsbModem.device(UsbConstants.USB_CLASS_COMM), true);
		// State 0 avoids the 24 V alert before the remote menu is used.
		connect(activity, stateReply(0));
		shadowOf(activity).clickMenuItem(R.id.action_start_remote);
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(StartRemoteActivity.class.getName(), intent.getComponent().getClassName());

		StartRemoteActivity remote = Robolectric.buildActivity(StartRemoteActivity.class, intent).setup().get();
		subscribers.add(remote);
		TextView state = (TextView) remote.findViewById(R.id.start_remote_state);
		assertEquals(HhcApp.getSerialNo(), ((TextView) remote.findViewById(R.id.adapter_sn)).getText().toString());
		assertEquals(str(R.string.start_remote_disconnected), state.getText().toString());

		// Clearing the recorder first keeps only the states that this click produces.
		recorder.otg.clear();
		remote.findViewById(R.id.start_remote).performClick();
		idle();
		assertEquals(Arrays.asList(OtgRemoteConnectionState.OTG_REMOTE_CONNECTING,
				OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_SERVER), recorder.otg);
		assertEquals(str(R.string.start_remote_connected_server), state.getText().toString());

		back(remote);
		assertTrue(remote.isFinishing());
		// Leaving the remote screen resets the sticky connection target to NULL and the state text
		// to disconnected.
		assertEquals(ConnectionTo.NULL, EventBus.getDefault().getStickyEvent(ConnectionTo.class));
		assertEquals(str(R.string.start_remote_disconnected), state.getText().toString());
	}
}
