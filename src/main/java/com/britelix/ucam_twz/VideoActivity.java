package com.britelix.ucam_twz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.britelix.video.VideoPlayerView;

/**
 * Plays the URL passed in the "url" extra and closes itself on open failure, on playback end or on
 * back.
 */
public class VideoActivity extends Activity {
	private VideoPlayerView mPlayerView;
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle save) {
		// The title must be removed before super.onCreate; later requests throw.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(save);
		setContentView(R.layout.activity_video);
		
		mPlayerView = (VideoPlayerView)findViewById(R.id.video);
		mPlayerView.initVideoView(false);
		mPlayerView.initCtrlView(true, false, true, false);
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
			@Override
			public void onStatus(int status,long param) {
				switch(status){
				// open failed
				case 10001:
					// The status callback may arrive off the main thread, so the toast is posted
					// to the main looper before finishing.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(VideoActivity.this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					break;
				// playback ended
				case 10002:
					finish();
					break;
				}
			}
		});
		ImageView iv = (ImageView)findViewById(R.id.video_back);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		if(intent == null){
			Toast.makeText(this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		final String url = intent.getStringExtra("url");
		if(TextUtils.isEmpty(url)){
			Toast.makeText(this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Opening is delayed by 100 ms and skipped if the activity is already finishing, for
		// example after a quick back press.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isFinishing()){
					return;
				}
				// Option string such as "video_hwaccel=1;open_datamode=1", with the middle value
				// read from preferences.
				String res = "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=1";
				mPlayerView.open(url, res);
			};
		}, 100);
	}
	
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1.0f) {
                config.fontScale = 1.0f;
                res.updateConfiguration(config,res.getDisplayMetrics());
            }
        }
        return res;
    }
 
    @Override
    protected void attachBaseContext(Context baseContext) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration config = baseContext.getResources().getConfiguration();
            config.fontScale = 1.0f;
            Context _baseContext = baseContext.createConfigurationContext(config);
            super.attachBaseContext(_baseContext);
        }else{
            super.attachBaseContext(baseContext);
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPlayerView.close();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mPlayerView.onPauseView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mPlayerView.onResumeView();
	}
}
