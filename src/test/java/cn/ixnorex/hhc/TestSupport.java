package cn.ixnorex.hhc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Waits for work that the app does on its own threads, running the main looper meanwhile, and
 * starts screens the way the home grid does.
 */
final class TestSupport {

	/**
	 * Up to 500 rounds, each running 10 ms of looper time and sleeping 10 ms, so about 5 s in all.
	 * The last call decides, and fails with the given description.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (condition.call()) {
				return;
			}
			idle();
			Thread.sleep(10);
		}
		assertTrue("timed out waiting for " + what, condition.call());
	}

	static void idle() {
		// Advances the main looper clock by 10 ms, running whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** HhcApp's background init has made its folders (the screens rely on them). */
	static void awaitAppDirectories() throws Exception {
		waitFor("the app's folders", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return HhcApp.getRuntimeDir() != null && HhcApp.getUserDir() != null;
			}
		});
	}

	/** HhcApp's background init has finished; it waits for the home grid's go, given here. */
	static void awaitInitFinish() throws Exception {
		waitFor("INIT_FINISH", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The go is given before every check, so the init proceeds whenever it reaches
				// that point.
				HhcApp.setInitState(true);
				return EventBus.getDefault().getStickyEvent(InitEvent.State.class) == InitEvent.State.INIT_FINISH;
			}
		});
	}

	/** No init in flight, INIT_FINISH or registered main screen is left to the next test. */
	static void isolate(MainActivity main) throws Exception {
		if (main != null) {
			EventBus.getDefault().unregister(main);
		} else {
			// With no main screen, any running init is allowed to finish so it cannot post
			// INIT_FINISH into the next test.
			awaitInitFinish();
		}
		// Cleared so the next test's wait only sees its own INIT_FINISH.
		EventBus.getDefault().removeStickyEvent(InitEvent.State.class);
	}

	/** The main screen as the home grid opens it, with the engine initialised. */
	static MainActivity startMain(String connectType) throws Exception {
		awaitInitFinish();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class)
				.putExtra("title", connectType).putExtra("connectType", connectType);
		MainActivity activity = Robolectric.buildActivity(MainActivity_.class, intent).setup().get();
		idle();
		return activity;
	}

	static AlertDialog latestDialog() {
		// The cast fails if the latest dialog is not an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String latestMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}
}
