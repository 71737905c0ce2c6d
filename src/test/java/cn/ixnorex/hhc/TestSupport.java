package cn.ixnorex.hhc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Waits for work that the app does on its own threads, running the main looper meanwhile.
 */
final class TestSupport {

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (condition.call()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue("timed out waiting for " + what, condition.call());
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
}
