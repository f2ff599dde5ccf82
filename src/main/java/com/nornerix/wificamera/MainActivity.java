/*
 * Start screen: shows the main layout and logs a screen view. A tap on the live button starts
 * VideoActivity, passing the camera URL and name from string resources as intent extras.
 */
package com.nornerix.wificamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nornerix.wifiendoscope.R;

/**
 * The start: a Live view button above the photos grid and the videos list.
 */
public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sendAppViewTracker(TAG);
		findViewById(R.id.live).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, VideoActivity.class);
				// Both extras come from resources, so pointing the app at another camera is a
				// resource change, not a code change.
				intent.putExtra(VideoActivity.INTENT_EXTRA_URL, getString(R.string.camera_url));
				intent.putExtra(VideoActivity.INTENT_EXTRA_NAME, getString(R.string.camera_name));
				startActivity(intent);
			}
		});
	}
}
