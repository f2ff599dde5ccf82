/*
 * Base for the fragments, giving them the same log-only screen-view hook that BaseActivity has.
 */
package com.nornerix.wifiendoscope;

import android.app.Fragment;
import android.util.Log;

public class BaseFragment extends Fragment {

	/**
	 * No analytics service is connected, so the screen view is only logged.
	 */
	public void sendAppViewTracker(String screenName) {
		Log.i("Analytics", "screen view: " + screenName);
	}
}
