/*
 * Plays a live video stream from the URL in the launching intent and lets the user save snapshots
 * or record. Frames are decoded by native ffmpeg functions. A background thread started in
 * onResume steps the decoder and stores each frame's bytes in mBytes. It then posts a message so
 * that mHandler, on the main thread, turns the bytes into a bitmap and shows it. Timers post to
 * the same handler to hide the spinner, to hide the idle button bar and, while recording, to blink
 * the record button and pass frames to the recorder. onStop ends the frame thread and frees the
 * native decoder, and onRestart reopens the stream so onResume can read again.
 */
package com.nornerix.wificamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nornerix.wificamera.record.VideoClass;
import com.nornerix.wificamera.util.Util;
import com.nornerix.wifiendoscope.R;
import com.nornerix.wifiendoscope.bean.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends BaseActivity {

	static {
		// The native methods below come from this library, so it has to be loaded before any of
		// them is called.
		System.loadLibrary("ffmpeg");
	}
	
 
	public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
	public static final String INTENT_EXTRA_URL  = "INTENT_EXTRA_URL";
	
	/**
	 * Returns a status string, and onCreate treats the stream as opened only when that string ends
	 * in "OK".
	 */
	private native static String initWithVideo(String url);
	private native static byte[] getCurrentImage();
	/**
	 * Moves the decoder on by one frame, and a false result ends the reading loop in onResume.
	 */
	private native static boolean stepFrame();
	private native static boolean dealloc();

	private static Handler handler;
	private static final int MSG_UPDATE_IMAGE = 1;
	private ImageView imageView;
	private ImageButton bt_photo, bt_recorder;
	private ProgressBar pb;
	private RelativeLayout bt_wrap;
	private String url;
	private String name;
	private static final String TAG = "VideoActivity";
	/**
	 * Holds the latest frame, written by the frame thread and read by the handler, the timers and
	 * the click listeners with no locking; it stays null until the first frame arrives.
	 */
	private byte[] mBytes;
	private Thread threadNet;
	public Timer timer, Pbtimer, hide_timer, recorderTimer;
	private final String mediaPath = "/WifiEndoscope/";
	private final String ffmpegPath=Constants.FFMPEGPATH;
	private VideoClass videoClass;
	/**
	 * Stops the frame thread's loop; volatile, so the loop sees a change made on the main thread.
	 */
	public volatile boolean ac_over = false;
	/**
	 * Becomes true only when initWithVideo reports OK, and it gates the timers, the listeners and
	 * the frame thread.
	 */
	private boolean is_connect_url = false;
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Enlarges the frame only when it is smaller than the screen in both directions, by the
	 * smaller ratio so it still fits. For example, a 640x480 frame on a 1920x1080 screen gives
	 * ratios 3.0 and 2.25, so it becomes 1440x1080. If either ratio is 1 or less, the bitmap is
	 * shown at its own size.
	 */
	private void SetBmp(Bitmap bmp){
		float scale_height = 1, scale_width = 1, scale = 1;
		int bmpWidth = bmp.getWidth();  
		int bmpHeight = bmp.getHeight();  
		scale_width = (float) Util.SCREENWIDTH / bmpWidth;
		scale_height = (float) Util.SCREENHEIGHT / bmpHeight;
		Matrix matrix = null;
		if(scale_width > 1 && scale_height > 1){
			scale = scale_width < scale_height ? scale_width : scale_height;
			// 缩放图片动作  
			matrix = new Matrix();  
			matrix.postScale(scale, scale); 
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
		}
		
		imageView.setImageBitmap(bmp);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		sendAppViewTracker(TAG);
		//保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		imageView = (ImageView) findViewById(R.id.imageView);
		bt_photo = (ImageButton) findViewById(R.id.photo);
		bt_recorder = (ImageButton) findViewById(R.id.recorder);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		bt_wrap = (RelativeLayout) findViewById(R.id.bt_wrap_v);
		RelativeLayout recorderLayout = (RelativeLayout) findViewById(R.id.recorderLayout);
		Intent intent = getIntent();

        // The dialog does not halt onCreate; the setup block further down is still skipped because
        // it checks the network again.
        if (!checkConnectNetwork()) {//判断是否链接网络
            AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
                    R.string.error).setMessage(R.string.not_connect_network);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(VideoActivity.this, MainActivity.class);
                    finish();
                    startActivity(intent);
                }
            }).create();
            b.show();
        }
		if (intent != null && intent.hasExtra(INTENT_EXTRA_URL)) {
			url = intent.getStringExtra(INTENT_EXTRA_URL);
			name = intent.getStringExtra(INTENT_EXTRA_NAME);
			// Spaces are replaced with hyphens before the name becomes the recorder's folder under
			// mediaPath.
			name = name.replace(" ", "-");
			videoClass = new VideoClass(mediaPath + name, ffmpegPath, false);	
			try {
                String s = initWithVideo(url);
				Log.e(TAG, url + "     " + s);
				// Takes the last two characters of the status; a status shorter than two
				// characters throws, and the catch below then finishes the activity.
				String ok = s.substring(s.length()-2, s.length());
				if(ok.equals("OK")){//判断是否可以 链接到视频流
					is_connect_url = true;
					bt_wrap.setVisibility(View.VISIBLE);
				}else{
                    AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
                            R.string.error).setMessage(R.string.not_connect_url);
                    b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(VideoActivity.this, MainActivity.class);
                            finish();
                            startActivity(intent);
                        }
                    }).create();
                    b.show();
                }
			} catch (Exception e) {
				Log.e(TAG, "Error when inicializing ffmpeg: " + e.getMessage());
				finish();
			}
		}

		if(checkConnectNetwork() && is_connect_url){
			//开始的截图倒计时，100ms一个回调
			timer = new Timer();
			// Checks every 100 ms for the first frame; when one exists it gives that frame to the
			// recorder and sends message 3 to hide the progress bar. After 99 ticks, about 9.9
			// seconds, it stops and sends message 4 instead.
			TimerTask task = new TimerTask() {
				int count = 0;
				public void run() {
					count++;
					Message message = mHandler.obtainMessage();
					if (mBytes!= null && mBytes.length > 0) {
						Bitmap bmpout = BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length);
						videoClass.FirsGetBm(bmpout);
						timer.cancel();
						message.what = 3;
						message.sendToTarget();
					}
					if(this.count == 99){
						timer.cancel();
						message.what = 4;
						message.sendToTarget();
					}
				}
			};
			timer.schedule(task, 0, 100);
			HideTimerStart();
			//截图按钮的监听步骤
			View.OnClickListener onclicklistenner_photo = new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Before the first frame there is nothing to save, and GetScreenShot asks to wait.
					if (mBytes != null)
						videoClass.setBm(BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length));
					// Result 1 shows the saved message and 3 the storage-card message; any other
					// value asks the user to wait.
					switch(videoClass.GetScreenShot()){
						case 1:
							Toast.makeText(getApplicationContext(), R.string.save_successful, Toast.LENGTH_SHORT).show();
							break;
						case 3:
							Toast.makeText(getApplicationContext(), R.string.save_pic_no_cdcard, Toast.LENGTH_SHORT).show();
							break;
						default:
							Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
							break;
					}
				}
			};
			bt_photo.setOnClickListener(onclicklistenner_photo);
			//录制按钮的监听
			View.OnClickListener onclicklistenner_recorder = new View.OnClickListener() {
				private TimerTask recorderTask;
				public void onClick(View v) {
					// A single listener, set on both the button and its layout, switches between
					// starting and stopping a recording by the recorder's status. A start result
					// of 4 means recording has begun and 6 gives the storage-card message.
					if(!videoClass.record_status()){
						switch(videoClass.RecordStart()){
						case 4:
							Toast.makeText(getApplicationContext(), R.string.start_record, Toast.LENGTH_SHORT).show();
							// Sends message 2 every 500 ms, so the record button blinks for as
							// long as recording lasts.
							recorderTask = new TimerTask() {
								@Override
								public void run() {
									Message msg = mHandler.obtainMessage();
									msg.what = 2;
									msg.sendToTarget();
								}
							};
							recorderTimer = new Timer();
							recorderTimer.schedule(recorderTask, 0, 500);
							// The hide timer is cancelled so the button bar stays visible during
							// recording, and PushBtThread starts feeding frames to the recorder.
							hide_timer.cancel();
							bt_wrap.setVisibility(View.VISIBLE);
							new PushBtThread().start();
							break;
						case 6:
		                    Toast.makeText(getApplicationContext(), R.string.save_pic_no_cdcard, Toast.LENGTH_SHORT).show();
		                    break;
		                default:
		                    Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
		                    break;
						}
					}else{
						// Stops recording and restarts auto-hide; the record button is shown again
						// after 3.5 seconds because blinking may have left it invisible.
						video_cancel();
						HideTimerStart();
						Toast.makeText(getApplicationContext(), R.string.video_create, 3500).show();
						//延时执行，等待合成视频
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.end_record, 1000).show();
								bt_recorder.setVisibility(View.VISIBLE);
							}
						}, 3500);
					}
				}

			};
			bt_recorder.setOnClickListener(onclicklistenner_recorder);
			recorderLayout.setOnClickListener(onclicklistenner_recorder);
		}
	}
	
	//截图的线程（每秒执行GetZhen()次）
	public class PushBtThread extends Thread {
		public void run(){
			Pbtimer = new Timer();
			Pbtimer.schedule(new TimerTask() {
				@Override
				public void run() {
					videoClass.setBm(BitmapFactory.decodeByteArray(mBytes, 0,
							mBytes.length));
				}
			}, 100, 1000 / videoClass.GetZhen());
		}
	}
	
	
	/**
	 * Created on the main thread, so every branch runs there and can change views. Codes: 1 draws
	 * mBytes, 2 toggles the record button, 3 hides the spinner, 5 hides the button bar and 6 shows
	 * it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == MSG_UPDATE_IMAGE) {
				if( mBytes!= null && mBytes.length > 0) {
					Bitmap bmpout = BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length);
					SetBmp(bmpout);
				} else {
					Log.e(TAG, "mBytes is null or empty.");
				}
			}
			else if (msg.what == 2) {
				if(bt_recorder.isShown())
					bt_recorder.setVisibility(View.INVISIBLE);
				else
					bt_recorder.setVisibility(View.VISIBLE);
			}
			else if (msg.what == 3) {
				pb.setVisibility(View.INVISIBLE);
			}
			else if (msg.what == 5) {
				if(bt_wrap.isShown())
					bt_wrap.setVisibility(View.INVISIBLE);
			}else if(msg.what == 6){
                bt_wrap.setVisibility(View.VISIBLE);
            }
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Hides the button bar 10 seconds after the call and every 10 seconds after that; a touch in
	 * onTouchEvent shows the bar again.
	 */
	public void HideTimerStart() {
		hide_timer = new Timer();
		hide_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = 5;
				msg.sendToTarget();
			}
		}, 10000, 10000);
	}

	protected void onResume() {
		Log.e("pace", "OnResume");

		super.onResume();

		if(checkConnectNetwork() && is_connect_url){
			// Reused across resumes so that coming back to this screen does not start a second
			// frame-reading thread; onStop ends it and sets it to null.
			if (threadNet == null) {
				threadNet = new Thread() {
					@Override
					public void run() {

						int i = 0;

						// Runs until ac_over is set or stepFrame fails. Each step copies the frame
						// into mBytes before posting message 1, so the handler always draws the
						// newest frame.
						for (; ac_over != true;) {
							if(is_connect_url == true){
								if(stepFrame()) {
									mBytes = getCurrentImage();
									Message msg = mHandler.obtainMessage();
									msg.what = MSG_UPDATE_IMAGE;
									msg.sendToTarget();
									Log.e("ooooo", "当时间+"+ i);
									i ++;
								}else{
									Log.e(TAG,"StepFrame ended!");
									break;
								}
							}
						}
					};
				};
				threadNet.start();
			}

		}
	}
	/**
	 * Cancels the blink and frame-feed timers before telling the recorder to finish.
	 */
	public void video_cancel(){
	    recorderTimer.cancel();
        Pbtimer.cancel();
        videoClass.RecordEnd();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets ac_over so the frame thread stops, then returns to MainActivity; returning false
		// reports every key as not handled.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			ac_over = true;
			Intent intent = new Intent(this, MainActivity.class);
			finish();
			startActivity(intent);
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (hide_timer != null)
			hide_timer.cancel();
		// A recording still running at destroy time goes to AbruptExit instead of the normal
		// RecordEnd.
		if(videoClass.record_status()){
			ac_over = true;
			videoClass.AbruptExit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends any recording through the normal stop path.
		if(videoClass.record_status()){
			video_cancel();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop released the stream; it is opened again before onResume starts a new frame thread.
		if(is_connect_url && threadNet == null){
			ac_over = false;
			initWithVideo(url);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(checkConnectNetwork() && is_connect_url){
            if(videoClass.record_status()){
                ac_over = true;
                video_cancel();
            }
			// Native resources are released only when the stream was opened, which needs the same
			// conditions as in onCreate, and only once the frame thread has ended.
			ac_over = true;
			// The join makes sure stepFrame and getCurrentImage have returned before dealloc frees
			// the native decoder.
			try {
				if (threadNet != null)
					threadNet.join();
			} catch (InterruptedException e) {
			}
			threadNet = null;
			dealloc();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			bt_wrap.setVisibility(View.VISIBLE);
		return super.onTouchEvent(event);
	}

    /**
     * Returns true only when an active network exists and reports itself available, and false when
     * there is none.
     */
    private boolean checkConnectNetwork(){
        ConnectivityManager cMananager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cMananager.getActiveNetworkInfo();
        boolean flag = false;
        if(info != null)
            flag = info.isAvailable();
        return flag;
    }
}
