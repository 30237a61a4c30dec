/*
 * Hosts the app's three main tabs (forum, device, user) as fragments from the layout, switches
 * between them by hiding all and showing one, and drives the bottom bar's selected state. On
 * creation it sends users with no token or id to login unless started as a guest, and in the
 * background it caches the avatar and fetches forum rights into AppPreference. One second after
 * creation it scans downloaded APKs for an update. Once the user agreement is accepted it asks for
 * storage permissions and starts a location client that stores the first city found and then shuts
 * itself down.
 */
package com.britelix.ucam_twz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppUtils;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends FragmentActivity implements View.OnClickListener 
{
	/**
	 * Tab ids accepted by setSelectTab and getFragment; any other value maps to no fragment.
	 */
	public static final int TAB_FORUM = 1;
	public static final int TAB_DEVICE = 2;
	public static final int TAB_USER = 3;
	
	private static final int HANDLE_UPDATE_APP = 1;
	private static final int PERMISSION_CODES = 1001;
	 // 要申请的权限
	private static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
	        Manifest.permission.WRITE_EXTERNAL_STORAGE, };
	
	private LinearLayout mForumButton;
	private RelativeLayout mDeviceButton;
	private LinearLayout mUserButton;
	
	private TabForumFragment mForumFragment;
	private TabDeviceFragment mDeviceFragment;
	private TabUserFragment mUserFragment;
	
	/**
	 * Currently shown tab; -1 means none yet, so getFragment returns null and the first
	 * setSelectTab is never vetoed.
	 */
	private int mCurTab = -1;
	/**
	 * Time of the last back press that showed the exit toast; 0 makes the first press always count
	 * as a first press.
	 */
	private long mExitFirstTime = 0;
	
	private AMapLocationClient mLocationClient = null;
	
	/**
	 * Makes the permission request happen on the first onResume only for this activity instance.
	 */
	private boolean mbFirst = true;
	
    /**
     * Created on the main thread, so messages and the Runnables posted from the update thread run
     * on the UI thread.
     */
    private Handler mHandler = new Handler() 
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what) 
            {
	            case HANDLE_UPDATE_APP:
	                // File listing and APK parsing run off the UI thread; only the resulting UI
	                // action is posted back through mHandler.
	                new Thread() 
	                {
	                    @Override
	                    public void run()
	                    {
	                        int versionCode = 0;
	                        String filename = "";
	                        
	                        // Starts from the version already recorded for the app; a null result
	                        // skips the whole update check.
	                        AppUtils.UpdateInfo info = AppUtils.getPhoneAppInfo(MainTabActivity.this);
	                        if(info != null)
	                        {
	                            versionCode = info.vercode;
	                            filename = info.filename;
	                            
	            				File updateFile = new File(MainUtils.getUpdatePath(MainTabActivity.this));
	            				File[] files = updateFile.listFiles();
	            				if (files != null) 
	            				{
	            					// Picks the highest-versioned APK in the update folder.
	            					// Example: recorded version 12, folder holds a.apk (13) and
	            					// b.apk (11), so filename becomes a.apk and versionCode 13.
	            					for (int i=0; i<files.length; i++) 
	            					{
	            						if (files[i].isFile()) 
	            						{
	        	    						String fileName = files[i].getName();
	        	    						if (fileName.endsWith(".apk")) 
	        	    						{
	        	    							int verCode = AppUtils.getVersionCodeFromApk(MainTabActivity.this, files[i].getAbsolutePath(), MainTabActivity.this.getPackageName());
	        	    							if (verCode > versionCode) 
	        	    							{
	        	    								filename = fileName;
	        	    								versionCode = verCode;
	        	    							}
	        	    						}
	            						} 
	            					}
	            					
	            					// Deletes every other APK, keeping only the chosen file; in
	            					// the example b.apk is removed. If no APK beats the recorded
	            					// version, APKs not named as the recorded file are removed.
	            					for (int i=0; i<files.length; i++)
	            					{
	            						if (files[i].isFile()) 
	            						{
	            							String fileName = files[i].getName();
	            							if (fileName.endsWith(".apk") && (!fileName.equals(filename))) 
	            							{
	            								files[i].delete();
	            							}
	            						}
	            					}
	            				}
	                            
	                            int vercode = AppUtils.getVersionCode(MainTabActivity.this);
	                            // Continuing the example, 13 against an installed 12 triggers a
	                            // prompt; an equal or lower version does nothing.
	                            if(versionCode > vercode)
	                            {
	                                // A forced update opens AppUpdateActivity; otherwise the user
	                                // only sees a toast.
	                                if(info.bforce)
	                                {
	                                    mHandler.post(new Runnable()
	                                    {
	                                        public void run()
	                                        {
	                                            Intent intent = new Intent();
	                                            intent.setClass(MainTabActivity.this, AppUpdateActivity.class);
	                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                                        	startActivity(intent);
	                                        }
	                                    });
	                                }
	                                else
	                                {
	                                    mHandler.post(new Runnable()
	                                    {
	                                        public void run()
	                                        {
	                                            Toast.makeText(MainTabActivity.this, R.string.app_has_update, Toast.LENGTH_LONG).show();
	                                        }
	                                    });
	                                }
	                            }
	                        }
	                    }
	                }.start();		                
	                break;
            }
        }
    };
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before the content view is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		
		ActivityManager.get().addActivity(this);
		
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
		
		mForumButton = (LinearLayout)findViewById(R.id.tab_forum);
		mForumButton.setOnClickListener(this);
		mDeviceButton = (RelativeLayout)findViewById(R.id.tab_device);
		mDeviceButton.setOnClickListener(this);
		mUserButton = (LinearLayout)findViewById(R.id.tab_user);
		mUserButton.setOnClickListener(this);

		boolean buser = false;
		Intent intent = getIntent();
		if(intent != null)
		{
			// A guest launch skips the login check and the background requests, and always starts
			// on the device tab.
			buser = intent.getBooleanExtra("guestuser", false);
		}
		
		if(!buser)
		{
			if(TextUtils.isEmpty(AppPreference.get().getUserToken()) || TextUtils.isEmpty(AppPreference.get().getUserId()))
			{
				Intent intenta = new Intent();
				intenta.setClass(this, LoginActivity.class);
				intenta.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intenta);
				// Returns before the fragments and update check are set up, since this activity is
				// closing.
				finish();
				return;
			}
			else
			{
				// Tells listeners for this action that login has finished.
				sendBroadcast(new Intent("com.britelix.carcamera.LOGIN_ACTION_FINISH"));
				
				HttpUtils.sThreadPool.execute(new Runnable()
	    		{
	    			@Override
	    			public void run() 
	    			{
	    				String data = AppPreference.get().getUserImg();
	    				// Expects markup containing src="..."; the URL is the text between that
	    				// opening quote and the next quote. Example: <img src="u.jpg"> gives
	    				// u.jpg.
	    				if(!TextUtils.isEmpty(data) && data.length() > 10)
	    				{
	    					int pos = data.indexOf("src=\"");
	    					if(pos >= 0)
	    					{
	    						String imgurl = data.substring(pos+5, data.indexOf("\"", pos+5));		
	    						Bitmap bitmap = HttpUtils.getBitmap(imgurl);
	    						
	    						// Saves the downloaded image into the update folder as
	    						// user_img.jpg.
	    						BitmapUtils.saveBitmap(MainUtils.getUpdatePath(MainTabActivity.this) + File.separator + "user_img.jpg", bitmap, 50, 50, 40); 
	    					}
	    				}
	    			}
	    		});
				
		    	HttpUtils.sThreadPool.execute(new Runnable()
		    	{
		    		public void run()
		    		{
		    			Map<String, String> params = new HashMap<String, String>();
		    			params.put("user_id", AppPreference.get().getUserId());
		    			params.put("product_id", "100001");
		    			
		    			String data = HttpUtils.submitText("https://api.vendor.example/?s=Ucam.login.userrights", params);
		    			
		    			if(!TextUtils.isEmpty(data) && data.length() > 4)
		    			{
		    			    try 
		    			    {
								JSONObject json = new JSONObject(data);
							    int code = json.optInt("code");
							    // Only a reply with code 1 updates the rights; each flag is true
							    // only when its field equals 1, so a missing field turns it off.
							    if(code == 1)
							    {
							    	AppPreference.get().setCommendpost(json.optInt("commend_post")==1);
							    	AppPreference.get().setDeletepost(json.optInt("del_post")==1);
							    	AppPreference.get().setShowCommendExtendBar(json.optInt("show_recommend_extendbar")==1);
							    }
							} 
		    			    catch (JSONException e)
							{
								e.printStackTrace();
							}
		    			}
		    		}
		    	});
			}
		}
	
		updateOrientation();
		
		initFragment();
		
		// The forum tab is shown only with a network and a logged-in user; otherwise the device
		// tab.
		if(WiFiManager.isNetworkAvailable(this) && !buser)
		{
			setSelectTab(TAB_FORUM);
		}
		else
		{
			setSelectTab(TAB_DEVICE);
		}
		
        // 延迟 1 秒检查更新
		mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_APP, 1000);
	}

	/**
	 * On API 25 and below, any font scale above 1 is pushed back to 1 in the shared configuration,
	 * so larger system fonts do not enlarge the layout; smaller scales are left as set.
	 */
	@Override
	public Resources getResources() 
	{
		Resources res = super.getResources();
		Configuration config=res.getConfiguration();
		if(Build.VERSION.SDK_INT<=25)
		{
			if(config.fontScale>1)
			{
				config.fontScale=1;
				res.updateConfiguration(config,res.getDisplayMetrics());
			}
		}
		
		return res;
	}

	@Override
	@SuppressLint("NewApi")
    protected void attachBaseContext(Context newBase)
    { 
        // On newer APIs the base context is rebuilt with a font scale of exactly 1, replacing the
        // clamp done in getResources.
        if (Build.VERSION.SDK_INT>25)
        {
            Configuration config =newBase.getResources().getConfiguration();
            config.fontScale = 1f; 
            newBase=newBase.createConfigurationContext(config);
        }
        
        super.attachBaseContext(newBase);
    }
	
	@Override
	public void onBackPressed() 
	{
		// The current fragment sees the press first; a false return from it ends handling here.
		Fragment fragment = getFragment(mCurTab);
		if ((fragment instanceof TabForumFragment) && !mForumFragment.onBackPressed()) 
		{
			return;
		}
		else if (fragment instanceof TabDeviceFragment && !mDeviceFragment.onBackPressed()) 
		{
			return;
		}
		else if (fragment instanceof TabUserFragment && !mUserFragment.onBackPressed()) 
		{
			return;
		}
		
		long currentTimestamp = System.currentTimeMillis();
		// A logged-in user must press back twice within 2000 ms to leave; without a token or id
		// the activity finishes on the first press.
		if (currentTimestamp - mExitFirstTime > 2000 && !TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())) 
		{
			Toast.makeText(this, R.string.prompt_exit_twotimes, Toast.LENGTH_SHORT).show();
			mExitFirstTime = currentTimestamp;
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		ActivityManager.get().finishActivity(this);
		
		// Releases the location client if the city was not found before the activity ended.
		stopLocation();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	
		// Nothing here runs until the user agreement is accepted.
		if(AppPreference.get().getUserAgreement())
		{
			if (mbFirst) 
			{
				mbFirst = false;
				if (Build.VERSION.SDK_INT >= 23)
				{
					requestPermission();
				}
			}
			
			// Safe to repeat on each resume: startLocation does nothing while a client exists, and
			// restarts only after a city was stored.
			startLocation();
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.tab_forum:
			{
				// The forum tab cannot be opened without a token and user id.
				if(TextUtils.isEmpty(AppPreference.get().getUserToken()) || TextUtils.isEmpty(AppPreference.get().getUserId()))
				{
					Toast.makeText(this, R.string.forum_please_login, Toast.LENGTH_SHORT).show();
				}
				else
				{
					setSelectTab(TAB_FORUM);
				}
				break;
			}
			case R.id.tab_device:
				setSelectTab(TAB_DEVICE);
				break;
			case R.id.tab_user:
				setSelectTab(TAB_USER);
				break;
		}
	}
	
	/**
	 * Looks up the three fragments declared in the layout and hides every visible one, leaving no
	 * tab shown until setSelectTab picks one.
	 */
	private void initFragment() 
	{
		FragmentManager fm = getSupportFragmentManager();
		mForumFragment = (TabForumFragment)fm.findFragmentById(R.id.fragement_forum);
		mDeviceFragment = (TabDeviceFragment)fm.findFragmentById(R.id.fragement_device);
		mUserFragment = (TabUserFragment)fm.findFragmentById(R.id.fragement_user);
		
		FragmentTransaction transaction = fm.beginTransaction();
		if (null != mForumFragment && !mForumFragment.isHidden()) 
		{
			transaction.hide(mForumFragment);
		}
		if (null != mDeviceFragment && !mDeviceFragment.isHidden()) 
		{
			transaction.hide(mDeviceFragment);
		}
		if (null != mUserFragment && !mUserFragment.isHidden()) 
		{
			transaction.hide(mUserFragment);
		}
		
		transaction.commit();
	}

	/**
	 * Lets the current fragment veto a tab change; with no current tab the change is always
	 * allowed.
	 */
	private boolean isReadyForChange()
	{
		Fragment fragment = getFragment(mCurTab);
		if (fragment instanceof TabForumFragment) 
		{
			return mForumFragment.isReadyForChange();
		}
		else if (fragment instanceof TabDeviceFragment) 
		{
			return mDeviceFragment.isReadyForChange();
		} 
		else if (fragment instanceof TabUserFragment) 
		{
			return mUserFragment.isReadyForChange();
		} 
		
		return true;
	}
	
	/**
	 * Ignores a repeat of the current tab or a vetoed change. Otherwise hides all visible
	 * fragments and shows the target, marking only its button selected. mCurTab changes only when
	 * the target fragment exists, though the hide transaction is committed either way.
	 */
	private void setSelectTab(int tab)
	{
		if (mCurTab == tab)
		{
			return;
		}
		
		if (!isReadyForChange()) 
		{
			return;
		}
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (null != mForumFragment && !mForumFragment.isHidden()) 
		{
			transaction.hide(mForumFragment);
		}
		if (null != mDeviceFragment && !mDeviceFragment.isHidden()) 
		{
			transaction.hide(mDeviceFragment);
		}
		if (null != mUserFragment && !mUserFragment.isHidden()) 
		{
			transaction.hide(mUserFragment);
		}
		
		Fragment fragment = getFragment(tab);
		if (null != fragment)
		{
			transaction.show(fragment);
			mForumButton.setSelected(false);
			mDeviceButton.setSelected(false);
			mUserButton.setSelected(false);
			
			switch(tab) 
			{
			case TAB_FORUM:
				mForumButton.setSelected(true);
				break;
			case TAB_DEVICE:
				mDeviceButton.setSelected(true);
				break;
			case TAB_USER:
				mUserButton.setSelected(true);
				break;
			default:
				break;
			}
			
			// set current tab index
			mCurTab = tab;
		}
		
		transaction.commit();
	}
	
	private Fragment getFragment(int tab) 
	{
		Fragment fragment = null;
		switch (tab) 
		{	
		case TAB_FORUM:
			fragment = mForumFragment;
			break;
		case TAB_DEVICE:
			fragment = mDeviceFragment;
			break;
		case TAB_USER:
			fragment = mUserFragment;
			break;
		default:
			break;
		}
		
		return fragment;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		updateOrientation();
	}
	
	/**
	 * Hides the bottom tab bar in landscape and shows it in portrait; any other orientation value
	 * leaves it as it is.
	 */
	private void updateOrientation() 
	{
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			findViewById(R.id.tab_bottom_bar).setVisibility(View.GONE);
		}
		else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			findViewById(R.id.tab_bottom_bar).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Asks only for the storage permissions not yet granted; if all are granted, no dialog is
	 * shown.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermission() 
	{
	    // 缺少的权限
	    List<String> permissionsList = new ArrayList<String>();
	    for (String permission : PERMISSIONS)
	    {
	        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
	        {
	            permissionsList.add(permission);
	        }
	    }
	    
	    if (permissionsList.size() > 0)
	    {
	        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), PERMISSION_CODES);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) 
	{
		if (requestCode == PERMISSION_CODES && grantResults.length > 0)
		{
		    boolean bFlag = true;
	        // 系统默认返回授权结果为 -1， 表示 失败， 0 表示成功
	        for (int i = 0; i < grantResults.length; i++)
	        {
	            // -1 equals PackageManager.PERMISSION_DENIED; any single denial triggers the
	            // warning toast.
	            if (grantResults[i] == -1) 
	            {
	            	bFlag = false;
	            }
	        }
	        
	        if(!bFlag)
	        {
	        	Toast.makeText(this, "您取消了部分权限， 部分功能将无法正常使用， 影响app的体验！", Toast.LENGTH_LONG).show();
	        }
		}
	}

	/**
	 * Creates the client only when none exists, in battery-saving mode with a 2000 ms interval,
	 * addresses on and caching off.
	 */
	public void startLocation()
	{
		if(mLocationClient == null)
		{
			mLocationClient = new AMapLocationClient(this);
			AMapLocationClientOption option = new AMapLocationClientOption();
			option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
			
			option.setInterval(2000);
			option.setNeedAddress(true);

			// 关闭缓存机制
			option.setLocationCacheEnable(false);
			
			mLocationClient.setLocationOption(option);
			
			mLocationClient.setLocationListener(new AMapLocationListener()
			{
				@Override
				public void onLocationChanged(AMapLocation location) 
				{
					// Keeps polling until a location carries a non-empty city, stores it, then
					// destroys the client.
					String city = location.getCity();
					if(!TextUtils.isEmpty(city))
					{
						AppPreference.get().setUserCity(city);
						stopLocation();
					}
				}
			});
			
			mLocationClient.startLocation();
		}
	}
	
	/**
	 * Destroys the client and clears the field so a later startLocation can create a new one.
	 */
	public void stopLocation()
	{
		if(mLocationClient != null)
		{
			mLocationClient.onDestroy();
			mLocationClient = null;
		}
	}
}
