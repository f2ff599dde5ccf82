/*
 * Formats dates and hands out thumbnails. Each thumbnail is kept in one static map keyed by path
 * for the life of the process, so a file replaced under the same path keeps its first thumbnail.
 */
package com.nornerix.wifiendoscope.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class Util {

	private static final int THUMB_WIDTH = 160;
	private static final int THUMB_HEIGHT = 120;
	/** Thumbnails of photos and videos by file path. */
	private static final Map<String, Bitmap> CACHE = new HashMap<String, Bitmap>();

	public static String dateFormat(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static Bitmap getImgFromCache(String path) {
		Bitmap bm = CACHE.get(path);
		if (bm == null) {
			// extractThumbnail scales and center-crops the decoded photo to exactly 160x120.
			bm = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), THUMB_WIDTH, THUMB_HEIGHT);
			CACHE.put(path, bm);
		}
		return bm;
	}

	public static Bitmap getImgFromAviCache(String path) {
		Bitmap bm = CACHE.get(path);
		if (bm == null) {
			// A null result is stored too, but get then returns null again, so that path is
			// retried on every call.
			bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			CACHE.put(path, bm);
		}
		return bm;
	}
}
