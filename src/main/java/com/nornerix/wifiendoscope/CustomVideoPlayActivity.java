/*
 * Shows the player layout and starts playback as soon as the activity is created; the caller
 * supplies the file path.
 */
package com.nornerix.wifiendoscope;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video file at the "path" extra.
 */
public class CustomVideoPlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_video_play);
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		// getStringExtra returns null when the intent has no "path" extra.
		videoView.setVideoPath(getIntent().getStringExtra("path"));
		videoView.start();
	}
}
