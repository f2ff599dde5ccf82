/*
 * Checks that the launcher intent resolves to MainActivity and that its screen holds the live
 * button, the photos grid and the videos list. It also checks that tapping live starts
 * VideoActivity with the URL and name from resources.
 */
package com.nornerix.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.nornerix.wifiendoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsLiveButtonPhotosAndVideosAndStartsLiveView() {
		// With storage mounted, PhotoFragment scans and attaches its adapter during setup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.nornerix.wifiendoscope");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		View live = main.findViewById(R.id.live);
		assertTrue(live.isShown());
		// Each view is looked up inside its own container, so the grid must sit under photos and
		// the list under videos.
		assertTrue(main.findViewById(R.id.photos).findViewById(R.id.gridPhotos) instanceof GridView);
		assertTrue(main.findViewById(R.id.videos).findViewById(R.id.listFiles1) instanceof ListView);

		live.performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
		// These expected values mirror the string resources MainActivity reads, so changing either
		// means changing both.
		assertEquals("http://127.0.0.1:8080/", started.getStringExtra(VideoActivity.INTENT_EXTRA_URL));
		assertEquals("WiFi name", started.getStringExtra(VideoActivity.INTENT_EXTRA_NAME));
	}
}
