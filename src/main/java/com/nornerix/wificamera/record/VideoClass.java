/*
 * Captures frames handed in by the live view. It keeps the latest bitmap, saves it as a
 * timestamped JPEG on request, and during a recording writes each new frame as a numbered JPEG in
 * the frame folder. RecordStart needs FirsGetBm to have supplied a frame and clears the folder;
 * setBm then writes the frames. RecordEnd runs ffmpeg over them on its own thread and deletes the
 * folder afterwards, while AbruptExit deletes it without composing. Every method that reads or
 * changes the bitmaps, recording or frames is synchronized on the instance, so frame writes cannot
 * interleave with starting or stopping.
 */
package com.nornerix.wificamera.record;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.nornerix.wifiendoscope.bean.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the live view's frames below the external storage root + path: a snapshot as a JPEG, a
 * recording as numbered JPEGs in temp/video/ that the ffmpeg tool composes into a video at its end.
 */
public class VideoClass {

	private static final String TAG = "VideoClass";
	/** Frames written per second while recording. */
	private static final int FRAMES_PER_SECOND = 10;
	/**
	 * Zero-padded to five digits, so frame 14 is named 00014 followed by the picture extension.
	 * The same pattern names the files in setBm and is ffmpeg's -i input, so the two must stay
	 * identical.
	 */
	private static final String FRAME_NAME = "%05d" + Constants.PICTYPE;
	private final String path;
	private final String ffmpegPath;
	private Bitmap firstBm;
	private Bitmap bm;
	private boolean recording = false;
	private int frames;

	public VideoClass(String path, String ffmpegPath, boolean flag) {
		this.path = path;
		this.ffmpegPath = ffmpegPath;
	}

	private static boolean noStorage() {
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private File dir() {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private File frameDir() {
		return new File(dir(), Constants.VIDEO_PATH);
	}

	private File newFile(String type) {
		// The millisecond part keeps two saves within one second apart; Locale.US keeps the digits
		// ASCII whatever the device locale.
		return new File(dir(), new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + type);
	}

	public synchronized void FirsGetBm(Bitmap bm) {
		firstBm = bm;
	}

	/**
	 * Keeps the latest frame; while recording it is also written as the next numbered frame.
	 */
	public synchronized void setBm(Bitmap bm) {
		this.bm = bm;
		if (recording && bm != null) {
			save(bm, new File(frameDir(), String.format(Locale.US, FRAME_NAME, frames++)));
		}
	}

	/**
	 * Returns 1 when the latest frame is saved, 3 without external storage, 2 without a frame.
	 */
	public synchronized int GetScreenShot() {
		if (noStorage()) {
			return 3;
		}
		// A missing frame skips the save; a failed compress or write also returns 2.
		return bm != null && save(bm, newFile(Constants.PICTYPE)) ? 1 : 2;
	}

	/**
	 * Returns 4 when recording starts, 6 without external storage, 5 before the first frame.
	 */
	public synchronized int RecordStart() {
		if (noStorage()) {
			return 6;
		}
		if (firstBm == null) {
			return 5;
		}
		// Clearing first means numbering restarts at 00000 with no older frames left in the folder
		// to join the new sequence.
		delete(frameDir());
		frameDir().mkdirs();
		frames = 0;
		recording = true;
		return 4;
	}

	public synchronized boolean record_status() {
		return recording;
	}

	public int GetZhen() {
		return FRAMES_PER_SECOND;
	}

	/**
	 * Stops recording; the ffmpeg tool composes the frames into a video off the UI thread, then the
	 * frames are removed.
	 */
	public synchronized void RecordEnd() {
		recording = false;
		final File frameDir = frameDir();
		// Built under the lock, so it takes this recording's folder and a fresh output name. With
		// -loglevel error and stderr merged into stdout, the loop below reads only ffmpeg's error
		// lines.
		final ProcessBuilder ffmpeg = new ProcessBuilder(ffmpegPath, "-nostdin", "-loglevel", "error",
				"-framerate", String.valueOf(FRAMES_PER_SECOND), "-i", new File(frameDir, FRAME_NAME).getPath(),
				"-pix_fmt", "yuv420p", newFile(Constants.VIDEOTYPE).getPath()).redirectErrorStream(true);
		new Thread() {
			@Override
			public void run() {
				try {
					Process p = ffmpeg.start();
					BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
					// Reading to the end keeps ffmpeg from blocking on a full output pipe before
					// waitFor.
					for (String line; (line = out.readLine()) != null;) {
						Log.e(TAG, line);
					}
					p.waitFor();
				} catch (IOException | InterruptedException e) {
					Log.e(TAG, "ffmpeg failed: " + e.getMessage());
				}
				delete(frameDir);
			}
		}.start();
	}

	public synchronized void AbruptExit() {
		recording = false;
		delete(frameDir());
	}

	/**
	 * Walks only one level, which matches the flat folder setBm fills. listFiles returns null for
	 * a missing folder, and then only the final delete is attempted.
	 */
	private static void delete(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}

	private static boolean save(Bitmap bm, File file) {
		// Making the parent folders lets the first save work on a fresh card; compress's own true
		// or false becomes the result.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "Can't save " + file + ": " + e.getMessage());
			return false;
		}
	}
}
