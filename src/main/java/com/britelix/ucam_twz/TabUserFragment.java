/*
 * Builds the user tab: a header with the signed-in user's name, avatar, VIP mark and counters, and
 * below it a list of menu rows that this fragment inflates and adds itself. Being signed in means
 * both the stored token and the stored user id are non-empty. That test decides which rows exist
 * and whether each header tap opens a screen or shows a "please log in" toast. The user's profile
 * and a shop list are fetched on HttpUtils.sThreadPool; each reply is cached to a JSON file, and
 * the cache is read back when the request fails. Results reach the views through mHandler posts. A
 * scanned QR code comes back through onActivityResult and is checked in analysisQrCode.
 */
package com.britelix.ucam_twz;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.britelix.ucam_twz.device.gpcam.GPCamPreference;
import com.britelix.ucam_twz.forum.CloudSpaceActivity;
import com.britelix.ucam_twz.forum.ForumUserInfo;
import com.britelix.ucam_twz.forum.ForumUserInfoActivity;
import com.britelix.ucam_twz.forum.ForumUsersActivity;
import com.britelix.ucam_twz.forum.ForumWorksActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.view.RoundImageView;

import tortenia.com.GPCamLib.CamWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabUserFragment extends Fragment implements OnClickListener {
	/**
	 * Set at the start of onCreateView and used by both addDefaultItem overloads, so rows can only
	 * be added once the view has been created.
	 */
	private LayoutInflater mInflater;
	/**
	 * Holds the menu rows. Each row added by the resource-id overload of addDefaultItem is tagged
	 * with its title id, and setItemInfo finds rows by that tag.
	 */
	private LinearLayout msvLinearLayout;
	
	private RoundImageView mIconView;
	private TextView mNameView;
	private ImageView mVipView;
	
	private TextView mPostNumView;
	private TextView mFollowerNumView;
	private TextView mFollowingNumView;
	private TextView mLikeNumView;
	private TextView mCloudNumView;
	/**
	 * Null until getUser has parsed a fresh reply or the cached one. It is assigned on a pool
	 * thread and read by the click handlers and the posted UI runnable, which return or show "no
	 * data" while it is null.
	 */
	private ForumUserInfo mUserInfo;
	
	/**
	 * The logout confirmation dialog. It is kept so that a second tap, or onPause, can dismiss the
	 * one already showing.
	 */
	private AlertDialog mPopDialog = null;
	
	/**
	 * Only post() is used. A Handler built with no Looper binds to the creating thread's Looper,
	 * so posted runnables run on that thread, where the views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Stop getUser and getShop from starting a second request while one is running. They are set
	 * and cleared inside the pool task itself.
	 */
	private boolean mbGetUserInfo = false;
	private boolean mbGetShopInfo = false;
	
	/**
	 * Always true; the fragment holds no state that could block the change.
	 */
	public boolean isReadyForChange(){
		return true;
	}
	
	public boolean onBackPressed(){
		return true;
	}
    	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	// Must be assigned before the first addDefaultItem call below, which inflates rows with
    	// it.
    	mInflater = LayoutInflater.from(getActivity());
    	View view = inflater.inflate(R.layout.user, container,false);

		view.findViewById(R.id.user_icon).setOnClickListener(this);
		view.findViewById(R.id.user_name).setOnClickListener(this);
		
		view.findViewById(R.id.user_postnum_ll).setOnClickListener(this);
		view.findViewById(R.id.user_followernum_ll).setOnClickListener(this);
		view.findViewById(R.id.user_followingnum_ll).setOnClickListener(this);
		view.findViewById(R.id.user_likenum_ll).setOnClickListener(this);
		view.findViewById(R.id.user_clound_ll).setOnClickListener(this);
		view.findViewById(R.id.qrcode_search).setOnClickListener(this);

		msvLinearLayout = (LinearLayout)view.findViewById(R.id.user_sv_ll);
		
		mIconView = (RoundImageView)view.findViewById(R.id.user_icon);
		mNameView = (TextView)view.findViewById(R.id.user_name);
		mVipView = (ImageView)view.findViewById(R.id.user_viplogo);
		
		mPostNumView = (TextView)view.findViewById(R.id.user_postnum);
		mFollowerNumView = (TextView)view.findViewById(R.id.user_followernum);
		mFollowingNumView = (TextView)view.findViewById(R.id.user_followingnum);
		mLikeNumView = (TextView)view.findViewById(R.id.user_likenum);
		mCloudNumView = (TextView)view.findViewById(R.id.user_cloundnum);
    	
		if(TextUtils.isEmpty(AppPreference.get().getUserToken()) || TextUtils.isEmpty(AppPreference.get().getUserId())){
			// addDefaultItem inserts at index 0, so rows appear in reverse order of adding. The
			// login or logout row, added first, ends at the bottom, and the photo-album row, added
			// last, ends at the top.
			this.addDefaultItem(R.drawable.ic_me_login,
					R.string.user_denglu, "",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
							startActivity(intent);
						}
			});
		}else{
			this.addDefaultItem(R.drawable.ic_me_exit,
	    			R.string.user_exitdenglu, "",
	    			new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Drops any dialog still showing, so a repeated tap never stacks two
							// dialogs.
							if(mPopDialog != null && mPopDialog.isShowing()){
								mPopDialog.dismiss();
								mPopDialog = null;
							}
							final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.message_dialog, null);
							TextView title = (TextView) dialogView.findViewById(R.id.dialog_title);
							TextView msg = (TextView) dialogView.findViewById(R.id.dialog_msg);
							TextView bt1 = (TextView) dialogView.findViewById(R.id.dialog_bt1);
							TextView bt2 = (TextView) dialogView.findViewById(R.id.dialog_bt2);
							bt1.setText(R.string.prompt_cancel);
							bt2.setText(R.string.prompt_ok);
							title.setText(R.string.prompt_exit);
							msg.setVisibility(View.GONE);
							
							bt1.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mPopDialog.dismiss();
								}
							});
						
							bt2.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ExitApp();
								}
							});
							
							// The window exists only after show(), so the custom content view and
							// the window size are applied after it.
							mPopDialog = new AlertDialog.Builder(getActivity()).create();
							mPopDialog.show();
							mPopDialog.setContentView(dialogView);
							
							final WindowManager.LayoutParams LayoutParams = mPopDialog.getWindow().getAttributes();
							// Dialog width is seven eighths of the screen width; for example, 7 *
							// 1080 / 8 = 945 pixels on a 1080-pixel-wide display.
							LayoutParams.width = 7*getResources().getDisplayMetrics().widthPixels/8;
							LayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
							mPopDialog.getWindow().setAttributes(LayoutParams);
						}
					});
		}
		// 应用说明
		this.addDefaultItem(R.drawable.ic_me_about, R.string.app_about, "", new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AppActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
			}
		});

		// 教程与帮助
		this.addDefaultItem(R.drawable.ic_me_help, R.string.forum_user_jszc, "", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network the help page is not opened, and a toast is shown instead.
				if(!WiFiManager.isNetworkAvailable(getActivity()))
				{
					Toast.makeText(getActivity(), R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), AppWebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				intent.putExtra("viewtype", 2);
				startActivity(intent);
			}
		});
		
		// The message row exists only when signed in. Its badge count is filled in later by
		// getUser through setItemInfo, keyed on R.string.forum_user_xxtx.
		if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())){//登录后显示
			this.addDefaultItem(R.drawable.ic_me_message, R.string.forum_user_xxtx, "",
					new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Tapping before the profile has loaded does nothing, because the next
							// screen needs mUserInfo and its id.
							if(mUserInfo == null)
								return;
							
							if(!WiFiManager.isNetworkAvailable(getActivity()))
							{
								Toast.makeText(getActivity(), R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
								return;
							}
							
							Intent intent = new Intent();
							intent.setClass(getActivity(), ForumUsersActivity.class);
							intent.putExtra("user", mUserInfo);
							intent.putExtra("user_id", mUserInfo.mUserID);
							intent.putExtra("type", 2);
							intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
							startActivity(intent);
						}
			});
		}
		// 图册
		this.addDefaultItem(R.drawable.ic_me_locphoto, R.string.main_tab_photo, "", new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), TabPhotoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
			}
		});
		// Only a signed-in user triggers the shop and profile requests. A guest just gets the
		// guest label and empty counters.
		if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())){
			getShop();
			getUser();
		}else{
			mNameView.setText(R.string.forum_user_guest);
		}
		return view;
	}
	
	/**
	 * Signs the user out. It deletes the video thumbnail folder, the photo thumbnail folder and
	 * the whole cache directory (which also holds userinfo.json and shop.json). It then clears the
	 * stored id, token and avatar and two post flags, opens the login screen, and ends the
	 * process.
	 */
	public void ExitApp(){
		File fileCache = new File(MainUtils.getCacheVideoPath(getActivity()) + File.separator + "Thumbnail");
		MainUtils.deleteFile(fileCache);
	

		File filePhoto = new File(MainUtils.getDataPath(getActivity()) + File.separator + "PhotoThumbnail");
		MainUtils.deleteFile(filePhoto);
		
		File fileCache2 = new File(MainUtils.getCachePath(getActivity()));
		MainUtils.deleteFile(fileCache2);
		
		// Clearing these before the process ends means every later sign-in check in this fragment
		// sees a guest.
		AppPreference.get().setUserId(null);
		AppPreference.get().setUserToken(null);
		AppPreference.get().setUserImg(null);
		
		AppPreference.get().setDeletepost(false);
		AppPreference.get().setCommendpost(false);
		// Closes the activity stack through ActivityManager, with AppActivity passed as the
		// argument.
		ActivityManager.get().finishOthersActivity(AppActivity.class);
		
		Intent intent = new Intent();
		intent.setClass(getActivity(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The login activity is started before the process is killed; killProcess does not return,
		// so nothing after it runs.
		startActivity(intent);
		
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode,resultCode,data);
    	// 2002 is the request code passed when the scanner is started from the qrcode_search
    	// click. A missing intent or an empty "text" extra is ignored.
    	if(requestCode == 2002) {
    		if(data != null)
    		{
    			String value = data.getStringExtra("text");
    			if(!TextUtils.isEmpty(value))
    			{
    				analysisQrCode(value);
    			}
    		}
    	}
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }

    @Override
    public void onPause() {
    	super.onPause();
		// Dismisses the logout dialog so it does not stay attached to a paused fragment. Clearing
		// the field lets the next tap build a fresh one.
		if(mPopDialog != null && mPopDialog.isShowing()){
			mPopDialog.dismiss();
			mPopDialog = null;
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		// Refreshes the profile counters each time the fragment resumes while signed in. A refresh
		// already in flight makes this call a no-op.
		if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())){
			getUser();
		}    	
    }

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.qrcode_search:
			// Scanning is offered only to a signed-in user, because analysisQrCode sends the
			// stored user name and token.
			if(TextUtils.isEmpty(AppPreference.get().getUserToken()) || TextUtils.isEmpty(AppPreference.get().getUserId()))
			{
				Toast.makeText(getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent();
				intent.setClass(getContext(), CaptureActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				// Starting through the host activity with this fragment and code 2002 routes the
				// scanner's result back to this fragment's onActivityResult.
				this.getActivity().startActivityFromFragment(this, intent,2002);
			}
			break;
		case R.id.user_icon:
        case R.id.user_name:
        	if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())){
        		if(mUserInfo == null)
        			Toast.makeText(getActivity(), R.string.forum_nodata, Toast.LENGTH_SHORT).show();
        		else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), ForumUserInfoActivity.class);
					intent.putExtra("user", mUserInfo);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
        		}
        	}else{
        		Toast.makeText(getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
        	}
			break;
        case R.id.user_postnum_ll:
        	if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())){
        		if(!WiFiManager.isNetworkAvailable(getActivity()))
        		{
        			Toast.makeText(getActivity(), R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
        		// Each counter row opens its list only when the count is at least 1. Zero, or a
        		// profile not yet loaded, shows "no data" instead. The type extra (0 or 1) tells
        		// the shared activity which list to show.
        		if(mUserInfo == null || mUserInfo.mWorksNum < 1)
        			Toast.makeText(getActivity(), R.string.forum_nodata, Toast.LENGTH_SHORT).show();
        		else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), ForumWorksActivity.class);
					intent.putExtra("user", mUserInfo);
					intent.putExtra("user_id", mUserInfo.mUserID);
					intent.putExtra("type", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
        		}
        	}else{
        		Toast.makeText(getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
        	}
			break;
        case R.id.user_followernum_ll:
        	if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())){
        		if(!WiFiManager.isNetworkAvailable(getActivity()))
        		{
        			Toast.makeText(getActivity(), R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
        		if(mUserInfo == null || mUserInfo.mFollowerNum < 1)
        			Toast.makeText(getActivity(), R.string.forum_nodata, Toast.LENGTH_SHORT).show();
        		else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), ForumUsersActivity.class);
					intent.putExtra("user", mUserInfo);
					intent.putExtra("user_id", mUserInfo.mUserID);
					intent.putExtra("type", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
        		}
        	}else{
        		Toast.makeText(getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
        	}
			break;
        case R.id.user_followingnum_ll:
        	if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())){
        		if(!WiFiManager.isNetworkAvailable(getActivity()))
        		{
        			Toast.makeText(getActivity(), R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
        		if(mUserInfo == null || mUserInfo.mFollowingNum < 1)
        			Toast.makeText(getActivity(), R.string.forum_nodata, Toast.LENGTH_SHORT).show();
        		else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), ForumUsersActivity.class);
					intent.putExtra("user", mUserInfo);
					intent.putExtra("user_id", mUserInfo.mUserID);
					intent.putExtra("type", 1);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
        		}
        	}else{
        		Toast.makeText(getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
        	}
			break;
        case R.id.user_likenum_ll:
        	if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())){
        		if(!WiFiManager.isNetworkAvailable(getActivity()))
        		{
        			Toast.makeText(getActivity(), R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		if(TextUtils.isEmpty(AppPreference.get().getUserToken()) || TextUtils.isEmpty(AppPreference.get().getUserId()))
        			Toast.makeText(getActivity(), R.string.forum_nodata, Toast.LENGTH_SHORT).show();
        		else{
        			if(mUserInfo == null || mUserInfo.mLikeNum < 1)
        				Toast.makeText(getActivity(), R.string.forum_nodata, Toast.LENGTH_SHORT).show();
        			else
        			{
						Intent intent = new Intent();
						intent.setClass(getActivity(), ForumWorksActivity.class);
						intent.putExtra("user", mUserInfo);
						intent.putExtra("user_id", mUserInfo.mUserID);
						intent.putExtra("type", 1);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivity(intent);	        				
        			}
        		}
        	}else{
        		Toast.makeText(getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
        	}
			break;
        case R.id.user_clound_ll:
        	if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())){
        		if(!WiFiManager.isNetworkAvailable(getActivity()))
        		{
        			Toast.makeText(getActivity(), R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
        		if(mUserInfo == null || mUserInfo.mCloudNum < 0)
        			Toast.makeText(getActivity(), R.string.forum_nodata, Toast.LENGTH_SHORT).show();
        		else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), CloudSpaceActivity.class);
					intent.putExtra("userinfo", mUserInfo);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
        		}
        	}else{
        		Toast.makeText(getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
        	}
			break;
		default:
			break;
		}
	}

    /**
     * Inflates one user_item row with a resource icon and a resource title and inserts it at the
     * top of msvLinearLayout. Rows built this way are tagged with the title id so setItemInfo can
     * update their info text later.
     */
    public void addDefaultItem(int icon, int title, String info, OnClickListener l) {
		View item = mInflater.inflate(R.layout.user_item, null);

		ImageView iconView = (ImageView) item.findViewById(R.id.icon);
		iconView.setImageResource(icon);

		TextView titleView = (TextView) item.findViewById(R.id.title);
		// A title id of 0 or below leaves the title blank instead of looking up a resource.
		if (title > 0)
			titleView.setText(title);
		else
			titleView.setText("");

		TextView infoView = (TextView) item.findViewById(R.id.info);
		infoView.setText(info);
		item.setOnClickListener(l);
		// A row with no listener hides its "next" arrow, because it leads nowhere.
		if(l == null)
		{
			View viewNext = (View)item.findViewById(R.id.next);
			viewNext.setVisibility(View.GONE);
		}
		
		// The tag is the boxed title id; setItemInfo casts it back to Integer for comparison.
		item.setTag(title);
		msvLinearLayout.addView(item,0);
	}
    
    /**
     * Finds the first row whose tag equals the title id and replaces its info text. A positive
     * imgId shows the text in white on that drawable, used as a badge. Otherwise the normal text
     * colour is restored and the background removed. Rows with no tag are skipped, and an unknown
     * title changes nothing.
     */
    public void setItemInfo(int title, String info, int imgId) {
    	for(int index = 0; index < msvLinearLayout.getChildCount(); index++)
    	{
    		View item = (View)msvLinearLayout.getChildAt(index);
    		if(item != null && item.getTag() != null)
    		{
    			int titleId = (Integer) item.getTag();
    			if(title == titleId)
    			{
    				TextView infoView = (TextView) item.findViewById(R.id.info);
    				infoView.setText(info);
    				if(imgId > 0)
    				{
    					infoView.setTextColor(Color.WHITE);
    					infoView.setBackgroundResource(imgId);
    				}else{
    					infoView.setTextColor(infoView.getResources().getColor(R.color.text_normal2));
    					infoView.setBackground(null);
    				}
    				break;
    			}
    		}
    	}
	}

    /**
     * Same as the resource version, but it takes a ready bitmap and a plain string title, and sets
     * no tag, so setItemInfo never matches these rows. showShop uses it for shop entries.
     */
    public void addDefaultItem(Bitmap icon, String title, String info, OnClickListener l) {
		View item = mInflater.inflate(R.layout.user_item, null);

		ImageView iconView = (ImageView) item.findViewById(R.id.icon);
		iconView.setImageBitmap(icon);

		TextView titleView = (TextView) item.findViewById(R.id.title);
		titleView.setText(title);

		TextView infoView = (TextView) item.findViewById(R.id.info);
		infoView.setText(info);
		
		item.setOnClickListener(l);
		if(l == null)
		{
			View viewNext = (View)item.findViewById(R.id.next);
			viewNext.setVisibility(View.GONE);
		}
		
		msvLinearLayout.addView(item,0);
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	if(!hidden)
    	{
    		// Disconnects and clears the camera wrapper only when its status code is 2 and the
    		// static AP-mode flag is off.
    		if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2 && !CamWrapper.m_bApMode) 
    		{
    			CamWrapper.getComWrapperInstance().GPCamDisconnect();
    			CamWrapper.getComWrapperInstance().clearStatus();
    		}

			MainApplication app = (MainApplication)getActivity().getApplication();
    		// While the device's own hotspot is off, only a current SSID with the "DVR_" prefix is
    		// acted on. While the hotspot is on, the application's network is removed instead.
    		if(!WiFiManager.isWiFiApEnabled(getContext()))
			{
				String ssid = WiFiManager.getSSID(getContext());
		    	if(!TextUtils.isEmpty(ssid) && ssid.startsWith("DVR_"))
		    	{
		    		// From API level 21 the application's SetNetWork(true) is used; older versions
		    		// close the Wi-Fi connection matching the prefix instead.
		    		if(Build.VERSION.SDK_INT >= 21)
		    			app.SetNetWork(true);
		    		else
		    		{
		    			WiFiManager.CloseWiFiFromSSID(getContext(),"DVR_");
		    		}
		    	}
			}else{
				app.RemoveNetWork();
			}
    		// Called even when signed out, unlike onCreateView and onResume.
    		getUser();
    	}
    }
    
    /**
     * Fetches the profile for the stored user id on the pool thread. It picks either the fresh
     * reply or the cached userinfo.json, parses it into mUserInfo, then posts one UI update that
     * fills the header, the message badge, the cloud-space row, the VIP mark and the avatar.
     */
    public void getUser(){
    	if(mbGetUserInfo)
    		return;
    	
    	HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetUserInfo = true;
				int code = 0;
				Map<String,String> params = new HashMap<String,String>();
				params.put("author_id", AppPreference.get().getUserId());//用户ID
				String text = HttpUtils.submitText("https://api.vendor.example/?s=Ucam.user.info", params);
				// Replies of four characters or fewer are not parsed, and code stays 0, which
				// sends control to the cache branch.
				if(!TextUtils.isEmpty(text) && text.length() > 4){
		 			JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(text);
						code = jsonObject.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				String filename = MainUtils.getCachePath(getActivity())+"/userinfo.json";
				// Only a reply with code 1 overwrites the cache. Any other outcome, including a
				// network error, parses the last cached reply, so the header can show stale data
				// offline.
				if(code == 1){//从网上下载到了更新信息,缓存该信息,在解析
					MainUtils.saveJsonText(filename,text);
					mUserInfo = ForumUserInfo.getDataInfoFormJson(getActivity(), text, AppPreference.get().getUserId());
				}else{//网络获取信息失败,调取缓存信息
					String filetext = MainUtils.getJsonText(filename);
					mUserInfo = ForumUserInfo.getDataInfoFormJson(getActivity(), filetext, AppPreference.get().getUserId());
				}
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						
						// Both the fresh and the cached parse can yield null (for example with no
						// cache yet); the views are then left unchanged.
						if(mUserInfo == null)
							return;

						AppPreference.get().setUserNickName(mUserInfo.mUserName);
						mNameView.setText(mUserInfo.mUserName);
			        	
						mPostNumView.setText(mUserInfo.mWorksNum+"");
						mFollowerNumView.setText(mUserInfo.mFollowerNum+"");
						mFollowingNumView.setText(mUserInfo.mFollowingNum+"");
						mLikeNumView.setText(mUserInfo.mLikeNum+"");
						mCloudNumView.setText(" ("+ mUserInfo.mCloudNum +") ");
						
						// A positive unread count shows it on the message row with the badge
						// background; zero clears both the text and the badge.
						if(mUserInfo.mTipNum > 0)
							setItemInfo(R.string.forum_user_xxtx, mUserInfo.mTipNum+"", R.drawable.badge_bg);
						else
							setItemInfo(R.string.forum_user_xxtx, "", 0);
						
						double dUsed = 0;
						double dTotal = 0;
						// The used size arrives as a string. Null, empty or the literal "null"
						// leaves it at 0.
						if(mUserInfo.mUsedSize != null && !mUserInfo.mUsedSize.isEmpty() && !"null".equals(mUserInfo.mUsedSize))
						{
							dUsed = Double.valueOf(mUserInfo.mUsedSize);
							if(dUsed<20)//控制在 20 M 以内 的，我认为是单位以 M 为单位
							{
								// For example, "5" becomes 5 * 1024 * 1024 = 5242880 bytes, which
								// formatDataSize prints as "5.0M". Values of 20 or more are taken
								// as bytes already.
								dUsed = dUsed*1024*1024;
							}
						}
						
						if(mUserInfo.mTotalSize != null && !mUserInfo.mTotalSize.isEmpty())
						{
							dTotal = Double.valueOf(mUserInfo.mTotalSize);
						}
						
						// getResources throws when the fragment is no longer attached, so the
						// cloud-space row is updated only while it is added.
						if(TabUserFragment.this.isAdded()){
							setItemInfo(R.string.forum_user_cloudspace, getResources().getString(R.string.forum_used_cloudspace)+":"+formatDataSize(dUsed), 0);
						}
						
						if(mUserInfo.mVIPLevel == 1)
							mVipView.setVisibility(View.VISIBLE);
						else
							mVipView.setVisibility(View.GONE);
						
						
						// With no avatar file on disk, it is downloaded on a separate thread,
						// saved to the user's image path, and set on mIconView through another
						// post. Otherwise the saved file is decoded to a 128 by 128 thumbnail on
						// the UI thread.
						if(!mUserInfo.isExistUserImage())
						{
							Thread threadHead = new Thread()
							{
								@Override
								public void run() {
									final Bitmap bmpIcon = HttpUtils.getBitmap(mUserInfo.getUserImageUrl());
									if(bmpIcon != null)
									{
										String file = mUserInfo.getUserImageUrl();
										// The format is chosen from the last URL segment: a name
										// containing "PNG" in any case is saved as PNG. For
										// example, ".../head.png" gives "HEAD.PNG", so bPng is
										// true.
										String headName = file.substring(file.lastIndexOf("/")+1).toUpperCase();
										boolean bPng = headName.contains("PNG");
										BitmapUtils.saveBitmap(mUserInfo.getUserImagePath(),bmpIcon,bPng);
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mIconView.setImageBitmap(bmpIcon);
											}
										});
									}
								};
							};
							threadHead.start();
						}else{
							Bitmap bitmap = BitmapUtils.createPictureThumbnail(mUserInfo.getUserImagePath(),128,128);
							if(bitmap != null)
								mIconView.setImageBitmap(bitmap);
						}
					}
				});
				// Cleared as soon as the UI update is posted, before that update runs, so another
				// getUser may start while the header is still being filled.
				mbGetUserInfo = false;
			}
		});
    }
    
    /**
     * Formats a byte count. Below 1 MiB it is printed as a fraction of M, for example 524288
     * becomes "0.5M". Larger values are divided by 1024 while they exceed 1024, and each division
     * moves one unit up.
     */
    public static String formatDataSize(double size) {
		String[] units = new String[] { "B", "K", "M", "G", "T", "PB", "EB","ZB", "YB" };
		double mod = 1024.0;
		double megaByte = 1024.0*1024.0;
		if (size < megaByte)
			return String.format("%.1fM", size/megaByte);
		
	    int i = 0; 
	    // For example, 3221225472 becomes 3145728 (K), then 3072 (M), then 3 (G), giving "3.0G".
	    while (size > mod) { 
	    	size /= mod; 
	        i++; 
	    } 
	    return String.format("%.1f%s", size,units[i]); 
	 }
    
    /**
     * One shop entry parsed from the shop reply. The icon's local cache path is derived from its
     * URL.
     */
    class ShopInfo
    {
    	String title;
    	String url;
    	String iconurl;
    	String iconpath;
    	String description;
    	/**
    	 * An empty URL leaves both iconurl and iconpath null. Otherwise the file name is the URL's
    	 * hashCode under the cache's icon folder, so the same URL always maps to the same file.
    	 */
    	public void setIconUrl(Context context,String url)
    	{
    		if(!TextUtils.isEmpty(url))
    		{
    			this.iconurl = url;
    			this.iconpath = MainUtils.getCachePath(context)
    					+"/icon/"+this.iconurl.hashCode()+".jpgs";
    		}
    	}
    	/**
    	 * False when no icon path was derived or the file has not been downloaded yet.
    	 */
    	public boolean isExistIcon()
    	{
    		if(TextUtils.isEmpty(this.iconpath))
    			return false;
    		
    		return ((new File(this.iconpath)).exists());
    	}
    	public String getIconUrl()
    	{
    		return this.iconurl;
    	}
    	public String getIconPath()
    	{
    		return this.iconpath;
    	}
    }
    
    /**
     * Appends to datas one ShopInfo per object in the array under the key "0". Entries with an
     * empty url or icon_url are skipped. Text shorter than 5 characters, or a null list, adds
     * nothing. A missing key throws JSONException, which is caught and ends parsing, leaving the
     * entries added so far.
     */
    public void getShopFormJson(String text,List<ShopInfo> datas){
 		if(!TextUtils.isEmpty(text) && text.length() >= 5 && datas != null){
		  	try {
		  		JSONObject jsonObject = new JSONObject(text);
		  		JSONArray configs = jsonObject.getJSONArray("0");
		  		if(configs != null){
					for (int i = 0; i < configs.length(); i++) {
						JSONObject data = configs.getJSONObject(i);
						if (data != null) {
							ShopInfo info = new ShopInfo();
							info.title = data.getString("title");
							info.url = data.getString("url");
							if(info.url.isEmpty())
								continue;
							String iconurl = data.getString("icon_url");
							if(iconurl.isEmpty())
								continue;
							if(iconurl.startsWith("https"))
							{
								iconurl = iconurl.replace("https", "http");
							}
							info.setIconUrl(getActivity(), iconurl);
							datas.add(info);
						}
					}
		  		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
 		}
 		return;
  	}
    
    /**
     * Reads the cached shop.json and adds a row for each entry with a url. It runs on the UI
     * thread after getShop, whether or not the request succeeded.
     */
    public void showShop(){
    	String filename = MainUtils.getCachePath(getActivity())+"/shop.json";
     	List<ShopInfo> datas = new ArrayList<ShopInfo>();
     	getShopFormJson(MainUtils.getJsonText(filename),datas);
     	
     	// Walking the list backwards while each row is inserted at index 0 leaves the shop rows in
     	// the reply's order, above the default rows.
     	for(int i = datas.size() - 1; i >= 0; i--) 
     	{
     		final ShopInfo info = datas.get(i);
     		if(info == null || TextUtils.isEmpty(info.url))
     			continue;
 			Bitmap bitmap = null;
 			// An icon not yet downloaded, possibly because the download thread started in getShop
 			// is still running, falls back to the bundled shop drawable.
 			if((new File(info.getIconPath())).exists() == false)
 				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_shop);
 			else
 				bitmap = BitmapFactory.decodeFile(info.getIconPath());
 			if(bitmap != null)
         		addDefaultItem(bitmap, info.title, info.description,new OnClickListener() {
         			@Override
         			public void onClick(View v) {
         				Intent intent = new Intent(Intent.ACTION_VIEW);
         				intent.addCategory(Intent.CATEGORY_DEFAULT);  
         				intent.addCategory(Intent.CATEGORY_BROWSABLE);
         				intent.setDataAndType(Uri.parse("http://"), null);
         				
         				List<ResolveInfo> resolveinfos = getActivity().getPackageManager()
         						.queryIntentActivities(intent, 
         								PackageManager.GET_INTENT_FILTERS);
         				if(resolveinfos.size() > 0)
         				{
         					ResolveInfo resolveInfo = resolveinfos.get(0);
         					ActivityInfo activityInfo = resolveInfo.activityInfo;
         					
         					Uri uri = Uri.parse(info.url);
         					Intent intent2 = new Intent("android.intent.action.VIEW",uri);
         					ComponentName componet = new ComponentName(activityInfo.packageName,activityInfo.name);
         					intent2.setComponent(componet);
         					getActivity().startActivity(intent2);
         				}else{
         					Toast.makeText(getActivity(), "未找到默认浏览器", Toast.LENGTH_SHORT).show();
         				}
         			}
         		});
     	}
     }
    
    /**
	 * 设备交易从服务器获取
	 */
    public void getShop(){
    	// Fetches the shop list for the stored GPCam version id. On success it caches the reply
    	// and downloads missing icons, and in every case except an empty id it then posts
    	// showShop.
    	if(mbGetShopInfo)
    		return;
    	HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetShopInfo = true;
				int code = 0;
				String dvrid = GPCamPreference.get().getGpCamVersion();
				// With no version id, nothing is requested and no shop rows are added.
				if(TextUtils.isEmpty(dvrid))
				{
					mbGetShopInfo = false;
					return;
				}
				Map<String,String> params = new HashMap<String,String>();
				params.put("id", dvrid);
				String text = HttpUtils.submitText("https://api.vendor.example/?s=Ucam.post.shop", params);
				if(!TextUtils.isEmpty(text) && text.length() > 4){
		 			JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(text);
						code = jsonObject.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(code == 1){
					String filename = MainUtils.getCachePath(getActivity())+"/shop.json";
					final List<ShopInfo> datas = new ArrayList<ShopInfo>();
					MainUtils.saveJsonText(filename,text);
					getShopFormJson(text,datas);
					
					// Icons are downloaded one after another on a separate thread, each saved to
					// its hash-based path with the same PNG test as the avatar. This thread is not
					// awaited before showShop is posted.
					Thread threadHead = new Thread()
					{
						@Override
						public void run() {
					    	for(int i = datas.size() - 1; i >= 0; i--) 
					    	{
					    		final ShopInfo info = datas.get(i);
					    		if(info != null && !info.isExistIcon())
					    		{
									Bitmap  bmpIcon = HttpUtils.getBitmap(info.getIconUrl());
									if(bmpIcon != null)
									{
										String file = info.getIconUrl();
										String headName = file.substring(file.lastIndexOf("/")+1).toUpperCase();
										boolean bPng = headName.contains("PNG");
										BitmapUtils.saveBitmap(info.getIconPath(),bmpIcon,bPng);
									}
					    		}
					    	}
						}
					};
					threadHead.start();
				}
				mbGetShopInfo = false;
				// 列表项只能在主线程中添加
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// showShop reads shop.json rather than the parsed list, so after a failed
						// request it shows the previously cached entries.
						showShop();
					}
				});
			}
		});
    
    }
    
	//解析二维码
	public void analysisQrCode(final String info)
	{
		// Only a code for the web login on the app's own host gets the session, and only over https
		final Uri uri = Uri.parse(info);
		// Only the host and the path are compared, so any query string in the scanned text is kept
		// in the request. Anything else shows the QR error toast.
		if("api.vendor.example".equals(uri.getHost()) && "/api/ucam/qr-auth.php".equals(uri.getPath()))
		{
			HttpUtils.sThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					Map<String,String> params = new HashMap<String,String>();
					// The stored user name and token are posted with type 3 to the scanned
					// address.
					params.put("username", AppPreference.get().getUserName());
					params.put("usertoken", AppPreference.get().getUserToken());
					params.put("type", 3+"");
					// The scheme is rewritten to https whatever the code contained.
					String text = HttpUtils.submitText(uri.buildUpon().scheme("https").build().toString(), params);
					// Stays empty when the reply is short or has no "msg", so the toast then shows
					// an empty message.
					String msg = "";
					if(!TextUtils.isEmpty(text) && text.length() > 4){
						try {
							JSONObject jsonObject = new JSONObject(text);
							jsonObject.optInt("code");
							msg = jsonObject.getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					final String fmsg = msg;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), fmsg,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
		else{
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), R.string.client_qrcodeerror,
							Toast.LENGTH_SHORT).show();					
				}
			});
		}
	}
}
