/*
 * Walks the app's launch the way a device would. It builds the launcher activity, then repeatedly
 * takes the intent the current screen started and builds that activity. For each screen, show
 * prints the visible texts and images and saves a PNG. The walk stops when no screen is started
 * within about ten seconds of simulated looper time, or once CoverActivity is reached.
 */
package cn.ixnorex.hhc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.LoopbackServer;

/**
 * The app's start, run in Robolectric: launches the manifest's launcher activity, follows each
 * activity it starts up to the home grid, prints what each screen shows and writes a PNG of it
 * under target/screens/. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * Shared by every show call. It numbers both the printed heading and the PNG file name.
	 */
	private int mScreen = 0;

	@Test
	public void start() throws Exception {
		// The server serves update files from the asset doc folder during the launch.
		LoopbackServer.start().setUpdateDir(new File("src/main/assets/doc"));
		// The launch screens rely on the app's folders, so the walk waits until the background
		// init has made them.
		TestSupport.awaitAppDirectories();

		Activity activity = show(Robolectric.buildActivity(InitActivity_.class).setup().get());
		while (true) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Up to 100 rounds of 100 ms, about 10 s of looper time, give delayed screens such as
			// the welcome screen time to move on.
			for (int i = 0; next == null && i < 100; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = shadowOf(activity).getNextStartedActivity();
			}
			if (next == null) {
				break;
			}
			// The started component's class is resolved by name; asSubclass throws if it is not an
			// Activity.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			activity = show(Robolectric.buildActivity(type, next).setup().get());
			if (activity instanceof CoverActivity) {
				// The cover pages start from the home grid; the grid is where the start ends.
				break;
			}
		}
	}

	private Activity show(Activity activity) throws Exception {
		// Running 300 ms of posted work before capturing lets the screen settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		String name = activity.getClass().getSimpleName();
		System.out.println("== screen " + (++mScreen) + ": " + name
				+ (activity.getActionBar() != null ? " \"" + activity.getTitle() + "\"" : ""));
		View root = activity.getWindow().getDecorView();
		describe(root, "   ");

		File dir = new File("target/screens");
		dir.mkdirs();
		// A root that has not been laid out has zero size and is skipped, since
		// Bitmap.createBitmap rejects zero dimensions.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// For example, a third screen named WelcomeActivity is written as
			// 03-WelcomeActivity.png.
			File png = new File(dir, String.format("%02d-%s.png", mScreen, name));
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("   -> " + png);
		}
		return activity;
	}

	/**
	 * Walks the view tree depth first and skips invisible subtrees. The indent is never deepened,
	 * so the printout is flat.
	 */
	private static void describe(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with empty text prints nothing, and an ImageView prints only when it holds a
		// drawable.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println(indent + "image " + view.getWidth() + "x" + view.getHeight());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
