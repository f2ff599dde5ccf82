/*
 * Stores the display size in pixels into the shared Util fields each time an activity built on
 * this class is created. Subclasses also get a screen-view hook that only writes a log line.
 */
package com.nornerix.wificamera;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nornerix.wificamera.util.Util;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Util.SCREENWIDTH = dm.widthPixels;
		Util.SCREENHEIGHT = dm.heightPixels;
	}

	/**
	 * No analytics service is connected, so the screen view is only logged.
	 */
	public void sendAppViewTracker(String screenName) {
		Log.i("Analytics", "screen view: " + screenName);
	}
}
