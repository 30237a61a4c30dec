package com.britelix.ucam_twz.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.gpcam.GPCamPreviewActivity;

import tortenia.com.GPCamLib.CamWrapper;

import java.util.HashMap;

/**
 * Start screen of device mode: shows the WiFi connection state and launches preview or help.
 */
public class DeviceBeginFrame extends FrameLayout implements OnClickListener {
	private static final String TAG = "Hz-UCamDeviceFrame";
	private Activity mActivity;
	private ImageView mDeviceBG;
	private TextView mtvTitle;
	private TextView mTvNetStatus;
	private ImageView mNetStatus;
	private Handler mHandler = new Handler();
	
	public DeviceBeginFrame(Context context) {
		super(context);
	}

	public DeviceBeginFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DeviceBeginFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void createFrame(Activity context){
		mActivity = context;
		
		// Set every time the frame is created, before any view is shown.
		AppPreference.bUpdateSupport = true;
		View btn = findViewById(R.id.device_enter);
		btn.setOnClickListener(this);
		mDeviceBG = (ImageView)findViewById(R.id.device_bg);
		
		mtvTitle = (TextView)findViewById(R.id.device_title);
		btn = findViewById(R.id.device_help);
		btn.setOnClickListener(this);
		mNetStatus = (ImageView)findViewById(R.id.net_status);
		mTvNetStatus = (TextView)findViewById(R.id.net_status_text);
		
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction("com.britelix.carcamera.ucam_twz.UPDATE_DEVICE");
		// Registered here and unregistered in destoryFrame; both must be called in pairs, since
		// unregistering without a matching register throws.
		getContext().registerReceiver(mReceiver, intFilter);
		
		updateView();
	}
	
	public void destoryFrame(){
		getContext().unregisterReceiver(mReceiver);
	}

	public void pauseFrame(){
		
	}
	
	public void resumeFrame(){
		// Each resume forces portrait, refreshes the status and then clears the device list, so
		// the refresh sees the list from before the clear.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		updateView();
		CamWrapper.getComWrapperInstance().clearDeviceList();
	}
		
	public boolean onBackPressed(){
		return true;
	}
	
	public void updateView(){
		mtvTitle.setText(R.string.device_mode_wifi);
		HashMap<String, String> map = CamWrapper.getComWrapperInstance().getDeviceApList();
		// Shown as connected if either the device list or the AP map has any entry.
		if(CamWrapper.getComWrapperInstance().getDeviceList().size() > 0 || 
				map.size() > 0){
			mNetStatus.setImageResource(R.drawable.ic_wifi_connect_1);
			mTvNetStatus.setText(R.string.device_connected);
		}else{
			mNetStatus.setImageResource(R.drawable.ic_wifi_connect_2);
			mTvNetStatus.setText(R.string.device_no_connected);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.device_enter:
			 	Intent intent = new Intent();
			 	intent.setClass(mActivity, GPCamPreviewActivity.class);
			 	// Marks the launch as from history; the started screen sees the same flag
			 	// whichever button is pressed.
			 	intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				mActivity.startActivity(intent);
				break;
			case R.id.device_help:
			    intent = new Intent();
			 	intent.setClass(mActivity, DeviceGuideActivity.class);
			 	intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				mActivity.startActivity(intent);
				break;
		}		
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.britelix.carcamera.ucam_twz.UPDATE_DEVICE".equals(action)){
				DeviceBeginFrame.this.updateView();
			}
		}
	};
}
