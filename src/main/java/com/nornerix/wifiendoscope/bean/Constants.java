/*
 * Shared folder names, file suffixes and an app-private ffmpeg path used to locate media;
 * VideoFragment matches VIDEOTYPE case-sensitively.
 */
package com.nornerix.wifiendoscope.bean;

public class Constants {

	public static final String MEDIAPATH = "/WifiEndoscope/";
	public static final String VIDEO_PATH = "temp/video/";
	public static final String PICTYPE = ".jpg";
	public static final String VIDEOTYPE = ".MP4";
	public static final String VIDEOSTEPTYPE = ".avi";
	public static final String FFMPEGPATH = "/data/data/com.nornerix.wifiendoscope/ffmpeg";
	
}
