/*
 * Runs VideoActivity against a local MJPEG file and checks the live view, the error dialogs,
 * snapshots, recordings, exit paths, and VideoClass's result codes. Every test starts from
 * writeStream's stream and mounted storage. Because VideoActivity reads frames on its own threads,
 * the tests wait with real sleeps while idling the main looper. mediaDir expects the name extra
 * "Test cam" to become the folder Test-cam.
 */
package com.nornerix.wificamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nornerix.wificamera.record.VideoClass;
import com.nornerix.wifiendoscope.R;
import com.nornerix.wifiendoscope.bean.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private File stream;

	/** A small MJPEG stream: three 160x120 JPEG frames, red, green and blue. */
	@Before
	public void writeStream() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// TemporaryFolder gives each test a new file and removes it afterwards.
		stream = tmp.newFile("camera.mjpeg");
		try (FileOutputStream out = new FileOutputStream(stream)) {
			for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
				Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
				frame.eraseColor(color);
				// The frames are plain JPEGs written back to back with no part headers, each
				// 160x120, so the first test can check the upscaled size.
				frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
	}

	private ActivityController<VideoActivity> open(String url) {
		Intent intent = new Intent(context, VideoActivity.class)
				.putExtra(VideoActivity.INTENT_EXTRA_URL, url)
				.putExtra(VideoActivity.INTENT_EXTRA_NAME, "Test cam");
		// Returns the controller before any lifecycle call, so each test picks how far to drive
		// it: full setup, or create only.
		return Robolectric.buildActivity(VideoActivity.class, intent);
	}

	private ActivityController<VideoActivity> live() throws InterruptedException {
		ActivityController<VideoActivity> controller = open(stream.getPath()).setup();
		View pb = controller.get().findViewById(R.id.progressBar);
		// The tests take the progress bar turning INVISIBLE, within 5 seconds, as the sign that
		// the stream is showing.
		waitFor(() -> pb.getVisibility() == View.INVISIBLE, 5);
		return controller;
	}

	private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		// Polls every 100 ms up to seconds*10 times, 50 for 5 seconds, idling the main looper each
		// round. The final assert fails the test if the condition never held.
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private File mediaDir() {
		// Resolved against whatever ShadowEnvironment reports as external storage.
		return new File(Environment.getExternalStorageDirectory(), "WifiEndoscope/Test-cam");
	}

	private File[] media(String type) {
		// listFiles gives null for a missing folder; an empty array makes the count 0 instead.
		File[] files = mediaDir().listFiles((dir, name) -> name.endsWith(type));
		return files == null ? new File[0] : files;
	}

	/** Waits for the ffmpeg tool's video and the removal of the frames. */
	private void assertVideoComposed() throws Exception {
		File frames = new File(mediaDir(), Constants.VIDEO_PATH);
		// Up to 30 seconds because ffmpeg runs on a separate thread; one video and the frame
		// folder's removal must both be seen.
		waitFor(() -> media(Constants.VIDEOTYPE).length == 1 && !frames.exists(), 30);
		// Bytes 4 to 7 of an MP4 file hold the ftyp box type, so this shows ffmpeg wrote an MP4
		// container.
		byte[] head = Arrays.copyOfRange(Files.readAllBytes(media(Constants.VIDEOTYPE)[0].toPath()), 4, 8);
		assertArrayEquals("ftyp".getBytes(), head);
	}

	@Test
	public void liveViewShowsUpscaledFramesAndHidesTheBarUntilATouch() throws Exception {
		ActivityController<VideoActivity> controller = live();
		VideoActivity activity = controller.get();
		ImageView image = activity.findViewById(R.id.imageView);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// 160x120 on a 320x470 screen: both ratios exceed 1, the smaller one, 2, is used.
		assertEquals(320, shown.getWidth());
		// The bar is expected visible at first and hidden within 12 seconds; an ACTION_DOWN at
		// (100, 300) alone must bring it back.
		assertEquals(240, shown.getHeight());
		View bar = activity.findViewById(R.id.bt_wrap_v);
		assertEquals(View.VISIBLE, bar.getVisibility());

		waitFor(() -> bar.getVisibility() == View.INVISIBLE, 12);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		assertEquals(View.VISIBLE, bar.getVisibility());

		// Leaving the screen and coming back opens the stream again.
		controller.pause().stop();
		// Clearing the drawable first means any drawable seen after resume came from the reopened
		// stream.
		image.setImageDrawable(null);
		controller.restart().start().resume();
		waitFor(() -> image.getDrawable() != null, 5);
	}

	@Test
	public void noNetworkOrNoStreamShowsItsErrorAndOkReturnsToMain() {
		int[] messages = {R.string.not_connect_url, R.string.not_connect_network};
		for (int message : messages) {
			String url = stream.getPath();
			// The bad path comes first and the network removal second, because the removal
			// persists across loop passes within this test.
			if (message == R.string.not_connect_url) {
				url = "/no/such/stream.mjpeg";
			} else {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				shadowOf(cm).setActiveNetworkInfo(null);
			}
			VideoActivity activity = open(url).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(context.getString(message), shadowOf(dialog).getMessage().toString());

			// Idling after the click lets the work it posts run before finishing is checked.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Only threads whose class is nested in VideoActivity count as frame threads.
			assertTrue(activity.isFinishing());
			// No frame thread is left running.
			assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getEnclosingClass() == VideoActivity.class));
			assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void photoButtonSavesTheFrameAsJpeg() throws Exception {
		VideoActivity activity = live().get();
		activity.findViewById(R.id.photo).performClick();
		assertEquals(context.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
		File[] photos = media(Constants.PICTYPE);
		assertEquals(1, photos.length);
		Bitmap saved = BitmapFactory.decodeFile(photos[0].getPath());
		// The saved file keeps the stream's 160x120 size, not the 320x240 shown on screen.
		assertEquals(160, saved.getWidth());
		assertEquals(120, saved.getHeight());
	}

	@Test
	public void recordTwiceComposesAVideoAndRemovesTheFrames() throws Exception {
		VideoActivity activity = live().get();
		View recorder = activity.findViewById(R.id.recorder);
		recorder.performClick();
		assertEquals(context.getString(R.string.start_record), ShadowToast.getTextOfLatestToast());
		// A real pause, since the frame folder fills only as wall time passes.
		Thread.sleep(1500);
		// GetZhen() = 10 frames a second, about 14 by now.
		assertTrue(new File(mediaDir(), Constants.VIDEO_PATH).list().length >= 5);
		recorder.performClick();
		assertEquals(context.getString(R.string.video_create), ShadowToast.getTextOfLatestToast());
		// The live view goes on after the recording.
		assertFalse(activity.ac_over);
		assertVideoComposed();
	}

	@Test
	public void backDuringARecordingReturnsToMainAndPauseEndsIt() throws Exception {
		ActivityController<VideoActivity> controller = live();
		VideoActivity activity = controller.get();
		// Uses recorderLayout rather than recorder, so tapping the enclosing layout must also
		// start recording.
		activity.findViewById(R.id.recorderLayout).performClick();
		Thread.sleep(1000);
		// onKeyDown is called directly instead of dispatching the key through the window.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Even after full teardown, the ffmpeg run must still finish and remove the frames.
		controller.pause().stop().destroy();
		assertVideoComposed();
	}

	@Test
	public void videoClassCodesWithoutStorageOrFrame() {
		// Built alone with no live view, so FirsGetBm is never called.
		VideoClass videoClass = new VideoClass("/WifiEndoscope/Test-cam", Constants.FFMPEGPATH, false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(3, videoClass.GetScreenShot());
		assertEquals(6, videoClass.RecordStart());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int shot = videoClass.GetScreenShot();
		int record = videoClass.RecordStart();
		// Excluding success and no-storage leaves 2 for the snapshot and 5 for the recording, both
		// meaning no frame yet.
		assertTrue(shot != 1 && shot != 3);
		assertTrue(record != 4 && record != 6);
		assertFalse(videoClass.record_status());
		// Photo before the live view's first frame.
		open(stream.getPath()).create().get().findViewById(R.id.photo).performClick();
		// Only create() ran on that activity, so it has no frame to save.
		assertEquals(context.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
		// Every name ends with an empty suffix, so this asserts the media folder holds no file at
		// all.
		assertEquals(0, media("").length);
	}
}
