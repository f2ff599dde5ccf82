/*
 * Putting b's time first sorts the newest video to the top; a file that no longer exists reports 0
 * and goes to the bottom.
 */
package com.nornerix.wifiendoscope.util;

import com.nornerix.wifiendoscope.bean.Video;

import java.io.File;
import java.util.Comparator;

/**
 * Newest file first.
 */
public class VideoComparatorByDate implements Comparator<Video> {

	@Override
	public int compare(Video a, Video b) {
		return Long.compare(new File(b.filepath).lastModified(), new File(a.filepath).lastModified());
	}
}
