/*
 * Lets the user choose how the device will connect, then forwards to the matching setup screen.
 * Tapping either option writes a mode value to AppPreference and calls updateSelected, which
 * highlights exactly one of the two option views from that stored value. Next reads the same
 * value: 1 opens DeviceWiFiApModeActivity, and any other value opens DeviceWiFiModeActivity. The
 * font scale is held at 1 through getResources on API 25 and below, and through attachBaseContext
 * above that.
 */
package com.britelix.ucam_twz.device;

import android.app.Activity;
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
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

public class DeviceSelectWiFiModeActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title has to be requested before any content is set. setFeatureInt after
		// setContentView then installs app_title as the title bar.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_selectwifimode);
		getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		// Registered here and removed again in onDestroy.
		ActivityManager.get().addActivity(this);
		
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

		findViewById(R.id.app_back).setOnClickListener(this);
		// INVISIBLE rather than GONE, so the menu slot keeps its space in the title bar.
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		
		((TextView)findViewById(R.id.app_title)).setText(R.string.device_new_wifimode);
		
		findViewById(R.id.device_wifi).setOnClickListener(this);
		findViewById(R.id.device_wifiap).setOnClickListener(this);
		findViewById(R.id.device_next).setOnClickListener(this);
	}

	// Keep the layout from growing with the system font size
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration cfg = res.getConfiguration();
		// Only scales above 1 are reset, and the change is written back into the shared Resources.
		// For example, 1.3 becomes 1, while 0.85 is left alone.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && cfg.fontScale>1) {
			cfg.fontScale = 1;
			res.updateConfiguration(cfg, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// On newer versions the base context is rebuilt with fontScale 1, so both larger and
		// smaller system scales end up at 1.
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

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-reads the stored mode each time the screen shows, so the highlight always matches the
		// preference.
		updateSelected();
	}
	
	public void updateSelected() {
		// Only 1 means hotspot mode. Any other stored value, including the 0 written by the Wi-Fi
		// option, selects the Wi-Fi view.
		if (AppPreference.get().getDevceWifiMode()==1) {
			findViewById(R.id.device_wifi).setSelected(false);
			findViewById(R.id.device_wifiap).setSelected(true);
		} else {
			findViewById(R.id.device_wifi).setSelected(true);
			findViewById(R.id.device_wifiap).setSelected(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.app_back:
			this.onBackPressed();
			break;
		case R.id.device_next:
			if (AppPreference.get().getDevceWifiMode()==1) {
				final Intent homeIntent = new Intent();  
				homeIntent.setClass(this, DeviceWiFiApModeActivity.class);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(homeIntent);  
				// Finishing means Back from the next screen does not return here.
				finish();
			} else {
				final Intent homeIntent = new Intent();  
				homeIntent.setClass(this, DeviceWiFiModeActivity.class);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(homeIntent);  
				finish();
			}
			break;
		case R.id.device_wifi:
			AppPreference.get().setDevceWifiMode(0);
			// The selection is refreshed at once, because onResume does not run on a click.
			updateSelected();
			break;
		case R.id.device_wifiap:
			AppPreference.get().setDevceWifiMode(1);
			updateSelected();
			break;
		}
	}
}
