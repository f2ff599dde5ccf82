/*
 * Comparing b before a puts the newest photo first; a missing file's lastModified is 0, so it
 * sorts last.
 */
package com.nornerix.wifiendoscope.util;

import com.nornerix.wifiendoscope.bean.Photo;

import java.io.File;
import java.util.Comparator;

/**
 * Newest file first.
 */
public class PhotoComparatorByDate implements Comparator<Photo> {

	@Override
	public int compare(Photo a, Photo b) {
		return Long.compare(new File(b.filepath).lastModified(), new File(a.filepath).lastModified());
	}
}
