package com.britelix.ucam_twz.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_twz.MainApplication;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.VideoActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGuideActivity extends Activity implements OnClickListener {
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	private ListView mDeviceMediaListView;
	private DeviceMediaListAdapter mMediaListAdapter;
	private boolean mbGetData = false;
	
	@Override
	protected void onCreate(Bundle save) {
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(save);
		setContentView(R.layout.activity_device_guide);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		
		ActivityManager.get().addActivity(this);
		
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
		
		View view = findViewById(R.id.app_back); 
		view.setOnClickListener(this);
		view = findViewById(R.id.app_menu);
		view.setVisibility(View.INVISIBLE);
	 	TextView tv = (TextView)findViewById(R.id.app_title);
        tv.setText(R.string.device_new_guide);
        
        mDeviceMediaListView = (ListView)findViewById(R.id.device_first_media_listview);
		mMediaListAdapter = new DeviceMediaListAdapter(this);
		mDeviceMediaListView.setAdapter(mMediaListAdapter);
		mDeviceMediaListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				DeviceMediaListAdapter.DeviceMediaInfo info = (DeviceMediaListAdapter.DeviceMediaInfo) mMediaListAdapter.getItem(position);
				if(info != null && WiFiManager.isNetworkAvailable(DeviceGuideActivity.this)){
					Intent intent = new Intent();
					intent.setClass(DeviceGuideActivity.this, VideoActivity.class);
					intent.putExtra("url", info.getDataUrl());
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					DeviceGuideActivity.this.startActivity(intent);
				}
			}
		});
		
		// Only when the phone is not acting as a hotspot and is joined to a DVR_ network: from
		// Lollipop the app is switched to another network, on older versions that WiFi is closed
		// so the media list can be downloaded.
		if(!WiFiManager.isWiFiApEnabled(this)){
			String ssid = WiFiManager.getSSID(this);
			if(!TextUtils.isEmpty(ssid) ){
				if(ssid.startsWith("DVR_")){
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						MainApplication app = (MainApplication)getApplication();
						app.SetNetWork(true);
					}else{
						WiFiManager.CloseWiFiFromSSID(this, "DVR_");
					}
				}	
			}
		}
		
		getMediaData();
	}
	
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
        	if(config.fontScale > 1.0f){
        		config.fontScale = 1.0f;
            	res.updateConfiguration(config,res.getDisplayMetrics());
        	}
        }
        return res;
    }
 
    @Override
    protected void attachBaseContext(Context baseContext) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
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
		ActivityManager.get().finishActivity(this);
		
		// Undoes the network setup from onCreate under the same hotspot check.
		if(!WiFiManager.isWiFiApEnabled(this)){
			MainApplication app = (MainApplication)getApplication();
			app.RemoveNetWork();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				app.SetNetWork(false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_back:
			this.onBackPressed();
			break;
		}
	}
	private void getMediaData(){
		// Guards against a second download while one runs; the flag is set on the worker thread
		// and cleared on the main thread after the list is shown.
		if(mbGetData){
			return;
		}		
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetData = true;
				HashMap<String, String> postContent = new HashMap<String, String>();
				postContent.put("product_id", "100001");

				String jsonStr = null;
				int retryTime = 3;
				// Up to 3 tries, 500 ms apart, so at most about 1 s of waiting besides the
				// requests themselves.
				while(retryTime > 0){
					jsonStr = HttpUtils.submitText("https://api.camvendor.example/?s=Ucam.app.device_operation_video",
							postContent);
					// Replies of 4 characters or fewer count as empty.
					if(!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 4){
						break;
					}
					retryTime -= 1;
					try {
						Thread.sleep(500);
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
		
				final List<DeviceMediaListAdapter.DeviceMediaInfo> medias = new ArrayList<DeviceMediaListAdapter.DeviceMediaInfo>();
				String cachePath = MainUtils.getCachePath(DeviceGuideActivity.this) + "/device_operation_video.json";
				int code = 0;
				int videonum = 0;
				if(!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 4){
					try {
						JSONObject obj = new JSONObject(jsonStr);
						code = obj.optInt("code");
						videonum = obj.optInt("num");
						// Only a reply with code 1 and at least one video replaces the cache, so a
						// bad reply never overwrites a good cached list.
						if(code == 1 && videonum > 0){
							MainUtils.saveJsonText(cachePath, jsonStr);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// fall back to the cached list when the server gave nothing usable
				if(code == 0 || videonum <= 0){
					jsonStr = MainUtils.getJsonText(cachePath);
				}
				if(!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 4){
					try {
						JSONObject obj = new JSONObject(jsonStr);
						videonum = obj.optInt("num");
						// Entries are keyed "0", "1", ...; reading stops at the first missing key
						// even if num is larger. Entries missing a thumbnail or URL are skipped.
						for(int i = 0;i < videonum;++i){
							if(!obj.has(i + "")){
								break;
							}
							JSONObject jsonObj = obj.getJSONObject(i + "");
							if(jsonObj != null){
								String tittle = jsonObj.getString("title");
								String imgPath = jsonObj.getString("thumb");
								String videoPath = jsonObj.getString("url");
								if(TextUtils.isEmpty(imgPath) || TextUtils.isEmpty(videoPath)){
									continue;
								}
								DeviceMediaListAdapter.DeviceMediaInfo mediai = new DeviceMediaListAdapter.DeviceMediaInfo();
								mediai.setDataUrl(DeviceGuideActivity.this, videoPath);
								mediai.setThumbUrl(DeviceGuideActivity.this, imgPath);
								mediai.mTitle = TextUtils.isEmpty(tittle) ? "教程" : tittle;
								medias.add(mediai);	
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The adapter and views are touched only on the main thread; an empty result shows
				// the no-video notice.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(medias.size() > 0){
							findViewById(R.id.device_no_video).setVisibility(View.GONE);
						}else{
							findViewById(R.id.device_no_video).setVisibility(View.VISIBLE);
						}
						mMediaListAdapter.clear();
						mMediaListAdapter.addMedias(medias);
						mMediaListAdapter.notifyDataSetChanged();
						mbGetData = false;
					}
				});
			}
		});
	}
}
