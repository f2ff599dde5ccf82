/*
 * Walks the app from its launcher activity. Each entry in taps either clicks the view with that id
 * name or sends back. If the app started another activity, that one is built and becomes the
 * target of later taps; otherwise the same activity is shot again. show builds an activity through
 * setup and screen lets it run, then writes the PNG, with step numbering the files in order.
 */
package com.nornerix.wificamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric, and does a phone's part: launches MainActivity from the
 * launcher intent with external storage (target/sdcard) mounted, runs it, taps the views named in
 * -Dtaps (view ids, or back) -Dseconds apart, starts each activity the app asks for, and writes the
 * screen after each step as target/screen-N.png. `mvn test` alone does not run it:
 * mvn test -Dtest=StartApp -Dtaps=live,photo,recorder,recorder,back
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Integer.getInteger falls back to 3 when -Dseconds is absent or not a number.
	 */
	private final int seconds = Integer.getInteger("seconds", 3);
	private int step;

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		// Without -Dtaps the only entry is empty and skipped, so just the first screen is written.
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty()) {
				continue;
			} else if (tap.equals("back")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				// getIdentifier returns 0 for a name that is not an id in the app.
				activity.findViewById(context.getResources().getIdentifier(tap, "id", context.getPackageName())).performClick();
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			// The previous activity is neither finished nor destroyed; it only stops receiving
			// taps.
			activity = next == null ? screen(activity) : show(next);
		}
	}

	private Activity show(Intent intent) throws Exception {
		// asSubclass throws ClassCastException when the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return screen(Robolectric.buildActivity(type, intent).setup().get());
	}

	/** Runs the main looper on real time for the set seconds, then writes the screen. */
	private Activity screen(Activity activity) throws Exception {
		// Runs seconds*10 slices of 100 ms, 30 with the default, so work posted to the main looper
		// from other threads is handled as wall time passes.
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size from the layout done in setup, under the @Config
		// screen qualifiers.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File png = new File("target/screen-" + step++ + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written: " + png);
		return activity;
	}
}
