/*
 * Places, for each type, an older file in camA, a newer one in camB and the newest inside
 * camA/temp/video, plus camA/lower.mp4, then starts MainActivity. The temp file and the lower-case
 * extension must be left out, and the dates must give newest-first order. Every file is JPEG data
 * whatever its name, since only names, dates and a decodable photo are needed. The static edit
 * flags are reset first because they outlive the previous test's fragments.
 */
package com.nornerix.wifiendoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nornerix.wificamera.MainActivity;
import com.nornerix.wifiendoscope.bean.Photo;
import com.nornerix.wifiendoscope.widget.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The videos list and the photos grid of the start screen, on files placed under WifiEndoscope. */
@RunWith(RobolectricTestRunner.class)
public class SavedMediaTest {

	private File root;
	private MainActivity main;
	private View videos;
	private View photos;
	private ListView list;
	private AdapterView<?> grid;

	@Before
	public void placeMediaAndStart() throws IOException {
		VideoFragment.editflag = false;
		PhotoFragment.editflag = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = new File(Environment.getExternalStorageDirectory(), "WifiEndoscope");
		for (String type : new String[] {".MP4", ".jpg"}) {
			// Only the order of these epoch-millisecond times matters: 1.6e12 < 1.7e12 < 1.8e12,
			// so newer sorts before older.
			place("camA/older" + type, 1600000000000L);
			place("camB/newer" + type, 1700000000000L);
			place("camA/temp/video/newest" + type, 1800000000000L);
		}
		place("camA/lower.mp4", 1800000000000L);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		videos = main.findViewById(R.id.videos);
		photos = main.findViewById(R.id.photos);
		list = (ListView) videos.findViewById(R.id.listFiles1);
		grid = (AdapterView<?>) photos.findViewById(R.id.gridPhotos);
	}

	private void place(String path, long modified) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Set after the write, since writing resets the time to now.
		file.setLastModified(modified);
	}

	private static View item(AdapterView<?> view, int position) {
		// Builds a fresh row from the adapter, so the result does not depend on layout having
		// placed any children.
		return view.getAdapter().getView(position, null, view);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean marked(AdapterView<?> view, int position) {
		// A row shows its delstate mark through the visibility of the state view.
		return item(view, position).findViewById(R.id.state).getVisibility() == View.VISIBLE;
	}

	@Test
	public void videoListShowsTheMp4sNewestFirstWithFolderAndDate() {
		assertEquals(2, list.getAdapter().getCount());
		// The title is "From:" plus the parent folder name; the info line is the date formatted
		// like Util.dateFormat.
		assertEquals("From:camB", text(item(list, 0), R.id.title));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)),
				text(item(list, 0), R.id.info));
		assertEquals("From:camA", text(item(list, 1), R.id.title));
	}

	@Test
	public void photoGridShowsTheJpegsNewestFirstAsThumbnails() {
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(new File(root, "camB/newer.jpg").getPath(), ((Photo) grid.getAdapter().getItem(0)).filepath);
		assertEquals(new File(root, "camA/older.jpg").getPath(), ((Photo) grid.getAdapter().getItem(1)).filepath);
		ImageView img = (ImageView) item(grid, 0).findViewById(R.id.img);
		Bitmap thumbnail = ((BitmapDrawable) img.getDrawable()).getBitmap();
		// Being smaller than the 640x480 source is enough to tell a thumbnail from the full image.
		assertTrue(thumbnail.getWidth() < 640 && thumbnail.getHeight() < 480);
	}

	@Test
	public void tapPlaysTheVideoAndComingBackRescans() {
		String newer = new File(root, "camB/newer.MP4").getPath();
		shadowOf(list).performItemClick(0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(newer, play.getStringExtra("path"));
		Activity player = Robolectric.buildActivity(CustomVideoPlayActivity.class, play).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
		assertEquals(newer, video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		new File(root, "camA/older.MP4").delete();
		// Simulates the player returning; the fragment must rescan, so deleting older drops the
		// count from 2 to 1.
		shadowOf(main).receiveResult(play, Activity.RESULT_OK, null);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void longPressSharesOrDeletesTheVideo() {
		// onItemLongClick is called with a null view and id 0, so the listener must act on the
		// position alone.
		File newer = new File(root, "camB/newer.MP4");
		// Consumed, so no item click follows.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog);
		assertEquals("newer.MP4", shadowOf(dialog).getTitle().toString());
		dialog.findViewById(R.id.file_share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT; its stream is the video's
		// file Uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/*", send.getType());
		assertEquals(Uri.fromFile(newer), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(newer.exists());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.file_delete).performClick();
		// Delete from the long-press dialog acts at once, with no confirmation.
		assertFalse(newer.exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	/** Edit mode: all marks and clears, a tap marks, no keeps, yes deletes the marked file alone. */
	private void editModeDeletesOnlyTheMarked(View fragment, AdapterView<?> view, String type, int message) {
		// A tap outside edit mode must not mark anything.
		shadowOf(view).performItemClick(0);
		assertFalse(marked(view, 0));
		View recycle = fragment.findViewById(R.id.recycle);
		recycle.performClick();
		assertEquals(View.GONE, recycle.getVisibility());
		fragment.findViewById(R.id.all).performClick();
		assertTrue(marked(view, 0) && marked(view, 1));
		fragment.findViewById(R.id.all).performClick();
		assertFalse(marked(view, 0) || marked(view, 1));

		shadowOf(view).performItemClick(0);
		assertTrue(marked(view, 0));
		assertFalse(marked(view, 1));
		File newer = new File(root, "camB/newer" + type);
		File older = new File(root, "camA/older" + type);
		// No comes first, and the exists check at the top of the next pass shows No kept both
		// files; then Yes deletes only the marked one.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			assertTrue(newer.exists() && older.exists());
			fragment.findViewById(R.id.del).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
			dialog.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(newer.exists());
		assertTrue(older.exists());
		// The count drops from 2 to 1, so the shown list was updated along with the files.
		assertEquals(1, view.getAdapter().getCount());

		// Cancel leaves edit mode through the same toggle that recycle uses.
		fragment.findViewById(R.id.cancel).performClick();
		assertEquals(View.VISIBLE, recycle.getVisibility());
		assertEquals(View.GONE, fragment.findViewById(R.id.del).getVisibility());
	}

	@Test
	public void videoEditModeDeletesOnlyTheMarkedAfterYes() {
		editModeDeletesOnlyTheMarked(videos, list, ".MP4", R.string.del_videos_msg);
	}

	@Test
	public void photoEditModeDeletesOnlyTheMarkedAfterYes() {
		editModeDeletesOnlyTheMarked(photos, grid, ".jpg", R.string.del_photos_msg);
	}
}
