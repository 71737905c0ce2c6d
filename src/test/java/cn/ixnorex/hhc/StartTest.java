/*
 * Tests the launch flow: InitActivity_ finishes once started and hands over to WelcomeActivity,
 * which starts SelectActivity after a delay. welcomeIntent runs the init screen and returns that
 * hand-over intent. afterWelcome advances simulated time and collects whatever the welcome screen
 * started. The tests check the copied docs, the welcome picture, the background init's output
 * files, a back press during the delay, and a launch without the picture.
 */
package cn.ixnorex.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import cn.ixnorex.hhc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Each call is a separate launch. The init screen must not be finishing right after create,
	 * even on a second launch in the same test. It must be finishing after start.
	 */
	private static Intent welcomeIntent() throws Exception {
		TestSupport.awaitAppDirectories();
		ActivityController<InitActivity_> controller = Robolectric.buildActivity(InitActivity_.class).create();
		InitActivity_ init = controller.get();
		assertFalse("a launch goes on, even after an earlier one", init.isFinishing());
		controller.start();
		assertTrue(init.isFinishing());
		Intent welcome = shadowOf(init).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// Stopping and destroying the init screen keeps it from lingering into the rest of the
		// test.
		controller.stop().destroy();
		return welcome;
	}

	/**
	 * Calls add up: 1000 ms followed by 1500 ms means 2500 ms of looper time have passed. The
	 * returned intent is consumed.
	 */
	private static Intent afterWelcome(WelcomeActivity welcome, long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void startsThroughTheWelcomeScreenToTheHomeGrid() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent())
				.setup().get();
		// The docs are copied from the assets and the welcome picture shows.
		assertTrue(new File(HhcApp.getDocDir(), "welcome.jpg").exists());
		assertEquals("Example Instruments\n",
				Utils.fileToString(new File(HhcApp.getDocDir(), "manufactor")));
		assertNotNull(((ImageView) welcome.findViewById(R.id.imgWelcome)).getDrawable());

		// Nothing is started at 1 s, but the home grid is started by 2.5 s, so the welcome delay
		// falls between the two.
		assertNull(afterWelcome(welcome, 1000));
		Intent home = afterWelcome(welcome, 1500);
		assertEquals(SelectActivity.class.getName(), home.getComponent().getClassName());
		Robolectric.buildActivity(SelectActivity.class, home).setup();

		// The home grid lets the background init finish.
		TestSupport.waitFor("INIT_FINISH", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return EventBus.getDefault().getStickyEvent(InitEvent.State.class) == InitEvent.State.INIT_FINISH;
			}
		});
		String serial = Utils.fileToString(new File(HhcApp.getRuntimeDir(), "serialNo"));
		// The serial number is ten digits and matches what HhcApp reports.
		assertTrue(serial, serial.matches("\\d{10}"));
		assertEquals(serial, HhcApp.getSerialNo());
		assertEquals("20261212\n", Utils.fileToString(new File(HhcApp.getRuntimeDir(), "timestamp")));
		assertTrue(new File(HhcApp.getRuntimeDir(), "adapter/wifi_adapter.bin").exists());
		assertEquals("http://update.example/update/", HhcApp.getUpdateUrl());
		assertEquals("Example Instruments Co.\nExample Instruments Ltd.", HhcApp.getCompanyName());
	}

	@Test
	public void backOnTheWelcomeScreenOfASecondLaunchEndsTheStart() throws Exception {
		// The first call stands for an earlier launch; only the second launch's welcome screen is
		// tested.
		welcomeIntent();
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class,
				welcomeIntent()).setup();
		WelcomeActivity welcome = controller.get();
		assertNull(afterWelcome(welcome, 1000));
		// A back press and teardown before the delay ends mean that nothing starts, even after a
		// further 1.5 s.
		welcome.onBackPressed();
		controller.pause().stop().destroy();
		assertNull(afterWelcome(welcome, 1500));
	}

	@Test
	public void welcomeMovesOnWithoutItsPicture() throws Exception {
		Intent intent = welcomeIntent();
		// The same maker as the assets': the docs are not copied again, so there is no picture.
		new File(HhcApp.getDocDir()).mkdirs();
		FileOutputStream out = new FileOutputStream(new File(HhcApp.getDocDir(), "manufactor"));
		out.write("Example Instruments\n".getBytes("UTF-8"));
		out.close();

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		assertFalse(new File(HhcApp.getDocDir(), "welcome.jpg").exists());
		// Without the picture the timing is unchanged: nothing is started at 1.5 s, and the home
		// grid is started by 2.5 s.
		assertNull(afterWelcome(welcome, 1500));
		Intent home = afterWelcome(welcome, 1000);
		assertEquals(SelectActivity.class.getName(), home.getComponent().getClassName());
	}
}
