/*
 * Runs a live preview of a Wi-Fi camera through CamWrapper and ffmpegPlayerView, and handles
 * recording, snapshots, camera switching and device discovery. ConnectThread finds a reachable
 * camera address, either over the phone's hotspot or by joining a "DVR_" network, then calls
 * GPCamConnectToDevice. CamWrapper replies through the two onStatus callbacks and onHeartStatus.
 * Those replies are posted to mHandler, which runs as a state machine on the main thread. The
 * flags _bStatusReading and _bReadPlaying gate every user action until a status reply and a
 * stream-open reply have both arrived. Recording writes to MP4 in one of two ways, chosen by
 * CamWrapper.m_bH264.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.DeviceService;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoRecorder;
import com.britelix.video.ffmpegPlayerView;

import tortenia.com.GPCamLib.CamWrapper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeoutException;

/**
 * Registers itself as the CamWrapper status callback in onResume and clears it in onPause, so
 * camera replies reach this instance only while it is in the foreground.
 */
public class GPCamPreviewActivity extends Activity implements View.OnClickListener, ffmpegPlayerView.OnVidePlayerListener, CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {
	private static final String TAG = "Hz-TabUCamFrame";
	/**
	 * Message codes for mHandler; each one selects a case in handleMessage, and several are
	 * re-armed with a delay so that they act as timers.
	 */
	private final static int HANDEL_UPDATE_RECTIME = 1;
	private final static int HANDEL_UPDATE_RECORD = 2;
	private final static int HANDEL_PREVIEW_STATUS = 3;
	private final static int HANDEL_PREVIEW_START = 4;
	private final static int HANDEL_PREVIEW_TIMEOUT = 5;
	private final static int HANDEL_PREVIEW_GETPARAM = 6;
	private final static int HANDEL_UPDATE_RECORD_SAVE = 7;
	private final static int HANDEL_UPDATE_PIC_SAVE = 8;
	private final static int HANDEL_UPDATE_BIND = 9;
	private final static int HANDEL_UPDATE_SETTINGS = 10;
	private final static int HANDEL_UPDATE_GPCAM = 11;
	private final static int HANDEL_UPDATE_STATUSVIEW = 12;
	private final static int HANDEL_UPDATE_CONNECTUI = 13;
	private final static int HANDEL_UPDATE_CHECK_DEVICE = 14;
	private final static int HANDEL_UPDATE_CHECK_DY = 15;
	private final static boolean DEBUG = false;
	private static final int AUDIO_SAMPLE_RATE = 44100;  //The sampling rate
	private final static int MENU_SSLY_DP = 1;
	private ffmpegPlayerView mVideoPlayerView;
	private TextView mRecordTime;
	private ImageView mEnterFileSizeView, mLockView;
	private TextView mDianPingDy;
	private ImageView mbtSettings;
	private ProgressBar mVideoProgress;
	private AlertDialog mProgressDialog;
	private WakeLock mWakeLock;
	private ConnectThread mConnectThread;
	/**
	 * Set when the camera's first status reply (mode 0, id 1) is parsed and cleared on timeout or
	 * error; together with _bReadPlaying it forms isVideoReady().
	 */
	private boolean _bStatusReading = false;
	private boolean _bReadPlaying = false;
	/**
	 * Starts true, so callbacks that arrive before the first onResume are ignored; delayed
	 * runnables check it before showing dialogs or restarting the preview.
	 */
	private boolean mPause = true;
	/**
	 * ConnectThread resets this before each connect, so the file-name mapping is sent once per
	 * connection, on the first status reply.
	 */
	private boolean mbUdateStatus = false;
	private AlertDialog mPopDialog = null;
	private PopupMenu mPopMenu = null;
	private final static int PERMISSION_CODES = 1002;
	private static final String[] PERMISSIONS = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};
	private final static int STROKE_COLOR = Color.argb(180, 3, 145, 255);
	private final static int FILL_COLOR = Color.argb(10, 0, 0, 180);
	/**
	 * Static and public, so other screens can set them before this activity resumes; onPause
	 * clears all three, which makes each request a one-shot.
	 */
	public static boolean mbOpenSysSound = false;
	public static boolean mbOpenLight = false;
	public static boolean mbGdpyJy = false;
	/**
	 * True until ConnectThread finishes its first attempt; while true, a failed attempt opens the
	 * settings tip instead of a short toast.
	 */
	private boolean mbFirstConnect = true;
	/**
	 * Cleared once either settings tip has been shown; after that, and after the first attempt, a
	 * failed connect only toasts.
	 */
	private boolean bShowConnSettingDialog = true;
	private boolean mbFirst = true;
	/**
	 * Static timestamp of the last camera-switch command, shared by all three switch buttons and
	 * by every instance, used to enforce a gap of one second.
	 */
	static long switchcamtime = 0;

	/**
	 * Takes the wake lock only if none is held, so the calls from onCreate and onResume never
	 * stack a second lock; releaseWakeLock nulls the field so that the next call takes a fresh
	 * one.
	 */
	private void acquireWakeLock() {
		if (null == mWakeLock) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (null != mWakeLock) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * The window feature and flags are set before super.onCreate and setContentView because
	 * Android rejects requestWindowFeature after content has been added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_gpcam_preview);
		ActivityManager.get().addActivity(this);
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
		mVideoPlayerView = (ffmpegPlayerView) findViewById(R.id.video_view);
		mVideoPlayerView.initVideoView(false);
		mRecordTime = (TextView) findViewById(R.id.gpcam_record);
		mEnterFileSizeView = (ImageView) findViewById(R.id.gpcam_sd_size);
		mLockView = (ImageView) findViewById(R.id.gpcam_lock);
		mDianPingDy = (TextView) findViewById(R.id.gpcam_dy);
		updateOrientation();
		findViewById(R.id.gpcam_back).setOnClickListener(this);
		findViewById(R.id.gpcam_file_enter_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takepicture_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takepicture_land).setOnClickListener(this);
		findViewById(R.id.gpcam_takevideo_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takevideo_land).setOnClickListener(this);
		findViewById(R.id.gpcam_switch_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_settings_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_connect_buttom).setOnClickListener(this);
		findViewById(R.id.adas_just_ok).setOnClickListener(this);
		findViewById(R.id.gpcam_view_land).setOnClickListener(this);
		findViewById(R.id.gpcam_view_porait).setOnClickListener(this);
		findViewById(R.id.gpcam_checkbat10).setOnClickListener(this);
		findViewById(R.id.gpcam_checkbat12).setOnClickListener(this);
		findViewById(R.id.video_view).setOnClickListener(this);
		findViewById(R.id.rear_video_view).setOnClickListener(this);
		if (!MainUtils.isZh(this)) {
			findViewById(R.id.gpcam_connect_buttom_text).setVisibility(View.GONE);
		}
		findViewById(R.id.light_ll).setVisibility(View.GONE);
		findViewById(R.id.light_close).setOnClickListener(this);
		final TextView lighttext = (TextView) findViewById(R.id.light_text);
		SeekBar bar = (SeekBar) findViewById(R.id.light_seekbar);
		bar.setMax(100);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private int start = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
			                              boolean fromUser) {
				lighttext.setText("" + seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				start = seekBar.getProgress();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Brightness can only be changed while connected (status 2); otherwise the bar
				// snaps back to the value it had when the drag began.
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					seekBar.setProgress(start);
					return;
				}
			}
		});
		mbtSettings = (ImageView) findViewById(R.id.gpcam_title_settings);
		mbtSettings.setOnClickListener(this);
		mVideoProgress = (ProgressBar) findViewById(R.id.gpcam_save_progressBar);
		// Binding is asynchronous; mDeviceService stays null until serviceconn.onServiceConnected
		// runs.
		bindService(new Intent(this, DeviceService.class), serviceconn, Service.BIND_AUTO_CREATE);
		updateOrientation();
		acquireWakeLock();
	}

	/**
	 * Replaces any loading dialog already showing. The dialog is not cancelable, so only code can
	 * dismiss it. Content and size are set after show() because the window exists only from then
	 * on.
	 */
	private void showLoadingDialog(String message) {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		View convertView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
		TextView msgView = (TextView) convertView.findViewById(R.id.dialog_msg);
		msgView.setText(message);
		mProgressDialog = new AlertDialog.Builder(this).create();
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		mProgressDialog.setContentView(convertView);
		WindowManager.LayoutParams params = mProgressDialog.getWindow()
				.getAttributes();
		// Dialog width is 7/8 of the screen; for example, 1080 px wide gives 1080 * 7 / 8 = 945
		// px.
		params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		params.height = LayoutParams.WRAP_CONTENT;
		mProgressDialog.getWindow().setAttributes(params);
	}

	/**
	 * Once bound, it waits 3 seconds before asking DeviceService to check for camera firmware
	 * updates, leaving time for the camera link to come up.
	 */
	ServiceConnection serviceconn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDeviceService = ((DeviceService.DeviceCoreBinder) service).getService();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDeviceService.checkUpdateGPCam();
				}
			}, 3000);
		}
	};
	private DeviceService mDeviceService;

	/**
	 * Stops the recording-timer and device-poll loops, which would otherwise keep re-posting
	 * themselves on mHandler after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serviceconn);
		mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
		mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
		releaseWakeLock();
		ActivityManager.get().finishActivity(this);
	}

	/**
	 * Detaches the status callback first, so no camera reply is handled while the player and
	 * dialogs are being torn down.
	 */
	@Override
	protected void onPause() {
		CamWrapper.getComWrapperInstance().setStatusCallback(null);
		super.onPause();
		mbOpenLight = mbOpenSysSound = mbGdpyJy = false;
		mPause = true;
		releaseWakeLock();
		// An active recording is stopped here because its threads read frames from
		// mVideoPlayerView, which is closed below.
		if (isRecord()) {
			stopRecord();
		}
		mVideoPlayerView.pause();
		// Forces portrait before the player is closed; the 150 ms sleep blocks the main thread to
		// give the view time before onPauseView and close.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mVideoPlayerView.onPauseView();
		mVideoPlayerView.close();
		mVideoPlayerView.setOnVidePlayerListener(null);
		mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
		findViewById(R.id.gpcam_status).setVisibility(View.GONE);
		findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (null != mPopDialog && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		if (mPopMenu != null) {
			mPopMenu.dismiss();
		}
		// stopThread only sets the exit flag; the old thread keeps running until it next checks
		// mbExit, and its result posts are then skipped.
		if (null != mConnectThread) {
			mConnectThread.stopThread();
			mConnectThread = null;
		}
	}

	/**
	 * Re-registers the callback, restarts the 2-second device poll, and either restarts the stream
	 * on an existing link (status 2) or clears state and starts a new ConnectThread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CamWrapper.getComWrapperInstance().setStatusCallback(this);
		mPause = false;
		acquireWakeLock();
		mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
		mHandler.sendEmptyMessage(HANDEL_UPDATE_CHECK_DEVICE);
		mVideoPlayerView.setOnVidePlayerListener(this);
		mVideoPlayerView.onResumeView();
		if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
			findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.VISIBLE);
			// Pending commands from before the pause are dropped, so the restart-streaming
			// sequence in startPrevView runs on a clean queue.
			CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
			startPrevView();
		} else {
			findViewById(R.id.gpcam_status).setVisibility(View.GONE);
			CamWrapper.getComWrapperInstance().clearStatus();
			mbFirstConnect = true;
			connectGPCamServer();
		}
		mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
		if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
			findViewById(R.id.light_ll).setVisibility(View.GONE);
			findViewById(R.id.adas_just).setVisibility(View.GONE);
		}

		if (!mbOpenLight && !mbOpenSysSound) {
			findViewById(R.id.light_ll).setVisibility(View.GONE);
		}
		// When mbGdpyJy was set by another screen, shows the lane-line panel and posts an info
		// dialog; the post lets the dialog be built after onResume has returned.
		if (mbGdpyJy) {
			findViewById(R.id.adas_just).setVisibility(View.VISIBLE);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (null != mPopDialog && mPopDialog.isShowing()) {
						mPopDialog.dismiss();
						mPopDialog = null;
					}

					float scale = getResources().getDisplayMetrics().density;
					View convertView = LayoutInflater.from(GPCamPreviewActivity.this).inflate(R.layout.dialog_inputimage, null);
					TextView but1 = (TextView) convertView.findViewById(R.id.dialog_bt1);
					View but2 = convertView.findViewById(R.id.dialog_fbt2);
					but2.setVisibility(View.GONE);
					TextView title = (TextView) convertView.findViewById(R.id.dialog_title);
					TextView msg = (TextView) convertView.findViewById(R.id.dialog_msg);
					title.setText(R.string.gpcam_adas_line);
					msg.setText(R.string.gpcam_adas_line_open);
					but1.setText(R.string.prompt_yes);
					ImageView imageView = (ImageView) convertView.findViewById(R.id.input_image);
					imageView.setBackgroundResource(R.drawable.ic_adas_info);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
					// The image is sized at 360x192 dp scaled by screen density; at density 2.0
					// that is 720x384 px.
					params.height = (int) (192 * scale);
					params.width = (int) (360 * scale);
					imageView.setLayoutParams(params);
					mPopDialog = new AlertDialog.Builder(GPCamPreviewActivity.this).create();
					but1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPopDialog.dismiss();
						}
					});
					mPopDialog.show();
					mPopDialog.setContentView(convertView);
					WindowManager.LayoutParams params1 = mPopDialog.getWindow().getAttributes();
					params1.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
					params1.height = LayoutParams.WRAP_CONTENT;
					mPopDialog.getWindow().setAttributes(params1);
				}
			});
		} else {
			findViewById(R.id.adas_just).setVisibility(View.GONE);
		}
		// Runtime permissions are requested only on the first resume and only on API 23 or later.
		if (mbFirst) {
			mbFirst = false;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				requestPermission();
			}
		}
	}

	/**
	 * The activity handles rotation itself, so the layout is recomputed here; an open popup menu
	 * is dismissed because it is anchored to a view that may move.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation();
		if (mPopMenu != null) {
			mPopMenu.dismiss();
		}
	}

	/**
	 * Puts the camera in mode 0 and asks for status, then starts the HANDEL_PREVIEW_START poll,
	 * which waits for that status reply before requesting the stream.
	 */
	public void startPrevView() {
		CamWrapper.getComWrapperInstance().GPCamSendSetMode(0);
		CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
		mHandler.removeMessages(HANDEL_PREVIEW_START);
		mHandler.sendEmptyMessage(HANDEL_PREVIEW_START);
	}

	/**
	 * Created during construction on the main thread, so every message and post runs on the UI
	 * thread; background threads and camera callbacks use it to reach the views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// arg1 == 0 hides the timer and stops the loop. arg1 == 1 is a tick, and arg2
				// holds the elapsed count, which each tick re-posts plus one.
				case HANDEL_UPDATE_RECTIME:
					if (msg.arg1 == 0) {
						mRecordTime.setVisibility(View.GONE);
						mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
					} else {
						if (msg.arg1 == 1) {
							if (isRecord()) {
								int timeCount = msg.arg2;
								// Recording stops once the count passes 15. With 1000 ms ticks,
								// the tick with count 16 arrives about 16 s after the start and
								// calls stopRecord; the H264 cadence of 1200 ms stretches this to
								// about 19 s.
								if (timeCount > 15) {
									stopRecord();
								} else {
									mRecordTime.setText(getResources().getString(R.string.ucam_recording) + ": "
											+ MainUtils.makeTimeString(GPCamPreviewActivity.this, timeCount));
									if (mRecordTime.getVisibility() != View.VISIBLE) {
										mRecordTime.setVisibility(View.VISIBLE);
									}
									Message msg0 = Message.obtain();
									msg0.what = HANDEL_UPDATE_RECTIME;
									msg0.arg1 = 1;
									msg0.arg2 = timeCount + 1;
									if (CamWrapper.m_bH264) {
										mHandler.sendMessageDelayed(msg0, 1200);
									} else {
										mHandler.sendMessageDelayed(msg0, 1000);
									}
								}

							} else {
								mRecordTime.setVisibility(View.GONE);
								mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
							}
						}
					}
					break;
				// Syncs both record buttons (portrait and landscape) with isRecord().
				case HANDEL_UPDATE_RECORD:
					if (isRecord()) {
						findViewById(R.id.gpcam_takevideo).setSelected(true);
						findViewById(R.id.gpcam_takevideo_land).setSelected(true);
					} else {
						findViewById(R.id.gpcam_takevideo).setSelected(false);
						findViewById(R.id.gpcam_takevideo_land).setSelected(false);
					}
					break;
				case HANDEL_PREVIEW_STATUS:
					parsegetStatus(msg.getData());
					break;
				// Polls every 500 ms until the first status reply sets _bStatusReading. It then
				// asks for the stream and arms a 4-second timeout, which onStatus(1) cancels when
				// streaming begins.
				case HANDEL_PREVIEW_START: {
					if (_bStatusReading) {
						CamWrapper.getComWrapperInstance().GPCamSendRestartStreaming();
						mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(HANDEL_PREVIEW_TIMEOUT, 4000);
					} else {
						mHandler.sendEmptyMessageDelayed(HANDEL_PREVIEW_START, 500);
					}
				}
				break;
				// No stream within 4 s: both readiness flags are cleared and the connect UI is
				// refreshed in its default form (spinner hidden, connect button shown).
				case HANDEL_PREVIEW_TIMEOUT:
					_bStatusReading = _bReadPlaying = false;
					mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 10);
					break;
				// Driven by the recorder's progress listener: arg1 0 sets the maximum to arg2 and
				// shows the bar, 1 updates progress, and 2 hides it. mbSaveRecord blocks the back
				// button while the bar is showing.
				case HANDEL_UPDATE_RECORD_SAVE:
					if (msg.arg1 == 0) {
						mVideoProgress.setMax(msg.arg2);
						mVideoProgress.setProgress(0);
						mVideoProgress.setVisibility(View.VISIBLE);
						mbSaveRecord = true;
					} else {
						if (msg.arg1 == 1) {
							mVideoProgress.setProgress(msg.arg2);
						} else {
							if (msg.arg1 == 2) {
								mVideoProgress.setProgress(msg.arg2);
								mVideoProgress.setVisibility(View.GONE);
								mbSaveRecord = false;
							}
						}
					}
					break;
				case HANDEL_UPDATE_PIC_SAVE:
					// Fallback for the snapshot flag: the capture click arms this 8-second
					// message, and the picture transfer cancels it once it finishes or fails.
					mbTakePicRuuning = false;
					break;
				// With the hotspot off, the user is sent to the hotspot tip. With it on and no
				// link yet, a reconnect is scheduled 8 s later and the loading dialog is closed at
				// that point.
				case HANDEL_UPDATE_BIND:
					if (!WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {
						if (null != mProgressDialog
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						showHotSettingTip();
					} else {
						if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									connectGPCamServer();
									if (null != mProgressDialog
											&& mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
										mProgressDialog = null;
									}
								}
							}, 8000);
						}
					}
					break;
				case HANDEL_UPDATE_SETTINGS:
					CamWrapper.getComWrapperInstance().GPCamGetStatus();
					break;
				// Firmware reminder, throttled to once per wall-clock minute: the time is kept in
				// whole minutes, so 125 000 ms gives 2, and a second check within the same minute
				// returns at once.
				case HANDEL_UPDATE_GPCAM: {
					SharedPreferences prefs = getSharedPreferences(getPackageName() + "_spfupdatetime", Context.MODE_PRIVATE);
					long lastchecktime = prefs.getLong("checkfirmwaretime", 0);
					long currentTime = System.currentTimeMillis() / (1000 * 60);
					if (currentTime == lastchecktime) {
						return;
					}
					GPFWUpgradeActivity.GpCamBinInfo updatetag = GPFWUpgradeActivity.getBinInfo(MainUtils.getCachePath(GPCamPreviewActivity.this) + "/update_gcam.json");
					// The reminder is shown only when the cached update record says "1", names
					// this device, and carries a newer version than the one stored. In every other
					// case the cached firmware folder for the current version is deleted.
					if (null != updatetag && "1".equals(updatetag.update) && !TextUtils.isEmpty(CamWrapper.m_DeviceId)
							&& CamWrapper.m_DeviceId.equals(updatetag.deviceid)
							&& GPFWUpgradeActivity.checkNewVersion(GPCamPreference.get().getGpCamVersion(), updatetag.newversion)) {
						Toast.makeText(GPCamPreviewActivity.this, "固件存在重要更新， 请进入<设备设置>中点击<固件升级>来升级最新固件！", Toast.LENGTH_LONG).show();
					} else {
						String path = MainUtils.getCachePath(GPCamPreviewActivity.this) + "/gpcamver/" + CamWrapper.getComWrapperInstance().getFirmware();
						File file = new File(path);
						if (file.exists()) {
							MainUtils.deleteFile(file);
						}
					}
					// The check time is stored only when the cached record matches this device, so
					// a record for another camera is checked again the next minute.
					if (null != updatetag && !TextUtils.isEmpty(CamWrapper.m_DeviceId) && CamWrapper.m_DeviceId.equals(updatetag.deviceid)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("checkfirmwaretime", currentTime);
						editor.commit();
					}
				}
				break;
				case HANDEL_UPDATE_STATUSVIEW: {
					// Maps the reported SD size to an icon. For example, 30 falls in 21..39 and
					// shows the 32 icon. Values that fall in none of the listed ranges, such as 9,
					// 45 or 80, leave the icon as it was.
					if (CamWrapper.m_bHasSD) {
						if (CamWrapper.m_nSDSize == 0) {
							mEnterFileSizeView.setVisibility(View.GONE);
						} else if (CamWrapper.m_nSDSize > 0 && CamWrapper.m_nSDSize < 9) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_8);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						} else if (CamWrapper.m_nSDSize > 10 && CamWrapper.m_nSDSize < 20) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_16);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						} else if (CamWrapper.m_nSDSize > 20 && CamWrapper.m_nSDSize < 40) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_32);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						} else if (CamWrapper.m_nSDSize > 50 && CamWrapper.m_nSDSize < 70) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_64);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						} else if (CamWrapper.m_nSDSize > 100 && CamWrapper.m_nSDSize < 130) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_128);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						} else if (CamWrapper.m_nSDSize > 200 && CamWrapper.m_nSDSize < 260) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_256);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						}
					} else {
						mEnterFileSizeView.setVisibility(View.GONE);
					}
					if (findViewById(R.id.gpcam_status).getVisibility() != View.VISIBLE) {
						findViewById(R.id.gpcam_status).setVisibility(View.VISIBLE);
					}
					ImageView ivrecord = (ImageView) findViewById(R.id.gpcam_record_anim);
					// The record animation starts only when the icon goes from hidden to visible,
					// so repeated status updates do not restart it.
					if (CamWrapper.m_bRecord) {
						if (ivrecord.getVisibility() != View.VISIBLE) {
							ivrecord.setVisibility(View.VISIBLE);
							AnimationDrawable anim = (AnimationDrawable) ivrecord.getDrawable();
							if (!anim.isRunning()) {
								anim.start();
							}
						}
					} else {
						if (ivrecord.getVisibility() != View.GONE) {
							findViewById(R.id.gpcam_record_anim).setVisibility(View.GONE);
						}
					}
					if (CamWrapper.m_bLocked) {
						if (mLockView.getVisibility() != View.VISIBLE) {
							mLockView.setVisibility(View.VISIBLE);
						}
					} else {
						if (mLockView.getVisibility() == View.VISIBLE) {
							mLockView.setVisibility(View.GONE);
						}
					}
					// When m_bSsly is set, the voltage reading is shown with a "V" suffix.
					if (CamWrapper.m_bSsly) {
						findViewById(R.id.gpcam_dy_ll).setVisibility(View.VISIBLE);
						mDianPingDy.setText(CamWrapper.m_iSslyDy + "V");
					} else {
						findViewById(R.id.gpcam_dy_ll).setVisibility(View.GONE);
					}
				}
				break;
				// arg1 1 shows the spinner and connect button. arg1 2, sent once streaming starts,
				// hides both. Any other value, including the 0 from sendEmptyMessage, hides the
				// spinner and shows the button. Every case then re-checks the factory panel 500 ms
				// later.
				case HANDEL_UPDATE_CONNECTUI: {
					findViewById(R.id.gpcam_status).setVisibility(View.GONE);
					if (msg.arg1 == 1) {
						findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.VISIBLE);
						findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
						mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
						mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
					} else if (msg.arg1 == 2) {
						findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.GONE);
						findViewById(R.id.gpcam_connect_buttom).setVisibility(View.GONE);
					} else {
						findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.GONE);
						findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
						mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
						mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
					}
					mHandler.removeMessages(HANDEL_UPDATE_CHECK_DY);
					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CHECK_DY, 500);
				}
				break;
				// Runs every 2 seconds while resumed. The rear view and switch button appear for
				// multi-camera devices. For single-camera devices, the switch button appears when
				// more than one known device address is listed, counting the current one added
				// here when connected.
				case HANDEL_UPDATE_CHECK_DEVICE: {
					if (CamWrapper.getComWrapperInstance().getCamNum() > 1) {
						findViewById(R.id.rear_video_view).setVisibility(View.VISIBLE);
						findViewById(R.id.gpcam_switch_ll).setVisibility(View.VISIBLE);
						findViewById(R.id.gpcam_center_ll).setBackgroundResource(R.drawable.ic_device_center_bg1);
					} else {
						findViewById(R.id.rear_video_view).setVisibility(View.GONE);
						String addr = GPCamPreference.get().getGpCamLastDevice();
						if (!TextUtils.isEmpty(addr) && CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
							CamWrapper.getComWrapperInstance().addToDeviceList(addr, CamWrapper.m_StreamingIp);
						}
						if (CamWrapper.getComWrapperInstance().getDeviceList().size() > 1) {
							findViewById(R.id.gpcam_switch_ll).setVisibility(View.VISIBLE);
							findViewById(R.id.gpcam_center_ll).setBackgroundResource(R.drawable.ic_device_center_bg1);
						} else {
							findViewById(R.id.gpcam_switch_ll).setVisibility(View.GONE);
							findViewById(R.id.gpcam_center_ll).setBackgroundResource(R.drawable.ic_device_center_bg2);
						}
					}
					mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CHECK_DEVICE, 2000);
				}
				break;
				// Only in factory mode: shows the battery-check panel with the device id and
				// firmware, and flags voltage as uncalibrated when the reading is 10.1 or less.
				case HANDEL_UPDATE_CHECK_DY: {
					if (CamWrapper.m_bSICAFactory) {
						findViewById(R.id.gpcam_batcheck_ll).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.device_id)).setText(CamWrapper.getComWrapperInstance().getDeviceId());
						((TextView) findViewById(R.id.device_version)).setText(CamWrapper.getComWrapperInstance().getFirmware());
						TextView tv = (TextView) findViewById(R.id.device_dystatus);
						if (CamWrapper.m_bSsly && CamWrapper.m_iSslyDy <= 10.1f) {
							tv.setVisibility(View.VISIBLE);
							tv.setText("-电压未校准-");
						} else {
							tv.setVisibility(View.GONE);
						}
					} else {
						findViewById(R.id.gpcam_batcheck_ll).setVisibility(View.GONE);
					}
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Buffer and fill count for a snapshot being pulled in chunks by parsegetStatus (mode 2);
	 * reset to null and 0 whenever a transfer ends or fails.
	 */
	private byte[] jpgdata = null;
	private int jpgdatalen = 0;

	/**
	 * Asks any running ConnectThread to exit, without waiting for it, and starts a new one; the
	 * old thread's exit flag keeps it from posting results.
	 */
	public void connectGPCamServer() {
		if (null != mConnectThread) {
			mConnectThread.stopThread();
			mConnectThread = null;
		}
		mConnectThread = new ConnectThread();
		mConnectThread.startThread();
	}

	/**
	 * Used when the hotspot path fails. The second button first tries the system tethering screen
	 * by component name and, if that throws, opens the airplane-mode settings instead.
	 */
	public void showHotSettingTip() {
		if (null != mPopDialog && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		View convertView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
		TextView title = (TextView) convertView.findViewById(R.id.dialog_title);
		TextView msg = (TextView) convertView.findViewById(R.id.dialog_msg);
		TextView but1 = (TextView) convertView.findViewById(R.id.dialog_bt1);
		TextView but2 = (TextView) convertView.findViewById(R.id.dialog_bt2);
		title.setText(R.string.device_lookwifiap);
		msg.setText(R.string.gpcam_hotsetting_tip);
		but1.setText(R.string.prompt_cancel);
		but2.setText(R.string.device_enter_wifiapsettings);
		but1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});
		but2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
				boolean bSuccess = false;
				try {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
					intent.setComponent(cn);
					startActivity(intent);
					bSuccess = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!bSuccess) {
					try {
						Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		mPopDialog = new AlertDialog.Builder(this).create();
		mPopDialog.show();
		mPopDialog.setContentView(convertView);
		WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
		params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		params.height = LayoutParams.WRAP_CONTENT;
		mPopDialog.getWindow().setAttributes(params);
		// Clearing this flag means later failures, once the first attempt is over, toast instead
		// of opening the dialog again.
		bShowConnSettingDialog = false;
	}

	/**
	 * Lists the keys of devlist, which pair a device key with an IP. The key is also bound to a
	 * hidden field so a tap can find its entry again.
	 */
	public void showWiFiApListDialog(final HashMap<String, String> devlist) {
		if (null != mPopDialog && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		View convertView = LayoutInflater.from(this).inflate(R.layout.dialog_list_dialog, null);
		TextView title = (TextView) convertView.findViewById(R.id.dialog_title);
		TextView msg = (TextView) convertView.findViewById(R.id.dialog_msg);
		TextView but1 = (TextView) convertView.findViewById(R.id.dialog_bt1);
		but1.setText(R.string.prompt_cancel);
		View but2 = convertView.findViewById(R.id.dialog_fbt2);
		but2.setVisibility(View.GONE);
		title.setText(R.string.device_conn_title);
		msg.setVisibility(View.GONE);
		but1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Entry<String, String> entry : devlist.entrySet()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", entry.getKey());
			map.put("hide", entry.getKey());
			items.add(map);
		}
		ListView listview = (ListView) convertView.findViewById(R.id.dialog_list);
		SimpleAdapter sa = new SimpleAdapter(this, items, R.layout.device_dialoglist_previewitem, new String[]{"name", "hide"}, new int[]{R.id.name, R.id.hide});
		listview.setAdapter(sa);
		sa.notifyDataSetChanged();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				TextView tv = (TextView) view.findViewById(R.id.hide);
				String selectSsid = tv.getText().toString();
				if (!TextUtils.isEmpty(selectSsid)) {
					// On a match, an open link is dropped first. After 100 ms the chosen IP is
					// saved as the server address, which ConnectThread pings first, and a new
					// connect is started.
					for (final Entry<String, String> entry : devlist.entrySet()) {
						if (selectSsid.equals(entry.getKey())) {
							if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
								mVideoPlayerView.close();
								CamWrapper.getComWrapperInstance().GPCamDisconnect();
								CamWrapper.getComWrapperInstance().clearStatus();
							}
							mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
							Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									Log.e("Hz", "set ip " + entry.getValue());
									GPCamPreference.get().setServerAddr(entry.getValue());
									connectGPCamServer();
								}
							}, 100);
						}
					}
				}
				mPopDialog.dismiss();
			}
		});
		mPopDialog = new AlertDialog.Builder(this).create();
		mPopDialog.show();
		mPopDialog.setContentView(convertView);
		WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
		params.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		params.height = LayoutParams.WRAP_CONTENT;
		mPopDialog.getWindow().setAttributes(params);
	}

	/**
	 * Station-mode failure tip; its second button opens the Wi-Fi settings, and showing it clears
	 * bShowConnSettingDialog.
	 */
	public void showWiFiSettingTip() {
		if (null != mPopDialog && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		View convertView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
		TextView title = (TextView) convertView.findViewById(R.id.dialog_title);
		TextView msg = (TextView) convertView.findViewById(R.id.dialog_msg);
		TextView but1 = (TextView) convertView.findViewById(R.id.dialog_bt1);
		TextView but2 = (TextView) convertView.findViewById(R.id.dialog_bt2);
		title.setVisibility(View.GONE);
		msg.setText(R.string.device_conn_help);
		but1.setText(R.string.prompt_cancel);
		but2.setText(R.string.device_enter_wifisettings);
		but1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});
		but2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
				try {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mPopDialog = new AlertDialog.Builder(this).create();
		mPopDialog.show();
		mPopDialog.setContentView(convertView);
		WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
		params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		params.height = LayoutParams.WRAP_CONTENT;
		mPopDialog.getWindow().setAttributes(params);
		bShowConnSettingDialog = false;
	}

	/**
	 * Shows the keys' display values for networks the phone could join. The list stays empty
	 * unless devlist has more than one entry, and the first button just retries the connect.
	 */
	public void showWiFiListDialog(final HashMap<String, String> devlist) {
		if (null != mPopDialog && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		View convertView = LayoutInflater.from(this).inflate(R.layout.dialog_list_dialog, null);
		TextView title = (TextView) convertView.findViewById(R.id.dialog_title);
		TextView msg = (TextView) convertView.findViewById(R.id.dialog_msg);
		TextView but1 = (TextView) convertView.findViewById(R.id.dialog_bt1);
		TextView but2 = (TextView) convertView.findViewById(R.id.dialog_bt2);
		title.setText(R.string.device_add_title);
		msg.setText(R.string.device_conn_help);
		but2.setText(R.string.device_enter_wifisettings);
		but1.setText(R.string.device_reconnect);
		but2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
				mPopDialog.dismiss();
			}
		});
		but1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectGPCamServer();
				mPopDialog.dismiss();
			}
		});
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if (devlist.size() > 1) {
			for (Entry<String, String> entry : devlist.entrySet()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", entry.getValue());
				items.add(map);
			}
		}
		ListView listview = (ListView) convertView.findViewById(R.id.dialog_list);
		SimpleAdapter sa = new SimpleAdapter(this, items, R.layout.device_dialoglist_previewitem, new String[]{"name"}, new int[]{R.id.name});
		listview.setAdapter(sa);
		sa.notifyDataSetChanged();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				TextView tv = (TextView) view.findViewById(R.id.name);
				String selectSsid = tv.getText().toString();
				if (!TextUtils.isEmpty(selectSsid)) {
					for (Entry<String, String> entry : devlist.entrySet()) {
						// The tapped text is matched against map values to recover the network
						// key. Joining runs on a new thread because the loop below sleeps.
						if (selectSsid.equals(entry.getValue())) {
							final String wifiname = entry.getKey();
							if (!TextUtils.isEmpty(wifiname)) {
								new Thread() {
									@Override
									public void run() {
										mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
										mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);
										WiFiManager.addWiFiNetwork(GPCamPreviewActivity.this, wifiname, "12345678", WiFiManager.WifiSecurityType.WIFICIPHER_WPA);
										// Waits up to 61 checks, 100 ms apart (about 6 s), before
										// starting ConnectThread, whatever the outcome.
										for (int i = 60; i >= 0; i--) {
											if (wifiname.equals(WiFiManager.getIpAddress(GPCamPreviewActivity.this))) {
												break;
											}
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										connectGPCamServer();
									}
								}.start();
							}
						}
					}
				}
				mPopDialog.dismiss();
			}
		});
		mPopDialog = new AlertDialog.Builder(this).create();
		mPopDialog.show();
		mPopDialog.setContentView(convertView);
		WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
		params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		params.height = LayoutParams.WRAP_CONTENT;
		mPopDialog.getWindow().setAttributes(params);
	}

	/**
	 * True only after both the status reply and the stream-open reply have been parsed; the file,
	 * snapshot, record and switch actions all require it.
	 */
	public boolean isVideoReady() {
		return _bStatusReading && _bReadPlaying ? true : false;
	}

	/**
	 * Public busy flags: snapshot transfer, software recording thread, and recorder save progress.
	 */
	public boolean mbTakePicRuuning = false, mbRecordRuuning = false, mbSaveRecord = false;
	private boolean mbExitRecord = false;

	/**
	 * Returns false and shows a toast while a recording thread or snapshot transfer is active.
	 */
	public boolean isReadyForChange() {
		if (mbRecordRuuning || mbTakePicRuuning) {
			Toast.makeText(this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Landscape goes full screen and lets the video fill the height. Portrait sizes the video to
	 * 16:9 of the shorter screen side. Both place the rear view at 2/5 of the screen width.
	 */
	public void updateOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.gpcam_title_bar).setVisibility(View.GONE);
			findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.VISIBLE);
			findViewById(R.id.gpcam_view_land).setVisibility(View.GONE);
			RelativeLayout playbar = (RelativeLayout) findViewById(R.id.gpcam_video_play_bar);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playbar.getLayoutParams();
			layoutParams.height = LayoutParams.MATCH_PARENT;
			playbar.setLayoutParams(layoutParams);
			View rearview = findViewById(R.id.rear_video_view);
			RelativeLayout.LayoutParams rearparams = (RelativeLayout.LayoutParams) rearview.getLayoutParams();
			// Integer math runs left to right. At 1920 px width, 1920 * 9 / 16 = 1080, * 2 = 2160,
			// / 5 = 432, so the rear view is 768x432.
			rearparams.height = metrics.widthPixels * 9 / 16 * 2 / 5;
			rearparams.width = metrics.widthPixels * 2 / 5;
			rearview.setLayoutParams(rearparams);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.gpcam_title_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.GONE);
			findViewById(R.id.gpcam_view_land).setVisibility(View.VISIBLE);
			// In portrait the video height is 9/16 of the shorter side; 1080 px gives 9720 / 16 =
			// 607 px.
			int mw = Math.min(metrics.heightPixels, metrics.widthPixels);
			int vh = 9 * mw / 16;
			RelativeLayout playbar = (RelativeLayout) findViewById(R.id.gpcam_video_play_bar);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playbar.getLayoutParams();
			layoutParams.height = vh;
			playbar.setLayoutParams(layoutParams);
			View rearview = findViewById(R.id.rear_video_view);
			RelativeLayout.LayoutParams rearparams = (RelativeLayout.LayoutParams) rearview.getLayoutParams();
			rearparams.height = metrics.widthPixels * 9 / 16 * 2 / 5;
			rearparams.width = metrics.widthPixels * 2 / 5;
			rearview.setLayoutParams(rearparams);
		}
	}

	/**
	 * Most camera actions share the same guard order: toast and stop if a ConnectThread is
	 * running, toast and stop if status is not 2, then return silently unless isVideoReady().
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gpcam_connect_buttom: {
				connectGPCamServer();
				break;
			}
			case R.id.gpcam_back:
				if (mbSaveRecord) {
					Toast.makeText(this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
				} else {
					// Back is refused while mbSaveRecord shows save progress, so the recorder can
					// finish writing.
					finish();
				}
				break;
			case R.id.adas_just_ok:
				mbGdpyJy = false;
				findViewById(R.id.adas_just).setVisibility(View.GONE);
				break;
			case R.id.gpcam_view_land:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case R.id.gpcam_view_porait:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case R.id.gpcam_file_enter_ll: {
				if (null != mConnectThread && mConnectThread.isRunning()) {
					Toast.makeText(this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
					return;
				}
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!isVideoReady()) {
					return;
				}
				if (!CamWrapper.m_bHasSD) {
					Toast.makeText(this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(this, GpCamFileDownPlayActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
			}
			break;
			case R.id.gpcam_takepicture_ll:
			case R.id.gpcam_takepicture_land: {
				if (null != mConnectThread && mConnectThread.isRunning()) {
					Toast.makeText(this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
					return;
				}
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
					return;
				}
				// A snapshot is not taken during recording. Only one may run at a time, and the
				// 8-second PIC_SAVE message clears the flag if the transfer never completes.
				if (!isVideoReady() || (isRecord())) {
					return;
				}
				if (CamWrapper.m_bHasSD) {
					if (!mbTakePicRuuning) {
						mbTakePicRuuning = true;
						CamWrapper.getComWrapperInstance().GPCamSendCapturePicture();
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_PIC_SAVE, 8000);
					} else {
						Toast.makeText(this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case R.id.gpcam_takevideo_ll:
			case R.id.gpcam_takevideo_land:
				if (null != mConnectThread && mConnectThread.isRunning()) {
					Toast.makeText(this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
					return;
				}
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
					return;
				}
				// Video taps toggle recording but are ignored while a snapshot transfer is in
				// progress.
				if (isVideoReady()) {
					if (mbTakePicRuuning) {
						return;
					}
					if (isRecord()) {
						stopRecord();
					} else {
						startRecord();
					}
				}
				break;
			case R.id.light_close:
				mbOpenLight = mbOpenSysSound = false;
				findViewById(R.id.light_ll).setVisibility(View.GONE);
				break;
			case R.id.gpcam_settings_ll: {
				// Settings open either when a cached Menu.json exists, so they work offline, or
				// when connected.
				if (new File(MainUtils.getCacheVideoPath(this) + File.separator + "Menu.json").exists()
						|| CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
					Intent intent = new Intent();
					intent.setClass(this, GPCamSettingsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
				}
			}
			break;
			// Camera switching. Single-camera devices switch between known device addresses.
			// Multi-camera devices send a switch command with an index chosen from the current
			// m_nCamStatus.
			case R.id.gpcam_switch_ll: {
				if (null != mConnectThread && mConnectThread.isRunning()) {
					Toast.makeText(this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
					return;
				}
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
					return;
				}
				if (isRecord()) {
					stopRecord();
				}
				if (!isVideoReady()) {
					return;
				}
				if (CamWrapper.m_nCamNum < 2) {
					String addr = GPCamPreference.get().getGpCamLastDevice();
					if (!TextUtils.isEmpty(addr) && CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
						CamWrapper.getComWrapperInstance().addToDeviceList(addr, CamWrapper.m_StreamingIp);
					}
					HashMap<String, String> devlist = CamWrapper.getComWrapperInstance().getDeviceList();
					// With exactly two known devices, the first entry that is not the last-used
					// address triggers a disconnect and a reconnect after 100 ms; ConnectThread
					// then chooses the target. With three or more, the user picks from a list.
					if (devlist.size() >= 2) {
						if (devlist.size() == 2) {
							for (Entry<String, String> entry : devlist.entrySet()) {
								if (!entry.getKey().equals(addr)) {
									if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
										mVideoPlayerView.close();
										CamWrapper.getComWrapperInstance().GPCamDisconnect();
										CamWrapper.getComWrapperInstance().clearStatus();
									}
									mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
									Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											connectGPCamServer();
										}
									}, 100);
									break;
								}
							}
						} else {
							showWiFiApListDialog(devlist);
						}
					}
					mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
					mHandler.sendEmptyMessage(HANDEL_UPDATE_CHECK_DEVICE);
				} else {
					long currentTime = System.currentTimeMillis();
					// Debounce: a second tap within 1000 ms of the last switch only toasts. Taps
					// at t and t+800 ms send one command; a tap at t+1200 ms sends a second.
					if (currentTime - switchcamtime > 1000) {
						int nCamIndex = 0;
						// Status 0 maps to index 3, 1 to 4 and 3 to 1; any other status sends 0.
						// The index is packed with CamWrapper.intToByte.
						if (CamWrapper.m_nCamStatus == 0) {
							nCamIndex = 3;
						} else if (CamWrapper.m_nCamStatus == 1) {
							nCamIndex = 4;
						} else if (CamWrapper.m_nCamStatus == 3) {
							nCamIndex = 1;
						}
						byte[] arr = CamWrapper.intToByte(nCamIndex);
						CamWrapper.getComWrapperInstance().GPCamSendSwitch(arr, arr.length);
						switchcamtime = currentTime;
					} else {
						Toast.makeText(this, R.string.prompt_loading, Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
			case R.id.gpcam_checkbat10: {
				CamWrapper.getComWrapperInstance().GPCamSendSetCheck10V();
				break;
			}
			case R.id.gpcam_checkbat12: {
				CamWrapper.getComWrapperInstance().GPCamSendSetCheck12V();
				break;
			}
			case R.id.gpcam_title_settings: {
				if (null != mConnectThread && mConnectThread.isRunning()) {
					Toast.makeText(this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
					return;
				}
				// The popup offers one item, shown only when m_bSsly is set. With no items and no
				// link, a toast is shown instead.
				mPopMenu = new PopupMenu(this, mbtSettings);
				Menu menu = mPopMenu.getMenu();
				if (CamWrapper.m_bSsly) {
					menu.add(0, MENU_SSLY_DP, 0, R.string.gpcam_ssly_dpztt);
				}
				if (menu.size() == 0) {
					if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
						Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				mPopMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case MENU_SSLY_DP: {
								// Offline, the cached battery file is opened if present. Online,
								// an SD card is needed and the data is requested from the camera;
								// the reply arrives in parsegetStatus under mode 255.
								if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
									final String strbatinfo = MainUtils.getCachePath(GPCamPreviewActivity.this) + "/bat_infor.dat";
									if (new File(strbatinfo).exists()) {
										final byte[] batinfodata = readFile(strbatinfo);
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												// A missing file or a first byte of 0xff counts as
												// no data. Otherwise the bytes are rewritten to the
												// cache and passed to the battery screen.
												if (null == batinfodata || batinfodata[0] == (byte) 0xff) {
													Toast.makeText(GPCamPreviewActivity.this, "无数据！", Toast.LENGTH_SHORT).show();
													return;
												}
												writeFile(strbatinfo, batinfodata);
												Intent intent = new Intent();
												intent.setClass(GPCamPreviewActivity.this, GpCamBatteryStatusActivity.class);
												intent.putExtra("data", batinfodata);
												intent.putExtra("datalen", batinfodata.length);
												intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
												startActivity(intent);
											}
										});
									} else {
										Toast.makeText(GPCamPreviewActivity.this, "无数据！", Toast.LENGTH_SHORT).show();
									}
								} else {
									if (!CamWrapper.m_bHasSD) {
										Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
										return true;
									}
									CamWrapper.getComWrapperInstance().GPCamSendGetSslyBattery();
								}
							}
							break;
						}
						return true;
					}
				});
				mPopMenu.show();
				// Clearing mPopMenu on dismiss keeps onPause and onConfigurationChanged from
				// dismissing a stale menu.
				mPopMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

					@Override
					public void onDismiss(PopupMenu view) {
						mPopMenu = null;
					}
				});
			}
			break;
			// Tapping the rear picture sends index 1 when m_nCamStatus is 3 and 0 otherwise, with
			// the same one-second debounce.
			case R.id.rear_video_view: {
				if (CamWrapper.m_nCamNum < 2) {
					return;
				}
				long currentTime = System.currentTimeMillis();
				if (currentTime - switchcamtime > 1000) {
					int nCamIndex = 0;
					if (CamWrapper.m_nCamStatus == 3) {
						nCamIndex = 1;
					}
					byte[] arr = CamWrapper.intToByte(nCamIndex);
					CamWrapper.getComWrapperInstance().GPCamSendSwitch(arr, arr.length);
					switchcamtime = currentTime;
				} else {
					Toast.makeText(this, R.string.prompt_loading, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			// Tapping the main picture sends 0→3, 1→4 or 4→1 by m_nCamStatus, otherwise 0. The
			// mapping differs from the switch button, which turns status 3, not 4, into 1.
			case R.id.video_view: {
				if (CamWrapper.m_nCamNum < 2) {
					return;
				}
				long currentTime = System.currentTimeMillis();
				if (currentTime - switchcamtime > 1000) {
					int nCamIndex = 0;
					if (CamWrapper.m_nCamStatus == 0) {
						nCamIndex = 3;
					} else if (CamWrapper.m_nCamStatus == 1) {
						nCamIndex = 4;
					} else if (CamWrapper.m_nCamStatus == 4) {
						nCamIndex = 1;
					}
					byte[] arr = CamWrapper.intToByte(nCamIndex);
					CamWrapper.getComWrapperInstance().GPCamSendSwitch(arr, arr.length);
					switchcamtime = currentTime;
				} else {
					Toast.makeText(this, R.string.prompt_loading, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	/**
	 * Link-level callback from CamWrapper. Toasts and UI work are posted or sent to mHandler, so
	 * they run on the main thread whatever thread calls in.
	 */
	@Override
	public void onStatus(final int nStatus, long param) {
		switch (nStatus) {
			// After 100 ms, unless paused, the preview is restarted on a live link, or the UI
			// falls back to the connect button.
			case 0: {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mPause) {
							return;
						}
						if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
							startPrevView();
						} else {
							_bReadPlaying = false;
							mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
							mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
							mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 200);
						}
					}
				}, 100);

			}
			break;
			// Streaming has started: the 4-second preview timeout is cancelled, the status bar
			// refreshed, the connect UI hidden (arg1 2), and the firmware reminder scheduled 3 s
			// later.
			case 1:
				mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
				mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
				mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
				mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
				Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 2, 0).sendToTarget();
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPCAM, 3000);
				break;
			// Drops the link and shows a failure toast, then falls through to case 2 to reset the
			// playing flag and the connect UI.
			case 3: {
				CamWrapper.getComWrapperInstance().GPCamDisconnect();
				CamWrapper.getComWrapperInstance().clearStatus();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(GPCamPreviewActivity.this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
			// falls through
			case 2:
				_bReadPlaying = false;
				mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
				mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);
				break;
			// Announces a new photo to the media listeners and confirms with a toast.
			case 5: {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
						sendBroadcast(intent);
						Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_saveto_photo, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
	}

	/**
	 * Returns the whole file, or null if it cannot be opened or sized. If reading fails after
	 * allocation, a buffer of the file's length is still returned.
	 */
	public byte[] readFile(String strfile) {//读取文件
		byte buffer[] = null;
		File f = new File(strfile);
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(f, "r");
			buffer = new byte[(int) in.length()];
			in.readFully(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}

	/**
	 * Opens in "rw" mode and writes from offset 0 without truncating, so a shorter write leaves
	 * the old file's tail in place.
	 */
	public void writeFile(String strfile, byte[] data) {//写入文件
		File f = null;
		RandomAccessFile out = null;
		try {
			// 创建文件
			f = new File(strfile);
			f.createNewFile();
			out = new RandomAccessFile(f, "rw");
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != out) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Command-reply callback: packs every field into a Bundle and queues it, so parsegetStatus
	 * always runs on the main thread, in arrival order.
	 */
	@Override
	public void onStatus(int CmdIndex, int CmdType, int CmdMode, int CmdID,
	                     int datalen, byte[] data) {
		Message msg = new Message();
		msg.what = HANDEL_PREVIEW_STATUS;
		Bundle b = new Bundle();
		b.putInt("CmdIndex", CmdIndex);
		b.putInt("CmdType", CmdType);
		b.putInt("CmdMode", CmdMode);
		b.putInt("CmdID", CmdID);
		b.putInt("DataSize", datalen);
		b.putByteArray("Data", data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}


	/**
	 * Decodes camera replies by CmdType, CmdMode and CmdID. Type 2 carries normal replies (status,
	 * stream start, device info, snapshot chunks, vendor data); type 3 carries error codes.
	 */
	private void parsegetStatus(Bundle b) {
		int CmdIndex = b.getInt("CmdIndex");
		int CmdType = b.getInt("CmdType");
		int CmdMode = b.getInt("CmdMode");
		int CmdId = b.getInt("CmdID");
		int datalen = b.getInt("DataSize");
		byte[] data = b.getByteArray("Data");
		if (CmdType == 2) {
			switch (CmdMode) {
				case 0:
					switch (CmdId) {
						// Status reply. A nonzero first byte means the camera is not in mode 0, so
						// mode 0 is requested again and the status bar hidden; otherwise the bar
						// is refreshed. Either way this reply marks status reading as done.
						case 1:
							if ((data[0] & 0xff) != 0) {
								CamWrapper.getComWrapperInstance().GPCamSendSetMode(0);
								findViewById(R.id.gpcam_status).setVisibility(View.GONE);
							} else {
								mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
								mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
							}
							// File-name mapping is sent once per connection; the extension (mov or
							// avi) follows CamWrapper.m_bRtsp.
							if (!mbUdateStatus) {
								mbUdateStatus = true;
								if (CamWrapper.m_bRtsp) {
									CamWrapper.getComWrapperInstance().GPCamSetFileNameMapping("A=MOVI,mov;J=PICT,jpg;L=LOCK,mov;S=SOS0,mov");
								} else {
									CamWrapper.getComWrapperInstance().GPCamSetFileNameMapping("A=MOVI,avi;J=PICT,jpg;L=LOCK,avi;S=SOS0,avi");
								}
							}
							_bStatusReading = true;
							break;
						// Stream start: opens the player on the streaming URL with the codec flag,
						// turns caching off, and sets _bReadPlaying, completing isVideoReady().
						case 4:
							mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
							Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
							mVideoPlayerView.forceopen(CamWrapper.getComWrapperInstance().getStreamingUrl(), CamWrapper.m_bH264);
							mVideoPlayerView.SetCacheMode(false);
							_bReadPlaying = true;
							mHandler.sendEmptyMessageDelayed(HANDEL_PREVIEW_GETPARAM, 100);
							break;
						// Device info. With more than 5 bytes, the first six are formatted as a
						// colon-separated hex address and saved as the last device.
						case 6: {
							if (datalen > 5) {
								String wifiaddress = String.format("%02x:%02x:%02x:%02x:%02x:%02x", data[0] & 0xff, data[1] & 0xff, data[2] & 0xff, data[3] & 0xff, data[4] & 0xff, data[5] & 0xff);
								GPCamPreference.get().setGpCamLastDevice(wifiaddress);
							}

							// device id starts at offset 7, firmware follows after its terminating zero
							int firmware_pos = 7;
							// Example: bytes 7.. = 'A','B',0,'1','2',0 give id "AB", firmware_pos
							// 7 + 2 + 1 = 10, and firmware "12". An empty id leaves firmware_pos
							// at 7.
							int m_deviceid_size = 0;
							for (int i = 7; i < datalen; i++) {
								if ((data[i] & 0xff) == 0) {
									break;
								}
								m_deviceid_size++;
							}
							if (m_deviceid_size > 0) {
								byte[] versiondata = new byte[m_deviceid_size];
								System.arraycopy(data, 7, versiondata, 0, m_deviceid_size);
								CamWrapper.m_DeviceId = new String(versiondata);
								GPCamPreference.get().setGpCamDeviceId(CamWrapper.m_DeviceId);
								AppPreference.get().setDeviceId(CamWrapper.m_DeviceId);
								Log.e(TAG, "---- deviceid =  " + CamWrapper.m_DeviceId);
								firmware_pos = 7 + m_deviceid_size + 1;
							}
							int firmware_size = 0;
							for (int i = firmware_pos; i < datalen; i++) {
								if ((data[i] & 0xff) == 0) {
									break;
								}
								firmware_size++;
							}
							if (firmware_size > 0) {
								byte[] versiondata = new byte[firmware_size];
								System.arraycopy(data, firmware_pos, versiondata, 0, firmware_size);
								CamWrapper.m_Firmware = new String(versiondata);
								GPCamPreference.get().setGpCamVersion(CamWrapper.m_Firmware);
								Log.e(TAG, "---- version =  " + CamWrapper.m_Firmware);
							}
						}
						break;
						case 8:
							mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
							mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
							break;
						case 9:
							CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
							break;
					}
					break;
				// Mode 1 replies pause the main thread for 800 ms and change nothing else.
				case 1:
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				// Snapshot transfer. CmdId 0 asks for the picture header. Each CmdId 1 reply
				// starts with 10 header bytes: a short phase at 0, an int position at 2, and an
				// int length at 6.
				case 2:
					if (CmdId == 0) {
						CamWrapper.getComWrapperInstance().GPCamSendGetCapturePicture(0, 0);
					} else if (CmdId == 1) {
						if (data.length < 10) {
							jpgdata = null;
							jpgdatalen = 0;
							mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
							mbTakePicRuuning = false;
						} else {
							byte[] date = new byte[2];
							System.arraycopy(data, 0, date, 0, 2);
							short data1 = CamWrapper.byteToShort(date);
							date = new byte[4];
							System.arraycopy(data, 2, date, 0, 4);
							int pos = CamWrapper.byteToInt(date);
							date = new byte[4];
							System.arraycopy(data, 6, date, 0, 4);
							int datalen1 = CamWrapper.byteToInt(date);
							Log.e(TAG, " ... " + data1 + " " + pos + "  " + datalen1);
							// Phase 0 announces the total size: the buffer is allocated and the
							// first chunk requested from offset 0. A size of 0 leaves jpgdata
							// null.
							if (data1 == 0) {
								jpgdata = null;
								jpgdatalen = 0;
								if (datalen1 > 0) {
									jpgdata = new byte[(datalen1)];
									CamWrapper.getComWrapperInstance().GPCamSendGetCapturePicture(1, 0);
								}
							} else {
								// Phase 1 carries a chunk after the header; it is appended at
								// jpgdatalen. A chunk that would overflow the buffer throws, and
								// the transfer is reset.
								if (data1 == 1) {
									Log.e(TAG, "datalen = " + datalen1);
									if (datalen1 > 0) {
										try {
											System.arraycopy(data, 10, jpgdata, jpgdatalen, datalen1);
											jpgdatalen += datalen1;
										} catch (Exception e) {
											jpgdata = null;
											jpgdatalen = 0;
											mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
											mbTakePicRuuning = false;
											return;
										}
										Log.e(TAG, "jpgdatalen = " + jpgdatalen);
									}
									// For a 50 000-byte picture sent in 20 000-byte chunks,
									// requests go to offsets 0, 20 000 and 40 000. After the
									// third, jpgdatalen equals 50 000, so the end is acknowledged
									// (phase 2) and the file saved under a millisecond timestamp.
									if (jpgdata.length == jpgdatalen) {
										CamWrapper.getComWrapperInstance().GPCamSendGetCapturePicture(2, 0);
										long currentTime = System.currentTimeMillis();
										SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
										String dateString = formatter.format(new Date(currentTime));
										String filename = MainUtils.MEDIA_FOLDER + File.separator + dateString + ".jpg";
										BitmapUtils.savejpgfile(filename, jpgdata, jpgdata.length);
										Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
										sendBroadcast(intent);
										mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
										mbTakePicRuuning = false;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_saveto_photo, Toast.LENGTH_SHORT).show();
											}
										});
										Log.e(TAG, "savejpgfile --------------");
									} else {
										if (jpgdatalen < jpgdata.length) {
											CamWrapper.getComWrapperInstance().GPCamSendGetCapturePicture(1, jpgdatalen);
											Log.e(TAG, "get data pos = " + jpgdatalen);
										} else {
											jpgdata = null;
											jpgdatalen = 0;
											mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
											mbTakePicRuuning = false;
											Log.e(TAG, "jpgdatalen too --------------" + jpgdatalen);
										}
									}
								}
							}
						}
					}
					break;
				// Vendor data: CmdId 1 replies need at least 16 bytes, and the short at offset 0
				// selects the sub-command.
				case 255:
					if (CmdId == 0) {
						byte[] data1 = new byte[2];
						System.arraycopy(data, 0, data1, 0, 2);
						short cmd = CamWrapper.byteToShort(data1);
					} else {
						if (CmdId == 1) {
							if (data.length < 16) {
								Log.e(TAG, "pbyDatalen = " + data.length);
							} else {
								byte[] date = new byte[2];
								System.arraycopy(data, 0, date, 0, 2);
								short cmd2 = CamWrapper.byteToShort(date);
								switch (cmd2) {
									// Sub-command 2 acknowledges a voltage calibration (sent by
									// the 10V/12V buttons), so the factory panel is re-checked at
									// once.
									case 2:
										mHandler.removeMessages(HANDEL_UPDATE_CHECK_DY);
										mHandler.sendEmptyMessage(HANDEL_UPDATE_CHECK_DY);
										Toast.makeText(this, "设置成功！", Toast.LENGTH_SHORT).show();
										break;
									case 3: {
										byte[] date1 = new byte[4];
										System.arraycopy(data, 12, date1, 0, 4);
										int datasze = CamWrapper.byteToInt(date1);
										// Sub-command 3 carries the battery log. The int at offset
										// 12 is the payload size, and it must fit in what follows
										// the 16-byte header; for example, a 100-byte reply allows
										// up to 84.
										if (datasze > 0 && datasze <= data.length - 16) {
											final String strbatinfo = MainUtils.getCachePath(this) + "/bat_infor.dat";
											byte[] datatmp = new byte[datasze];
											System.arraycopy(data, 16, datatmp, 0, datasze);

											final byte[] batinfodata;
											// If byte 0, 9 or 10 of the payload is zero, the
											// cached log from an earlier read is used instead of
											// the new bytes.
											if ((datatmp[0] & 0xff) <= 0 || (datatmp[9] & 0xff) <= 0 || (datatmp[10] & 0xff) <= 0) {
												batinfodata = readFile(strbatinfo);
											} else {
												batinfodata = datatmp;
											}
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													if (null == batinfodata || batinfodata[0] == (byte) 0xff) {
														Toast.makeText(GPCamPreviewActivity.this, "无数据！", Toast.LENGTH_SHORT).show();
														return;
													}
													writeFile(strbatinfo, batinfodata);
													Intent intent = new Intent();
													intent.setClass(GPCamPreviewActivity.this, GpCamBatteryStatusActivity.class);
													intent.putExtra("data", batinfodata);
													intent.putExtra("datalen", batinfodata.length);
													intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
													startActivity(intent);
												}
											});
										} else {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(GPCamPreviewActivity.this, "无数据！", Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
									break;
								}
							}
						}
					}
					break;
			}
		} else if (CmdType == 3) {
			if (CmdId == 1) {
				_bReadPlaying = false;
			}
			int res = (data[0] & 0xff) + ((data[1] & 0xff) << 8);
			switch (res) {
				case 65472:
				// For codes 65472 and 65473, readiness is dropped and status cleared. The UI is
				// reset 2 s later only if no ConnectThread is running, since a running one manages
				// the UI itself.
				case 65473: {
					_bStatusReading = _bReadPlaying = false;
					CamWrapper.getComWrapperInstance().clearStatus();
					if (null == mConnectThread || !mConnectThread.isRunning()) {
						mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 2000);
					}
				}
				break;
			}
		}
	}

	/**
	 * Overridden with an empty body, so super is not called and the framework saves no view state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * Software recording, used when m_bH264 is false. A worker thread starts audio and video
	 * writer threads, waits for both to end when stopRecord sets mbExitRecord, then keeps or
	 * discards the file.
	 */
	public void takeRecord() {
		mbExitRecord = false;
		mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
		new Thread() {
			public void run() {
				mbRecordRuuning = true;
				if (mVideoPlayerView.isPlay()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.gpcam_takevideo).setSelected(true);
							findViewById(R.id.gpcam_takevideo_land).setSelected(true);
						}
					});
					long currentTime = System.currentTimeMillis();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
					String dateString = formatter.format(new Date(currentTime));
					String filename = MainUtils.MEDIA_FOLDER + File.separator + "fast" + dateString + ".mp4";
					File mfile = new File(filename);
					if (mfile.exists()) {
						mfile.delete();
					}
					// m_datasavenum counts video-writer iterations and decides below whether the
					// clip is long enough to keep.
					m_datasavenum = 0;
					// The first frame fetch also fills m_swht with frame width and height, which
					// size the encoder; if no frame is available, nothing is recorded.
					if (mVideoPlayerView.getVideoData(m_sdata, m_swht) > 0) {
						int recBufSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
						final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize);
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							audioRecord.startRecording();
						}
						final VideoRecorder vrecord = new VideoRecorder();
						// Video at 512 000 bit/s and audio at 64 000 bit/s, mono at 44.1 kHz.
						if (vrecord.saveMp4Begin(filename, 512 * 1000, m_swht[0], m_swht[1], 64 * 1000, AUDIO_SAMPLE_RATE, 1)) {
							vrecord.setProcessListener(mRecorderProcessListener);
							Thread audiothread = new Thread() {
								@Override
								public void run() {
									int audiosize;
									byte[] buf = new byte[2048];
									// Reads 2048-byte PCM chunks and writes every read except
									// ERROR_INVALID_OPERATION; other negative error codes are
									// passed on as the size.
									while (!mbExitRecord) {
										if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
											if ((audiosize = audioRecord.read(buf, 0, 2048)) != AudioRecord.ERROR_INVALID_OPERATION) {
												vrecord.saveMp4Frame(buf, audiosize, 3000000 + 1, 0, 0);
											}
										}
									}
								}
							};
							Thread videothread = new Thread() {
								@Override
								public void run() {
									int len = 0, num = 0;
									// Every 40 ms it writes the newest frame. When none is ready
									// it writes the buffer again with the last good length, so the
									// clip keeps its frame rate.
									while (!mbExitRecord) {
										if ((num = mVideoPlayerView.getVideoData(m_sdata, m_swht)) > 0) {
											vrecord.saveMp4Frame(m_sdata, num, 2000000 + m_swht[2], m_swht[0], m_swht[1]);
											len = num;
										} else {
											vrecord.saveMp4Frame(m_sdata, len, 2000000 + m_swht[2], m_swht[0], m_swht[1]);
										}
										try {
											Thread.sleep(40);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										m_datasavenum++;
									}
								}
							};
							mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
							Message msg0 = Message.obtain();
							msg0.what = HANDEL_UPDATE_RECTIME;
							msg0.arg1 = 1;
							msg0.arg2 = 0;
							mHandler.sendMessage(msg0);
							videothread.start();
							audiothread.start();
							// Both writers are joined before the file is finished, so no frame is
							// written after saveMp4Finish.
							try {
								audiothread.join();
								videothread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// More than 100 iterations (about 4 s at 40 ms each) keeps the clip
							// and announces it. Shorter clips are finished with true, and the file
							// is deleted one second later.
							if (m_datasavenum > 100) {
								vrecord.saveMp4Finish(false);
								Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
								sendBroadcast(intent);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_saveto_photo, Toast.LENGTH_SHORT).show();
									}
								});

							} else {
								vrecord.saveMp4Finish(true);
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (mfile.exists()) {
									mfile.delete();
								}
							}
						}
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							audioRecord.stop();
						}
						audioRecord.release();
					}
				}
				mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.gpcam_takevideo).setSelected(false);
						findViewById(R.id.gpcam_takevideo_land).setSelected(false);
					}
				});
				mbRecordRuuning = false;
			}
		}.start();
	}

	private int m_datasavenum = 0;
	/**
	 * Frame buffer of 640 * 480 = 307 200 bytes, shared by the first fetch and the video writer;
	 * m_swht holds the values that getVideoData returns with each frame.
	 */
	private byte[] m_sdata = new byte[640 * 480];
	private int[] m_swht = new int[3];
	private boolean mbh264AudioExit = false;
	/**
	 * Forwards save progress to HANDEL_UPDATE_RECORD_SAVE; only actions 0, 1 and 2 are forwarded.
	 */
	private VideoRecorder.OnProcessListener mRecorderProcessListener = new VideoRecorder.OnProcessListener() {

		@Override
		public void onProccess(int action, int value) {
			switch (action) {
				case 0: {
					Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, action, value).sendToTarget();
				}
				break;
				case 1: {
					Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, action, value).sendToTarget();
				}
				break;
				case 2: {
					Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, action, value).sendToTarget();
				}
				break;
			}
		}
	};

	//开始录像
	public void startRecord() {
		// On H264 streams the player writes the MP4 itself at 1280x720 while a mic thread feeds
		// audio into it. Otherwise takeRecord records in software. Both paths beep and then sleep
		// 500 ms on the calling thread.
		if (CamWrapper.m_bH264) {
			SoundUtils.get().play_d();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			long currentTime = System.currentTimeMillis();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
			String dateString = formatter.format(new Date(currentTime));
			String filename = MainUtils.MEDIA_FOLDER + File.separator + dateString + ".mp4";
			File mfile = new File(filename);
			if (mfile.exists()) {
				mfile.delete();
			}
			int recBufSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize);
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.startRecording();
			}
			// Reset before the audio thread starts, so an exit request left from a previous
			// stopRecord does not end it at once.
			mbh264AudioExit = false;
			Thread audiothread = new Thread() {
				@Override
				public void run() {
					int audiosize;
					byte[] buf = new byte[2048];
					while (!mbh264AudioExit) {
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							if ((audiosize = audioRecord.read(buf, 0, 2048)) != AudioRecord.ERROR_INVALID_OPERATION) {
								mVideoPlayerView.SaveMp4Audio(buf, audiosize);
							}
						}
					}

					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						audioRecord.stop();
					}
					if (null != audioRecord) {
						audioRecord.release();
					}
				}
			};

			// Starts the timer loop, which calls stopRecord after 15 ticks.
			mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
			Message msg0 = Message.obtain();
			msg0.what = HANDEL_UPDATE_RECTIME;
			msg0.arg1 = 1;
			msg0.arg2 = 0;
			mHandler.sendMessage(msg0);
			mVideoPlayerView.SaveMp4(filename, 512 * 1000, 1280, 720, 64 * 1000, AUDIO_SAMPLE_RATE, 1, true);
			audiothread.start();
		} else {
			if (!isRecord()) {
				SoundUtils.get().play_d();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				takeRecord();
			}
		}
	}

	//停止录像
	public void stopRecord() {
		// H264: flags the audio thread to finish, which then releases the mic, and tells the
		// player to stop saving. Software path: only sets mbExitRecord, and takeRecord's thread
		// finishes the file.
		if (CamWrapper.m_bH264) {
			mbh264AudioExit = true;
			mVideoPlayerView.StopSaveMp4(10);
			SoundUtils.get().play_d();

			//停止录像
			mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
			Message msg0 = Message.obtain();
			msg0.what = HANDEL_UPDATE_RECTIME;
			msg0.arg1 = 0;
			msg0.arg2 = 0;
			mHandler.sendMessage(msg0);
		} else {
			if (!isRecord()) {
				return;
			}
			// A second stop while the software recorder is still finishing only shows a toast.
			if (mbExitRecord) {
				Toast.makeText(this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
				return;
			}
			mbExitRecord = true;
			SoundUtils.get().play_d();
			//停止录像
			mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
			Message msg0 = Message.obtain();
			msg0.what = HANDEL_UPDATE_RECTIME;
			msg0.arg1 = 0;
			msg0.arg2 = 0;
			mHandler.sendMessage(msg0);
		}
	}

	/**
	 * The H264 path asks the player; the software path reads the recording-thread flag.
	 */
	public boolean isRecord() {
		if (CamWrapper.m_bH264) {
			return mVideoPlayerView.IsSaveMp4();
		}
		return mbRecordRuuning;
	}

	/**
	 * Heartbeat: 1 restarts the preview on a live link; 0 closes the player and resets the connect
	 * UI one second later.
	 */
	@Override
	public void onHeartStatus(int nStatus) {
		if (nStatus == 1) {
			if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
				startPrevView();
			}
		} else if (nStatus == 0) {
			mVideoPlayerView.close();
			mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
			mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 1000);
		}
	}

	/**
	 * Runs discovery and connection off the main thread. The stages are: ping the saved address;
	 * otherwise find the camera through the hotspot clients or by joining a "DVR_" network;
	 * connect on port 8081; poll the status until it is 2 or the budget runs out. The result is
	 * posted to mHandler.
	 */
	class ConnectThread extends Thread {
		/**
		 * Plain fields written and read across threads; stopThread sets mbExit and the loop checks
		 * it between steps.
		 */
		private boolean mbRunning = false;
		private boolean mbExit = false;

		@Override
		public void run() {
			mbRunning = true;
			Log.e("Hz", "ConnectThread ... 0");
			mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
			Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
			// Any previous link is dropped first, so the status polled below belongs only to this
			// attempt.
			CamWrapper.getComWrapperInstance().GPCamDisconnect();
			HashMap<String, String> resultlist = new HashMap<String, String>();
			String server = GPCamPreference.get().getServerAddr();
			boolean bping = false;
			if (!TextUtils.isEmpty(server)) {
				int count = 3;
				// The saved address gets up to 3 pings of at most 1500 ms each. A timeout leaves p
				// at -1 and uses up one try; any other exception also uses up one try.
				while (!mbExit && !bping && count > 0) {
					int p = -1;
					try {
						p = executeCommandLine("ping -c 1 " + server, 1500);
					} catch (TimeoutException e) {

					} catch (Exception e) {
						e.printStackTrace();
						count--;
						continue;
					}
					if (p == 0) {
						bping = true;
					} else {
						bping = false;
					}
					count--;
				}
			}

			// If both hotspot and Wi-Fi are on, one is turned off. Known hotspot devices keep the
			// hotspot; known device access points keep Wi-Fi; both lists present end with Wi-Fi.
			if (!bping && !mbExit && WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this) && WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
				if (CamWrapper.getComWrapperInstance().getDeviceList().size() > 0) {
					if (WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
						WiFiManager.closeWiFi(GPCamPreviewActivity.this);
					}
					if (!WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {
						WiFiManager.setWiFiApEnabled(GPCamPreviewActivity.this);
					}
				}
				if (CamWrapper.getComWrapperInstance().getDeviceApList().size() > 0) {
					if (WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {
						WiFiManager.closeWiFiAp(GPCamPreviewActivity.this);
					}
					if (!WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
						WiFiManager.openWiFi(GPCamPreviewActivity.this);
					}
				}
			}
			// false only when the phone tried to join the device's own WiFi network
			boolean bapmode = true;
			if (!bping && !mbExit && WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {
				HashMap<String, String> tmplist = CamWrapper.getComWrapperInstance().getDeviceList();
				// With no known hotspot devices, the hotspot client table is refreshed and each
				// client pinged. A responder whose key matches the last device wins.
				if (tmplist.size() <= 0) {
					String lastdevice = GPCamPreference.get().getGpCamLastDevice();
					WiFiManager.updateHotIpList();
					HashMap<String, String> hotiplist = WiFiManager.getHotIpList();
					for (Entry<String, String> entry : hotiplist.entrySet()) {
						if (mbExit) {
							break;
						}
						String k = entry.getKey();
						String v = entry.getValue();
						try {
							int p = -1;
							try {
								p = executeCommandLine("ping -c 1 " + v, 1500);
							} catch (TimeoutException e) {
								e.printStackTrace();
							}
							if (p == 0) {
								resultlist.put(k, v);
							}
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (resultlist.size() > 0) {
						for (Entry<String, String> retentry : resultlist.entrySet()) {
							String ssid = retentry.getKey();
							if (!TextUtils.isEmpty(lastdevice) && lastdevice.equals(ssid)) {
								server = retentry.getValue();
								bping = true;
								break;
							}
						}
						// Falls back to a single responder only when no server address was saved;
						// a saved but unreachable address stays in server and bping stays false.
						if (TextUtils.isEmpty(server)) {
							if (resultlist.size() == 1) {
								Iterator<Entry<String, String>> iter = resultlist.entrySet().iterator();
								Entry<String, String> entry = iter.next();
								server = entry.getValue();
								bping = true;
							}
						}
					}
				} else {
					// One known hotspot device is used without a ping. Several are copied into
					// resultlist so the user can choose after the attempt ends.
					if (tmplist.size() == 1) {
						Iterator<Entry<String, String>> iter = tmplist.entrySet().iterator();
						Entry<String, String> entry = iter.next();
						server = entry.getValue();
						bping = true;
					} else {
						if (tmplist.size() > 1) {
							for (Entry<String, String> retentry : tmplist.entrySet()) {
								String ssid = retentry.getKey();
								String ip = retentry.getValue();
								resultlist.put(ssid, ip);
							}
						}
					}
				}
			} else {
				// Station mode: Wi-Fi is turned on, waiting up to 30 × 100 ms = 3 s for it to come
				// up.
				if (!bping && !mbExit) {
					bapmode = false;
					if (!WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
						WiFiManager.openWiFi(GPCamPreviewActivity.this);
					}
					int count = 30;
					while (count > 0) {
						if (mbExit) {
							break;
						}
						if (WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						count--;
					}
					String usedssid = WiFiManager.getSSID(GPCamPreviewActivity.this);
					Log.e("Hz", "cur ssid1 = " + usedssid);
					// When the phone is not already on a "DVR_" network, candidates come from
					// known device access points or, failing that, a scan retried up to 10 × 400
					// ms = 4 s.
					if (!mbExit && (TextUtils.isEmpty(usedssid) || !usedssid.startsWith("DVR_"))) {
						HashMap<String, String> tmplist = CamWrapper.getComWrapperInstance().getDeviceApList();
						if (tmplist.size() > 0) {
							resultlist.putAll(tmplist);
						} else {
							WiFiManager.scanWifiList(GPCamPreviewActivity.this);
							List<ScanResult> wifilist = WiFiManager.getWifiList(GPCamPreviewActivity.this);
							count = 10;
							while (count > 0) {
								if (mbExit) {
									break;
								}
								if (wifilist.size() != 0) {
									break;
								}
								try {
									Thread.sleep(400);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								wifilist = WiFiManager.getWifiList(GPCamPreviewActivity.this);
								count--;
							}
							for (int i = 0; i < wifilist.size(); i++) {
								if (mbExit) {
									break;
								}
								ScanResult scanres = wifilist.get(i);
								if (!TextUtils.isEmpty(scanres.SSID) && scanres.SSID.startsWith("DVR_")) {
									resultlist.put(scanres.SSID, scanres.SSID);
								}
							}
						}
						if (!mbExit && resultlist.size() > 0) {
							for (Entry<String, String> entry : resultlist.entrySet()) {
								String ssid = entry.getKey();
								Log.e("Hz", "connect ssid = " + ssid);
								if (!TextUtils.isEmpty(ssid)) {
									String password = GPCamPreference.get().getGpWiFiPassWord(ssid);
									// Only the first non-empty candidate is joined, with the
									// password stored for its SSID. The SSID is polled up to 16
									// times, 200 ms apart, followed by a fixed 1-second settle.
									WiFiManager.addWiFiNetwork(GPCamPreviewActivity.this, ssid, password, WiFiManager.WifiSecurityType.WIFICIPHER_WPA);
									usedssid = WiFiManager.getSSID(GPCamPreviewActivity.this);
									count = 15;
									while (count >= 0) {
										if (mbExit) {
											break;
										}
										if (ssid.equals(usedssid)) {
											break;
										}
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										usedssid = WiFiManager.getSSID(GPCamPreviewActivity.this);
										count--;
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									break;
								}
							}
						}
					}
					Log.e("Hz", " used ssid2 = " + usedssid);
					usedssid = WiFiManager.getSSID(GPCamPreviewActivity.this);
					// On a "DVR_" network the camera address is derived from the phone's own IP;
					// if no IP is assigned yet, a fixed default address is used.
					if (!mbExit && !TextUtils.isEmpty(usedssid) && usedssid.startsWith("DVR_")) {
						WifiManager cwifiManager = (WifiManager) GPCamPreviewActivity.this.getSystemService(Context.WIFI_SERVICE);
						WifiInfo currentwifiInfo = cwifiManager.getConnectionInfo();
						if (currentwifiInfo != null && (WifiInfo.getDetailedStateOf(currentwifiInfo.getSupplicantState()) == NetworkInfo.DetailedState.OBTAINING_IPADDR
								|| WifiInfo.getDetailedStateOf(currentwifiInfo.getSupplicantState()) == NetworkInfo.DetailedState.CONNECTED)) {
							int mcurrentipadd = currentwifiInfo.getIpAddress();
							if (mcurrentipadd > 0) {
								byte[] buffer = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
										Integer.reverseBytes(mcurrentipadd) : mcurrentipadd).toByteArray();
								server = (buffer[0] & 0xff) + "." + (buffer[1] & 0xff) + "." + (buffer[2] & 0xff) + "." + "1";
							} else {
								server = "192.168.25.1";
							}
						} else {
							server = "192.168.25.1";
						}
						Log.e("Hz", "used ip = " + server);
						// The derived address gets up to 3 pings, with 500 ms pauses after each
						// failure.
						if (!TextUtils.isEmpty(server)) {
							bping = false;
							int cnt = 3;
							do {
								if (mbExit) {
									break;
								}
								if (bping) {
									break;
								}
								int p = -1;
								try {
									try {
										p = executeCommandLine("ping -c 1 " + server, 1500);
									} catch (TimeoutException e) {
									}
									if (p == 0) {
										bping = true;
									} else {
										bping = false;
									}

									if (!bping) {
										Thread.sleep(500);
									}
									cnt--;
								} catch (Exception e) {
									e.printStackTrace();
									cnt--;
									continue;
								}
							} while (cnt > 0);
						}
					}
				}
			}
			Log.e("Hz", "used ip = " + server + "  ping " + bping);
			// Only a reachable address is connected; the address is also given to CamWrapper to
			// build the streaming URL.
			if (bping && !TextUtils.isEmpty(server) && !mbExit) {
				mbUdateStatus = false;
				CamWrapper.getComWrapperInstance().setStreamingIp(server);
				CamWrapper.getComWrapperInstance().GPCamConnectToDevice(server, 8081);
			}
			// Polls the status every 200 ms. Statuses 0, 1 and 3 spend one of 20 tries (about 4
			// s); status 10 ends with failure; other values loop without spending a try.
			int cnt = 20;
			connectloop:
			while (!mbExit && bping) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int status = CamWrapper.getComWrapperInstance().GPCamGetStatus();
				switch (status) {
					case 0:
					case 1:
						cnt--;
						break;
					case 2:
						// On status 2, the download path is set, then information, user info (only
						// when a token and user id exist) and the time are sent, with 100 ms gaps
						// between commands.
						CamWrapper.getComWrapperInstance().SetGPCamSetDownloadPath(MainUtils.getCacheVideoPath(GPCamPreviewActivity.this));
						CamWrapper.getComWrapperInstance().GPCamGetStatus();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						CamWrapper.getComWrapperInstance().GPCamSendGetInformation();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())) {
							CamWrapper.getComWrapperInstance().GPCamSendWebUserInfo(AppPreference.get().getUserName(), AppPreference.get().getUserToken(), AppPreference.get().getUserCity());
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						CamWrapper.getComWrapperInstance().GPCamSendUpdateTime();
						break connectloop;
					case 10:
						bping = false;
						break;
					case 3:
						cnt--;
						break;
					default:
						break;
				}
				if (cnt <= 0) {
					bping = false;
					break;
				}
			}
			// On failure the device lists and the saved address are cleared, so the next attempt
			// starts discovery from scratch. After 1.5 s the connect UI is reset and a chooser or
			// tip is posted.
			if (!bping && !mbExit) {
				CamWrapper.getComWrapperInstance().clearDeviceList();
				CamWrapper.getComWrapperInstance().clearDeviceApList();
				GPCamPreference.get().setServerAddr("");
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);
				if (!bapmode) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mPause) {
								return;
							}
							// Several candidates open a chooser. Otherwise the settings tip
							// appears on the first attempt, or until one has been shown, and later
							// attempts only toast.
							if (resultlist.size() > 1) {
								showWiFiListDialog(resultlist);
							} else {
								if (mbFirstConnect || bShowConnSettingDialog) {
									showWiFiSettingTip();
								}
								if (!MainUtils.isGpsEnabled(GPCamPreviewActivity.this)) {
									Toast.makeText(GPCamPreviewActivity.this, getResources().getString(R.string.open_gps), Toast.LENGTH_LONG).show();
								}
							}
						}
					});
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mPause) {
								return;
							}
							if (resultlist.size() > 1) {
								showWiFiApListDialog(resultlist);
							} else {
								if (WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {
									if (mbFirstConnect || bShowConnSettingDialog) {
										showHotSettingTip();
									} else {
										Toast.makeText(GPCamPreviewActivity.this, GPCamPreviewActivity.this.getResources().getString(R.string.client_conn_wait), Toast.LENGTH_LONG).show();
									}
								} else {
									showHotSettingTip();
								}
							}
						}
					});
				}
			} else {
				// On success the address is saved for the next quick ping, and the preview starts
				// on the main thread, where the device lists are cleared.
				if (!mbExit) {
					Log.e("Hz", server + " success");
					GPCamPreference.get().setServerAddr(server);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							startPrevView();
							CamWrapper.getComWrapperInstance().clearDeviceList();
							CamWrapper.getComWrapperInstance().clearDeviceApList();
						}
					});
				}
			}
			// Runs after success or failure, including after an exit request: it restarts the
			// device poll and marks the first attempt as over.
			mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
			mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CHECK_DEVICE, 2000);
			mbRunning = false;
			mbFirstConnect = false;
		}

		public boolean isRunning() {
			return mbRunning;
		}

		public void stopThread() {
			mbExit = true;
		}

		/**
		 * Clears the exit flag before start(); a thread object can be started only once, so
		 * connectGPCamServer always builds a new one.
		 */
		public void startThread() {
			mbExit = false;
			start();
		}
	}

	/**
	 * Runs a shell command and returns its exit code, which for "ping -c 1" is 0 when a reply came
	 * back. If the process has not ended within timeout ms, TimeoutException is thrown.
	 */
	public static int executeCommandLine(final String command, final long timeout)
			throws IOException, InterruptedException, TimeoutException {

		final Runtime runtime = Runtime.getRuntime();
		@SuppressWarnings("UnusedDeclaration") final Process process;
		process = runtime.exec(command);
		final Worker worker = new Worker(process);
		worker.start();
		try {
			// Waiting on the worker thread rather than the process lets the wait stop at the
			// timeout; a null exit code means the process was still running.
			worker.join(timeout);
			if (worker.exit != null) {
				return worker.exit;
			} else {
				throw new TimeoutException();
			}
		} catch (InterruptedException ex) {
			worker.interrupt();
			Thread.currentThread().interrupt();
			throw ex;
		} finally {
			// The process is destroyed on every path, including after a normal exit, so a
			// timed-out ping does not linger.
			process.destroy();
		}
	}


	/**
	 * Blocks in waitFor and records the exit code; exit stays null if the thread is interrupted or
	 * the process is still running.
	 */
	private static class Worker extends Thread {
		private final Process process;
		private Integer exit;

		private Worker(Process process) {
			this.process = process;
		}


		@Override
		public void run() {
			try {
				exit = process.waitFor();
			} catch (InterruptedException ignore) {
				return;
			}
		}
	}

	int currentLight = 0;
	boolean bstopAutoLight = false;

	/**
	 * Requests necessary permissions
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermission() {
		// Collects only the permissions not yet granted and makes a single request for them; when
		// all are granted, nothing is requested.
		List<String> permissions = new ArrayList<>();
		for (String p : PERMISSIONS) {
			int permission = ContextCompat.checkSelfPermission(this, p);
			if (permission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(p);
			}
		}

		if (permissions.size() > 0) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSION_CODES);
		}
	}

	/**
	 * When any requested permission is denied, a long toast warns that some features will not
	 * work; nothing is retried.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PERMISSION_CODES) {
			if (grantResults.length > 0) {
				boolean bpermission = true;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						bpermission = false;
					}
				}
				if (!bpermission) {
					Toast.makeText(this, "您取消了部分权限， 部分功能将无法正常使用，" +
							" 影响app的体验！", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
