/*
 * Asks the user to turn on the phone's hotspot, then moves on to the camera preview. The button
 * opens the system tethering settings, and falls back to the airplane mode settings if that launch
 * throws. The bFirst flag is cleared in onPause, so onResume skips the hotspot check on the first
 * showing. It checks only after the screen has been left and shown again. If the hotspot is on by
 * then, it starts GPCamPreviewActivity, stores setDeviceSelectFirst(false) and finishes.
 */
package com.britelix.ucam_twz.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.gpcam.GPCamPreviewActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

public class DeviceWiFiApModeActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_wifiapmode);
		getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		// Paired with finishActivity in onDestroy.
		ActivityManager.get().addActivity(this);
		
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		
		((TextView)findViewById(R.id.app_title)).setText(R.string.device_wifiap_mode);
		
		findViewById(R.id.device_setwifiap).setOnClickListener(this);
	}

	// Keep the layout from growing with the system font size
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration cfg = res.getConfiguration();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && cfg.fontScale>1) {
			cfg.fontScale = 1;
			res.updateConfiguration(cfg, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
			Configuration cfg = newBase.getResources().getConfiguration();
			cfg.fontScale = 1;
			newBase = newBase.createConfigurationContext(cfg);
			super.attachBaseContext(newBase);
		}else
        	super.attachBaseContext(newBase);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
	
	// Cleared once the user has left this screen (e.g. for the hotspot settings)
	private boolean bFirst = true;
	@Override
	protected void onPause() {
		super.onPause();
		
		// Any pause clears the flag, not just leaving for settings; a dialog or turning the screen
		// off also counts.
		bFirst = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The first onResume, right after onCreate, sees bFirst true and does nothing.
		if (!bFirst) {
			// If the hotspot is still off, the screen simply stays open and waits for the user to
			// try again.
			if (WiFiManager.isWiFiApEnabled(this)) {
				try {
					final Intent homeIntent = new Intent();  
					homeIntent.setClass(this, GPCamPreviewActivity.class);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(homeIntent);  
					
					// This line runs only after startActivity returns. If the launch throws, the
					// preference is left unchanged and this screen stays open.
					AppPreference.get().setDeviceSelectFirst(false);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.app_back:
			this.onBackPressed();
			break;
		case R.id.device_setwifiap:
			boolean bOut = false;
			try {
				Intent intent = new Intent();
				// Started in a new task, so the settings screen opens separately from the app's
				// own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The settings screen is named by an explicit component. If no such activity
				// exists, startActivity throws, the catch leaves bOut false, and the fallback
				// runs.
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
				startActivity(intent);
				// Reached only when startActivity did not throw.
				bOut = true;
			} catch (Exception e) {
				bOut = false;
				e.printStackTrace();
			}
			
	    	// Fall back to the airplane mode settings if tethering settings can't be opened
	    	if (!bOut) {
	    		try {
	    			startActivity(new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS));
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
		
			break;
		}
	}

}
