package com.britelix.ucam_twz;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

import java.lang.reflect.Field;

public class TabPhotoActivity extends FragmentActivity implements OnClickListener {
	private TabPhotoFragment mPhotoFragment;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle arg0) {
        // A custom title must be requested before super.onCreate and setContentView; requesting it
        // after content is set throws.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	super.onCreate(arg0);
        setContentView(R.layout.activity_photo);
        // The title layout can only be installed after setContentView, which is why it follows it
        // rather than preceding it.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        
        ActivityManager.get().addActivity(this);
        
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
        
        View view = findViewById(R.id.app_back);
        view.setOnClickListener(this);
        
        view = findViewById(R.id.app_menu);
        ((ImageView)view).setImageResource(R.drawable.ic_photo_edit);
        view.setOnClickListener(this);
        
        TextView tv = (TextView)findViewById(R.id.app_title);
        tv.setText(R.string.main_tab_photo);

        initFragment();
    }

    private void initFragment() {
    	FragmentManager fm = getSupportFragmentManager();
        // The fragment is declared in the layout, so it exists once setContentView has run; a
        // lookup before that returns null.
        mPhotoFragment = (TabPhotoFragment) fm.findFragmentById(R.id.fragement_photo);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.show(mPhotoFragment);
        transaction.commit();
    }
    
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Up to API 25 the shared Resources are patched in place so text never scales above 1.0;
        // smaller scales are left as they are.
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
        // From API 26 on the font scale is pinned to 1.0 through a configuration context at attach
        // time instead of patching Resources on each call.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_menu:
			mPhotoFragment.switchEdit();
			break;
		case R.id.app_back:
			this.onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (mPhotoFragment != null && !mPhotoFragment.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
    
    /**
     * Returns the platform title container looked up by reflection, or null when the internal id
     * cannot be read; callers must check for null.
     */
    private View getTitleContainerView() {
    	int title_container_id = 0;
    	try {
    		Class<?> idClass = Class.forName("com.android.internal.R$id");
    		Field field = idClass.getField("title_container");
    		Object obj = field.get(null);
    		title_container_id = (Integer)obj;
    	}catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	View rv = null;
    	if(title_container_id != 0){
    		rv = findViewById(title_container_id);
    	}
    	return rv;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		Configuration ocfg = getResources().getConfiguration();  
        // Landscape hides the status bar and title container; portrait restores both. Any other
        // orientation leaves them untouched.
        if (ocfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {  
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
            		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
            View v = getTitleContainerView();  
            if(v != null){
            	v.setVisibility(View.GONE);  
            }
        }else if (ocfg.orientation == Configuration.ORIENTATION_PORTRAIT) {  
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
            View v = getTitleContainerView();  
            if(v != null){
            	v.setVisibility(View.VISIBLE);  
            }
        }
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Pairs with addActivity in onCreate so the shared activity list drops this instance.
    	ActivityManager.get().finishActivity(this);
    }
}
