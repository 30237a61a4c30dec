/*
 * Shows a user's cloud-stored posts in a grid (or list) and lets the user page through them, open,
 * download, publish or unpublish, and delete them. onCreate reads the ForumUserInfo extra, shows
 * the used and total quota, and loads page 1. Pull-to-refresh and load-more both go through
 * getData. getData and the other web calls run on HttpUtils.sThreadPool and post their results
 * back through mHandler, so adapter and view changes happen on the UI thread. After a deletion,
 * getUser_2 re-reads the user info so the quota line stays current; m_CurPage, mbGetData and the
 * two dialog fields are shared across these paths.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.TabUserFragment;
import com.britelix.ucam_twz.photo.ImageBrowseActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;
import com.britelix.view.MaterialRefresh.MaterialRefreshListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also serves as the click listener for the title bar, the edit bar and the adapter
 * rows, and as the refresh listener for the MaterialRefreshLayout.
 */
public class CloudSpaceActivity extends Activity implements View.OnClickListener,
		MaterialRefreshListener {
	private MaterialRefreshLayout mMaterialRefreshLayout;
	
	private ListView mListView = null;
	/**
	 * Only one of the list or grid adapters is created, chosen in onCreate; later code tests
	 * mListView for null to pick which adapter to use.
	 */
	private CloudDataListAdapter mForumListAdapter = null;
	
	private GridView mGridView = null;
	private CloudDataGridAdapter mForumGridAdapter = null;
	
	/**
	 * User whose cloud space is shown; it comes from the "userinfo" extra, and getUser_2 replaces
	 * it on the UI thread after a successful lookup.
	 */
	private ForumUserInfo mUserInfo;
	
	/**
	 * 1-based page number sent to the server; onRefresh resets it, onRefreshLoadMore advances it,
	 * and getData steps it back when a page load returns code 0.
	 */
	private int m_CurPage = 1;
	
	/**
	 * Shared by every confirmation and input dialog here; each builder dismisses a showing one
	 * first, so at most one is visible at a time.
	 */
	private AlertDialog mPopDialog = null;
	/**
	 * Loading dialog shared by downloads and batch deletion; it is not cancelable, so
	 * hideProgressDialog must run for it to close.
	 */
	private AlertDialog mProgressDialog;
	
	/**
	 * Item ids for the PopupMenu built in showPopupMenu; onMenuItemClick switches on these values.
	 */
	private static final int MENU_OPEN = 1;
	private static final int MENU_DOWN = 2;
	private static final int MENU_DELETE = 3;
	private static final int MENU_FABU = 4;
	
	/**
	 * Guards getUser_2 against starting a second user-info request while one is in flight.
	 */
	private boolean mbGetUserInfo = false;
	
	/**
	 * Created on the main thread when the activity is built, so it is bound to the UI looper; it
	 * is used only to post and postDelayed runnables, never to send messages.
	 */
	private Handler mHandler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
		 }
	 };
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 // requestWindowFeature must run before setContentView, and setFeatureInt after it, for
		 // the custom title layout to be installed.
		 requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_cloudspace);
		 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		 
		 // Registers this activity with the app's ActivityManager; onDestroy makes the matching
		 // finishActivity call.
		 ActivityManager.get().addActivity(this);
		 MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
		 
		 findViewById(R.id.app_back).setOnClickListener(this);
		 
		 ImageView mIvMenu = (ImageView)findViewById(R.id.app_menu);
		 mIvMenu.setImageResource(R.drawable.ic_photo_edit);
		 mIvMenu.setOnClickListener(this);
		 TextView tvtitle = (TextView)findViewById(R.id.app_title);
		 tvtitle.setText(R.string.forum_user_cloudspace);
			
		 mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.cloud_refresh);
		 mMaterialRefreshLayout.setMaterialRefreshListener(this); 
		 mMaterialRefreshLayout.setIsOverLay(true);
		 
		 // If the layout has no grid, mListView is still null here, so the final branch below
		 // finishes the activity.
		 mGridView = (GridView) findViewById(R.id.cloud_gridview);
		 
		 if (mListView != null) {
			 mForumListAdapter = new CloudDataListAdapter(this);
			 mForumListAdapter.setOnClickListener(this);
			 mListView.setAdapter(mForumListAdapter);
			 mListView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						int first = view.getFirstVisiblePosition();
						int end = view.getLastVisiblePosition();
						long pos = mForumListAdapter.getPlayPosition();
						// stop playback once the playing item has scrolled out of view
						if ((pos < first) || (pos > end)) {
							if (mForumListAdapter.isPlay()) {
								mForumListAdapter.stopPlay();
							}
						}
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		 } else if (mGridView != null) {
			 mForumGridAdapter = new CloudDataGridAdapter(this);
			 mGridView.setAdapter(mForumGridAdapter);
			 
			 mGridView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// getItem can yield null for a position the adapter cannot resolve; the
						// click is then ignored.
						ForumDataInfo info = (ForumDataInfo) mForumGridAdapter.getItem(position);
						if (info == null){
							return;
						}
						
						// In edit mode a tap toggles the item's check mark for batch deletion
						// instead of opening it; getCheckList later gathers the checked ids.
						if (mForumGridAdapter.isEdit()) {
							info.mbCheck = !info.mbCheck;
							mForumGridAdapter.notifyDataSetChanged();
						} else {
							Intent intent = new Intent();
							intent.setClass(CloudSpaceActivity.this, CloudDetaileActivity.class);
							intent.putExtra("info", info);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							// Request code 1 is what onActivityResult checks to learn whether the
							// detail screen changed the post's status.
							startActivityForResult(intent, 1);
						}
					}
			 });
			 
			 mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					ForumDataInfo info = (ForumDataInfo) mForumGridAdapter.getItem(position);
					if (info == null){
						return false;
					}
					
					// Mode 1 builds the full menu (open, download, make public, delete), unlike
					// the single download entry of mode 0.
					showPopupMenu(view, info, 1);
					
					return true;
				}
			 });
			 
			 findViewById(R.id.opt_video_select).setOnClickListener(this);
			 findViewById(R.id.opt_video_del).setOnClickListener(this);
		 } else {
			 finish();
			 return;
		 }
		 
		 // The activity cannot show anything without a user, so a missing intent or "userinfo"
		 // extra finishes it at once.
		 Intent intent = getIntent();
		 if (intent == null){
			 finish();
			 return;
		 }
		 mUserInfo = (ForumUserInfo) intent.getSerializableExtra("userinfo");
		 if (mUserInfo == null){
			 finish();
			 return;
		 }
		 
		 findViewById(R.id.user_update_cloudspace).setOnClickListener(this);
		 
		 // Total defaults to 50 MB, that is 50 * 1024 * 1024 = 52428800 bytes, when the user info
		 // has no volume size.
		 double usedBytes = 0;
		 double totalBytes = 50 * 1024 * 1024;
		 
		 // A used size of "12" is below 20, so it becomes 12 * 1024 * 1024 = 12582912 bytes, while
		 // "3500000" is kept as bytes. Double.valueOf throws NumberFormatException on other
		 // non-numeric text.
		 if (!TextUtils.isEmpty(mUserInfo.mUsedSize) && !"null".equals(mUserInfo.mUsedSize)) {
			 usedBytes = Double.valueOf(mUserInfo.mUsedSize);
			 // small values are taken as megabytes
			 if (usedBytes < 20){
				 usedBytes = usedBytes * 1024 * 1024;
			 }
		 }
		 // Unlike the used size, the volume size is not checked against the literal "null" and is
		 // always read as bytes.
		 if (!TextUtils.isEmpty(mUserInfo.mVolumeSize)) {
			 totalBytes = Double.valueOf(mUserInfo.mVolumeSize);
		 }
		 TextView tvused = (TextView) findViewById(R.id.user_used);
		 tvused.setText(getString(R.string.forum_used_cloudspace) + ":" +
				 TabUserFragment.formatDataSize(usedBytes) + "/" +
				 TabUserFragment.formatDataSize(totalBytes));
		 
		 TextView tvstatus = (TextView) findViewById(R.id.user_status);
		 if (mUserInfo.mVIPLevel == 1) {
			 tvstatus.setText(getResources().getString(R.string.forum_user_status2));
		 } else {
			 tvstatus.setText(getResources().getString(R.string.forum_user_status1));
		 }
		 
		 // A warning only; uploads and browsing are not blocked here.
		 if (usedBytes > totalBytes) {
			 Toast.makeText(this, R.string.forum_cloud_full, Toast.LENGTH_LONG).show();
		 }
		 
		 // Page 1 also makes getData clear the adapter before adding the results.
		 m_CurPage = 1;
		 getData(m_CurPage);
	 }
	 
	 @Override
	    public Resources getResources() {
	        // On Android 7.1 and below the shared configuration is changed in place, so a system
	        // font scale of 1.3 becomes 1.0 for every later lookup through these resources.
	        Resources resources = super.getResources();
	        Configuration configuration = resources.getConfiguration();
	        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && configuration.fontScale > 1.0f) {
	            configuration.fontScale = 1.0f;
	            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	        }
	        return resources;
	    }

	    @Override
	    protected void attachBaseContext(Context newBase) {
	        // From Android 8.0 on, the base context is replaced by one built with font scale 1.0,
	        // which covers what getResources does for older versions.
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
	            Configuration configuration = newBase.getResources().getConfiguration();
	            configuration.fontScale = 1.0f;
	            super.attachBaseContext(newBase.createConfigurationContext(configuration));
	        } else {
	            super.attachBaseContext(newBase);
	        }
	    }
	 
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 ActivityManager.get().finishActivity(this);
	 }
	 
	 @Override
	protected void onPause() {
		super.onPause();
		
		// Playback belongs to the list adapter only; in the grid case, edit mode and its action
		// bar are reset so the screen comes back in browse mode.
		if (mListView != null) {
			mForumListAdapter.stopPlay();
		}
		
		if (mGridView != null) {
			mForumGridAdapter.setEdit(false);
			findViewById(R.id.opt_video).setVisibility(View.GONE);
		}
		
		// Dismissing here keeps the dialog from staying attached to a paused window; the field is
		// cleared so the next dialog starts fresh.
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	 
	/**
	 * Looks up the platform's internal title_container view id by reflection so the custom title
	 * can be hidden in landscape; returns null when the id cannot be found.
	 */
	private View getTitleContainerView() {
		View view = null;
		
		Field titleContainer = null;
		Object object = null;
		Class demo = null;
		
		Class<?> clazz = null;

	    
	    try {
	        // Any failure in the lookup (class or field missing, access denied) is caught and
	        // leaves object null, so the caller simply skips the title view.
	        clazz = Class.forName("com.android.internal.R$id");

	        titleContainer = clazz.getField("title_container");
	        object = titleContainer.get(demo);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    // The field is a static int, which is why get is called with a null instance; the boxed
	    // value is used as a view id.
	    if (object != null) {
	    	view = findViewById((Integer) object);
	    }
	    
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Runs when the activity handles rotation itself instead of being recreated; landscape
		// switches to full screen with only the video container shown, and portrait restores the
		// normal sections.
		int type = getResources().getConfiguration().orientation;
		if (type == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			View v = getTitleContainerView();
			if (v != null) {
				v.setVisibility(View.GONE);
			}
			
			// These three sections are hidden and cloudvideo_ll shown so that, in landscape, a
			// playing video fills the screen.
			findViewById(R.id.cloudtitle_ll).setVisibility(View.GONE);
			findViewById(R.id.cloudupdate_ll).setVisibility(View.GONE);
			findViewById(R.id.cloudview_ll).setVisibility(View.GONE);
			
			findViewById(R.id.cloudvideo_ll).setVisibility(View.VISIBLE);
			
			if (mListView != null) {
				mForumListAdapter.setVideoLayout(findViewById(R.id.cloudvideo_ll), false);
			}
			
		} else if (type == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			View v = getTitleContainerView();
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
			
			findViewById(R.id.cloudtitle_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.cloudupdate_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.cloudview_ll).setVisibility(View.VISIBLE);
			
			findViewById(R.id.cloudvideo_ll).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		int type = getResources().getConfiguration().orientation;
		// In landscape, Back first turns the screen to portrait; a second press in portrait leaves
		// the activity.
		if (type == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		int viewid = v.getId();
		switch (viewid) {
		case R.id.app_back:
			onBackPressed();
			break;
			
		case R.id.app_menu:
			// The menu icon toggles edit mode and, with it, the select-all and delete bar in
			// opt_video; there is nothing to toggle in the list case.
			if (mGridView != null) {
				if (mForumGridAdapter.isEdit()) {
					mForumGridAdapter.setEdit(false);
					findViewById(R.id.opt_video).setVisibility(View.GONE);
				} else {
					mForumGridAdapter.setEdit(true);
					findViewById(R.id.opt_video).setVisibility(View.VISIBLE);
				}
			}
			break;
			
		case R.id.opt_video_select:
			if (mGridView != null) {
				mForumGridAdapter.selectAll();
			}
			break;
			
		case R.id.opt_video_del:
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (mGridView != null) {
				// Ids of the checked items; with none checked, the delete button does nothing and
				// edit mode stays on.
				final ArrayList<String> mArrayList = mForumGridAdapter.getCheckList();
				if (mArrayList.size() < 1) {
					return;
				}
				
				// Edit mode is left before the dialog opens, so cancelling the dialog does not
				// return the user to the checked selection.
				mForumGridAdapter.setEdit(false);
				findViewById(R.id.opt_video).setVisibility(View.GONE);
				
				if (mPopDialog != null) {
					if (mPopDialog.isShowing()){
						mPopDialog.dismiss();
						mPopDialog = null;
					}
				}
				
				LayoutInflater inflater = LayoutInflater.from(this);
				View dialogView = inflater.inflate(R.layout.message_dialog, null);
				TextView dialog_title  = (TextView)dialogView.findViewById(R.id.dialog_title);
				TextView dialog_msg  = (TextView)dialogView.findViewById(R.id.dialog_msg);
				TextView dialog_bt1  = (TextView)dialogView.findViewById(R.id.dialog_bt1);
				TextView dialog_bt2  = (TextView)dialogView.findViewById(R.id.dialog_bt2);
				
				dialog_bt1.setText(R.string.prompt_cancel);
				dialog_bt2.setText(R.string.prompt_yes);
				dialog_title.setText(R.string.prompt_tishi);
				dialog_msg.setText(R.string.forum_delpostworks);
				
				// The cancel button only dismisses; the selection already gathered in mArrayList
				// is discarded with the listener.
				dialog_bt1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopDialog.dismiss();
					}
				});
				
				dialog_bt2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopDialog.dismiss();
						showProgressDialog();
						// The 500 ms delay lets the progress dialog appear before
						// removePostDataList runs on this handler's thread. That method spaces
						// its requests through the handler, so the UI thread is not held.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								removePostDataList(mArrayList);		
								hideProgressDialog();				
							}
						}, 500);
					}
				});
				
				// show() runs before setContentView so the custom layout replaces the content
				// AlertDialog installs when it is first shown.
				mPopDialog = new AlertDialog.Builder(this).create();
				mPopDialog.show();
				mPopDialog.setContentView(dialogView);
				WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();
				// Width is 7/8 of the screen, for example 1080 px wide gives 1080 * 7 / 8 = 945
				// px; the height wraps the inflated layout.
				p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
				p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mPopDialog.getWindow().setAttributes(p);
			}
			break;
			
		case R.id.user_update_cloudspace:
			Intent intent = new Intent();
			intent.setClass(this, CloudUpdateSpaceActivity.class);
			// The quota screen receives only the user id, not the whole user record.
			intent.putExtra("userid", mUserInfo.mUserID);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
			
		case R.id.user_forum_ll:
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Adapter rows carry their position as an Integer tag; a view without a tag is
			// ignored.
			Object obj = v.getTag();
			if (obj == null) return;
			int pos = (Integer) obj;
			
			// The same position is resolved against whichever adapter is in use, the list one when
			// mListView is set and the grid one otherwise.
			ForumDataInfo info = (ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos) : mForumGridAdapter.getItem(pos));
			if (info == null){
				return;
			}
			
			// Videos play inline only in the list adapter; in the grid a video tap does nothing
			// here, while pictures open in ImageBrowseActivity by their data url.
			if (info.isVideo()) {
				if (mListView != null) {
					mForumListAdapter.startPaly(mListView, pos);
				}
			} else {
				Intent i = new Intent();
				i.setClass(this, ImageBrowseActivity.class);
				i.putExtra("url", info.getDataUrl());
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
			break;
			
		case R.id.user_del:
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object obj2 = v.getTag();
			if (obj2 == null) return;
			int pos2 = (Integer) obj2;
			
			ForumDataInfo info2 = (ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos2) : mForumGridAdapter.getItem(pos2));
			if (info2 == null){
				return;
			}
			
			deletePost(info2);
			break;
			
		case R.id.user_fabu:
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object objf = v.getTag();
			if (objf == null) return;
			int posf = (Integer) objf;
			
			// The info may be null here; commentData returns at once in that case.
			ForumDataInfo infof = (ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(posf) : mForumGridAdapter.getItem(posf));
			commentData(infof);
			break;
			
		case R.id.user_opt:
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object obj1 = v.getTag();
			if (obj1 == null) return;
			int pos1 = (Integer) obj1;
			
			ForumDataInfo info1 = (ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos1) : mForumGridAdapter.getItem(pos1));
			if (info1 == null){
				return;
			}
			
			// Mode 0 offers only the download entry in the popup menu.
			showPopupMenu(v, info1, 0);
			break;
			
		default:
			break;
		}
	}
	
	private void deletePost(final ForumDataInfo info) {
		// deletePost confirms a single delete; the actual request runs in removePostData only when
		// the user presses the confirm button.
		if (mPopDialog != null) {
			if (mPopDialog.isShowing()){
				mPopDialog.dismiss();
				mPopDialog = null;
			}
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.message_dialog, null);
		TextView dialog_title  = (TextView)dialogView.findViewById(R.id.dialog_title);
		TextView dialog_msg  = (TextView)dialogView.findViewById(R.id.dialog_msg);
		TextView dialog_bt1  = (TextView)dialogView.findViewById(R.id.dialog_bt1);
		TextView dialog_bt2  = (TextView)dialogView.findViewById(R.id.dialog_bt2);
		
		dialog_bt1.setText(R.string.prompt_cancel);
		dialog_bt2.setText(R.string.prompt_yes);
		dialog_title.setText(R.string.prompt_tishi);
		// The prompt text tells a video apart from a picture, using the info's mbVideo flag.
		if (info.mbVideo) {
			dialog_msg.setText(R.string.forum_delpostvideo);
		} else {
			dialog_msg.setText(R.string.forum_delpostpic);
		}
		
		dialog_bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});
		
		dialog_bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v5) {
				// The request is started before the dialog closes; its result toast and list
				// update arrive later through mHandler.
				removePostData(info.mID);
				mPopDialog.dismiss();
			}
		});
		
		mPopDialog = new AlertDialog.Builder(this).create();
		mPopDialog.show();
		mPopDialog.setContentView(dialogView);
		WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();
		p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mPopDialog.getWindow().setAttributes(p);
	}
	
	private void commentData(final ForumDataInfo info) {
		if (info == null) {
			return;
		}
		
		if (mPopDialog != null) {
			if (mPopDialog.isShowing()){
				mPopDialog.dismiss();
				mPopDialog = null;
			}
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_inputname, null);
		TextView dialog_title  = (TextView)dialogView.findViewById(R.id.dialog_title);
		TextView dialog_msg  = (TextView)dialogView.findViewById(R.id.dialog_msg);
		final EditText inputName  = (EditText)dialogView.findViewById(R.id.input_name);
		TextView dialog_bt1  = (TextView)dialogView.findViewById(R.id.dialog_bt1);
		TextView dialog_bt2  = (TextView)dialogView.findViewById(R.id.dialog_bt2);
		
		dialog_bt1.setText(R.string.prompt_cancel);
		dialog_bt2.setText(R.string.prompt_yes);
		inputName.setHint(R.string.share_hint);
		
		// A private post gets a "make public" dialog with an editable caption, prefilled from its
		// content unless that is empty or equals the placeholder literal checked here.
		if ("private".equals(info.mPostStatus)) {
			dialog_title.setText(R.string.file_switch_public);
			if (!TextUtils.isEmpty(info.mContent) && !"空".equals(info.mContent)){
				inputName.setText(info.mContent);
			}
		
			if (info.mbVideo) {
				dialog_msg.setText(R.string.forum_fabuvideo);
			} else {
				dialog_msg.setText(R.string.forum_fabupic);
			}
		} else {
			// Any status other than "private" is treated as public: the caption field is hidden
			// and confirming makes the post private with an empty content.
			inputName.setVisibility(View.GONE);
			dialog_title.setText(R.string.file_switch_private);
			if (info.mbVideo) {
				dialog_msg.setText(R.string.forum_canclefabupostvideo);
			} else {
				dialog_msg.setText(R.string.forum_canclefabupostpic);
			}
		}
		
		dialog_bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});
		
		dialog_bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v5) {
				// The status is read again at click time from the same info object, so the branch
				// matches the dialog that was built.
				if ("private".equals(info.mPostStatus)) {
					setPrivateOrOpen(info.mID, true, inputName.getText().toString());
				} else {
					setPrivateOrOpen(info.mID, false, "");
				}
				
				mPopDialog.dismiss();
			}
		});
		
		mPopDialog = new AlertDialog.Builder(this).create();
		mPopDialog.show();
		mPopDialog.setContentView(dialogView);
		
		// let the EditText inside the dialog bring up the soft keyboard
		mPopDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();
		p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mPopDialog.getWindow().setAttributes(p);
	}
	
	/**
	 * Mode 0 builds a menu with only download, mode 1 the four-entry menu; any other mode shows an
	 * empty popup.
	 */
	private void showPopupMenu(View v, final ForumDataInfo info, int mode) {
		PopupMenu popupMenu = new PopupMenu(this, v);
		Menu menu = popupMenu.getMenu();
		if (mode == 0) {
			menu.add(Menu.NONE, MENU_DOWN, 0, R.string.file_down);
		}
		
		if (mode == 1) {
			menu.add(Menu.NONE, MENU_OPEN, 0, R.string.file_open);
			menu.add(Menu.NONE, MENU_DOWN, 0, R.string.file_down);
			menu.add(Menu.NONE, MENU_FABU, 0, R.string.file_switch_public);
			// Delete is added in group 1 while the other entries use Menu.NONE.
			menu.add(1, MENU_DELETE, 0, R.string.file_delete);
		}
		
		// The click listener is set after show(); it is still in place before the user can tap an
		// item.
		popupMenu.show();
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
            public boolean onMenuItemClick(MenuItem item) {
            	int id = item.getItemId();
            	switch (id) {
            	case MENU_OPEN:
            		Intent intent = new Intent();
					intent.setClass(CloudSpaceActivity.this, CloudDetaileActivity.class);
					intent.putExtra("info", info);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, 1);
            		break;
            	case MENU_DOWN:
            		downFile(info);
            		break;
            	case MENU_DELETE:
            		deletePost(info);
            		break;
            	case MENU_FABU:
            		commentData(info);
            		break;
            	default:
            		break;
            	}
            	
            	return true;
            }
		});
		
		popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
	}
	 
	public void setPrivateOrOpen(final String postid, final boolean bpublic, final String content) {
		// Runs the status change on the shared pool; bpublic true sends status "publish" and the
		// typed caption, false sends "private" with the given content.
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("post_id", postid);
				params.put("post_status", bpublic ? "publish" : "private");
				params.put("post_content", content);
				
				String json = HttpUtils.submitText("https://api.cloudhost.example/?s=Ucam.post.update_post", params);
				int st = 0;
				String msg = "";
				// A response of four characters or fewer is treated as no answer: code stays 0 and
				// the toast shows an empty message.
				if (!TextUtils.isEmpty(json) && json.length() > 4) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						st = jsonObject.optInt("code");
						msg = jsonObject.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				final int back = st;
				final String backmsg = msg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A code of 1 means success. The list marks the post's new status; a post
						// made public leaves the grid, as in onActivityResult.
						if (back == 1) {
							// updatePrivteOpen only reaches the list adapter; in the grid a post
							// made private stays, since the grid holds the cloud-space items.
							if (mListView != null) {
								mForumListAdapter.updatePrivteOpen(postid, bpublic);
							} else if (bpublic) {
								mForumGridAdapter.deleteForum(postid);
							}
						}
						
						Toast.makeText(CloudSpaceActivity.this, backmsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	 private void downFile(final ForumDataInfo info) {
		 Thread thread = new Thread() {
			@Override
			public void run() {
				// Runs on its own thread; an empty url fails fast with a toast and never shows the
				// progress dialog.
				final String url = info.getDataUrl();
				if (TextUtils.isEmpty(url)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CloudSpaceActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
						}
					});
					 
					 return;
				}
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showProgressDialog();
					}
				});
				
				// The file name is the part after the last slash, so ".../media/a1.mp4" becomes
				// "a1.mp4"; with no slash past index 0 it falls back to "down" plus the url's hash
				// code.
				String filename = "down" + url.hashCode();
				int index = url.lastIndexOf("/");
				if (index > 0) {
					filename = url.substring(index + 1);
				}
				
				final String path = MainUtils.MEDIA_FOLDER + File.separator + filename;
				File f = new File(path);
				// An earlier file with the same name is removed first so the download starts from
				// an empty file.
				if (f.exists()) {
					f.delete();
				}
				
		        // Blocks this worker thread until HttpUtils reports whether the file was saved at
		        // path.
		        final boolean down = HttpUtils.downFile(CloudSpaceActivity.this, url, path);
		        mHandler.post(new Runnable() {
					@Override
					public void run() {
						// This broadcast is sent whether or not the download succeeded, so photo
						// lists listening for it rescan the media folder either way.
						Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
			            sendBroadcast(intent);
			            
						hideProgressDialog();
						if (down) {
							Toast.makeText(CloudSpaceActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(CloudSpaceActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		 };
		 
		 thread.start();
	 }
	 
	private void showProgressDialog() {
		// A showing progress dialog is closed before a new one is built, so showProgressDialog can
		// be called twice without leaving an orphan on screen.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_loading, null);
		TextView dialog_msg  = (TextView)dialogView.findViewById(R.id.dialog_msg);
		
		dialog_msg.setText(getText(R.string.prompt_loading));
		mProgressDialog = new AlertDialog.Builder(this).create();
		// Not cancelable, so Back cannot hide it while a download or batch delete is still
		// running.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		mProgressDialog.setContentView(dialogView);
		WindowManager.LayoutParams p = mProgressDialog.getWindow().getAttributes();
		p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mProgressDialog.getWindow().setAttributes(p);
	}
	
	private void hideProgressDialog() {
		if (mProgressDialog == null) {
			return;
		}
		
		if (mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		
		// Clearing the field even when the dialog was not showing makes the next
		// hideProgressDialog a no-op.
		mProgressDialog = null;
	}
	
	/**
	 * Re-reads the signed-in user's info to refresh the quota line and VIP status; a fresh reply
	 * is cached to userinfo.json, and on failure the cached copy is parsed instead.
	 */
	public void getUser_2() {
		if (mbGetUserInfo) {
			return;
		}
		
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// The busy flag is raised on the pool thread and dropped at the end of the same
				// runnable, after the UI update has been posted but possibly before it runs.
				mbGetUserInfo = true;
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("author_id", AppPreference.get().getUserId());
				
				String json = HttpUtils.submitText("https://api.cloudhost.example/?s=Ucam.user.info", params);
				
				long st = 0;
				if (!TextUtils.isEmpty(json) && json.length() > 4) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						st = jsonObject.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// fall back to the cached user info when the request fails
				String path = MainUtils.getCachePath(CloudSpaceActivity.this) + "/userinfo.json";
				final ForumUserInfo userinfo;
				// Only code 1 overwrites the cache; any other result, including an empty response,
				// reads the last saved file.
				if (st == 1){
					MainUtils.saveJsonText(path, json);
					userinfo = ForumUserInfo.getDataInfoFormJson(CloudSpaceActivity.this, json, AppPreference.get().getUserId());
				} else {
					json = MainUtils.getJsonText(path);
					userinfo = ForumUserInfo.getDataInfoFormJson(CloudSpaceActivity.this, json, AppPreference.get().getUserId());
				}
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null parse result, from a bad response and no usable cache, leaves the
						// shown user info unchanged.
						if (userinfo == null){
							return;
						}
						
						mUserInfo = userinfo;
						
						double usedBytes = 0;
						double totalBytes = 50 * 1024 * 1024;
						
						if (!TextUtils.isEmpty(userinfo.mUsedSize) && !"null".equals(userinfo.mUsedSize)) {
							usedBytes = Double.valueOf(userinfo.mUsedSize);
							if (usedBytes < 20){
								usedBytes = usedBytes * 1024 * 1024;
							}
						}
						if (!TextUtils.isEmpty(userinfo.mVolumeSize)) {
							totalBytes = Double.valueOf(userinfo.mVolumeSize);
						}
						TextView tvused = (TextView) findViewById(R.id.user_used);
						tvused.setText(getString(R.string.forum_used_cloudspace) + ":" +
								 TabUserFragment.formatDataSize(usedBytes) + "/" +
								 TabUserFragment.formatDataSize(totalBytes));
			        					        	
						TextView tvstatus = (TextView) findViewById(R.id.user_status);
						if (mUserInfo.mVIPLevel == 1) {
							tvstatus.setText(getResources().getString(R.string.forum_user_status2));
						} else {
							tvstatus.setText(getResources().getString(R.string.forum_user_status1));
						}
					}
				});
				
				mbGetUserInfo = false;
			}
		});
	}
	
	/**
	 * Set while a page request is in flight; getData and onRefreshLoadMore both return early while
	 * it is true.
	 */
	private boolean mbGetData = false;
	/**
	 * Requests one page of the user's cloud-space posts and merges it into the active adapter on
	 * the UI thread, then closes the refresh and load-more spinners and hides the initial loading
	 * view.
	 */
	public void getData(final int page) {
		if (mbGetData) {
			return;
		}
		
		// Leaving edit mode before each load keeps check marks from pointing at items that the
		// reload may replace; this uses the grid adapter in both layouts.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mForumGridAdapter.setEdit(false);
				findViewById(R.id.opt_video).setVisibility(View.GONE);
			}	        	
	    });

		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetData = true;
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("author_id", mUserInfo.mUserID);
				params.put("user_id", AppPreference.get().getUserId());
				params.put("page", page + "");
				// Eight posts are requested per page, and "cloudspace" selects the user's cloud
				// storage rather than public posts.
				params.put("number", "8");
				params.put("type", "cloudspace");
				
				String json = HttpUtils.submitText("https://api.cloudhost.example/?s=Ucam.post.post_user", params);
				final List<ForumDataInfo> dataList = new ArrayList<ForumDataInfo>();
				// The parser fills dataList and returns the response code; a code of 0 is what
				// makes the page counter step back below.
				final int code = ForumDataInfo.getDataListFormJson(CloudSpaceActivity.this, json, dataList);
				
				mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	if (mListView != null) {
		                    	if (dataList != null && dataList.size() > 0) {
		        					// Page 1 and every fifth page after it clear the adapter: page
		        					// 6 gives 6 % 5 = 1, so the adapter then holds pages 6 to 10.
		        					if (m_CurPage == 1) {
		        						mForumListAdapter.clear();
		        					}
		        					
		        					// the list is reset every five pages
		        					if (m_CurPage % 5 == 1) {
		        						mForumListAdapter.clear();
		        					}
		        					
		        					mForumListAdapter.addForums(dataList);
		        				} else {
		        					if (m_CurPage > 1) {
		        						Toast.makeText(CloudSpaceActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
		        					}
		        				}
		        				
		        				// A failed page is retried on the next load-more: a code-0 reply
		        				// for page 3 sets m_CurPage to 2, and the next load-more asks for
		        				// page 3 again; page 1 is clamped to 1.
		        				if (code == 0) {
		        					m_CurPage--;
		        					if (m_CurPage < 1){
		        						m_CurPage = 1;
		        					}
		        				}
		        				
		        				// Load-more is switched on once more than one item is shown and is
		        				// never switched back off here.
		        				if (mForumListAdapter.getCount() > 1) {
		        					mMaterialRefreshLayout.setLoadMore(true);
				        		}
		        				
		        				if (mForumListAdapter.getCount() > 0) {
		        					findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
		        				} else {
		        					findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
		        				}
	                    	} else {
	                    		// Same merge as the list branch, applied to the grid adapter.
	                    		if (dataList != null && dataList.size() > 0) {
		        					if (m_CurPage == 1) {
		        						mForumGridAdapter.clear();
		        					}
		        					
		        					if (m_CurPage % 5 == 1) {
		        						mForumGridAdapter.clear();
		        					}
		        					
		        					mForumGridAdapter.addForums(dataList);
		        				} else {
		        					if (m_CurPage > 1) {
		        						Toast.makeText(CloudSpaceActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
		        					}
		        				}
		        				
		        				// Same step-back of the page counter as in the list branch, so a
		        				// failed grid page is requested again.
		        				if (code == 0) {
		        					m_CurPage--;
		        					if (m_CurPage < 1){
		        						m_CurPage = 1;
		        					}
		        				}
		        				
		        				// As above, more than one grid item enables load-more.
		        				if (mForumGridAdapter.getCount() > 1) {
		        					mMaterialRefreshLayout.setLoadMore(true);
				        		}
		        				
		        				if (mForumGridAdapter.getCount() > 0) {
		        					findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
		        				} else {
		        					findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
		        				}
	                    	}
	        				
	        				// Both spinners are stopped whichever gesture started the load; the
	        				// busy flag is cleared last, only after the adapter has been updated.
	        				mMaterialRefreshLayout.finishRefreshLoadMore();
	        				mMaterialRefreshLayout.finishRefresh();
	        				
	        				findViewById(R.id.cloudview_logining).setVisibility(View.GONE);
	        				
	        				mbGetData = false;
	                    }          	
	                });
			}
		});
	}
	
	/**
	 * Deletes each checked post with its own request, spaced 500 ms apart by the handler.
	 * Items leave the grid only when their request returns code 1.
	 */
	private void removePostDataList(final ArrayList<String> mArrayList) {
		// bdelAll is true when every item in the grid is checked, for example 4 items with 4
		// checked.
		boolean bdelAll = false;
		if (mForumGridAdapter.getCount() - mArrayList.size() == 0) {
			bdelAll = true;
		}
		
		// Request i is scheduled i * 500 ms after the call, so three posts are sent at 0, 500 and
		// 1000 ms.
		for (int i = 0; i < mArrayList.size(); i++) {
			final String postid = mArrayList.get(i);
			HttpUtils.executeDelayed(mHandler, new Runnable() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("username", AppPreference.get().getUserName());
					params.put("usertoken", AppPreference.get().getUserToken());
					params.put("post_id", postid);
					
					String json = HttpUtils.submitText("https://api.cloudhost.example/?s=Ucam.post.delete_post", params);
					
					long st = 0;
					if (!TextUtils.isEmpty(json) && json.length() > 4) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							st = jsonObject.optInt("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// A failed delete leaves the item in the grid and shows no message.
					if (st == 1) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mForumGridAdapter.deleteForum(postid);
							}
						});
					}
				}
			}, i * 500L);
		}
		
		// The empty hint follows the planned outcome at once, before any delete has returned, and
		// is corrected by the reload that follows a full wipe.
		if (bdelAll) {
			findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
		}
		
		if (bdelAll) {
			// After a full wipe, page 1 is reloaded one second after the last request is sent,
			// giving the deletions time to finish.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getData(1);
				}
			}, mArrayList.size() * 500 + 1000);
		}
		
		// The quota is refreshed 500 ms after the last scheduled delete; with three posts,
		// getUser_2 runs at 3 * 500 + 500 = 2000 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getUser_2();
			}
		}, mArrayList.size() * 500 + 500);
	}
	
	private void removePostData(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("post_id", postid);
				
				String json = HttpUtils.submitText("https://api.cloudhost.example/?s=Ucam.post.delete_post", params);
				int st = 0;
				
				// This failure text is kept when the response is short or unparsable, so the user
				// always gets a toast.
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(json) && json.length() > 4) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						st = jsonObject.optInt("code");
						msg = jsonObject.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				final int back = st;
				final String backmsg = msg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CloudSpaceActivity.this, backmsg, Toast.LENGTH_SHORT).show();
						
						// On code 1 the post leaves the adapter, the empty hint follows the new
						// count, and the quota is reloaded; an adapter emptied this way is
						// refilled from page 1.
						if (back == 1) {
							if (mListView != null) {
								mForumListAdapter.deleteForum(postid);
								
								if (mForumListAdapter.getCount() > 0) {
									findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
								} else {
									findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
								}
								
								// getUser_2 runs even when the list still has items, since freeing
								// space changes the shown quota.
								getUser_2();
								if (mForumListAdapter.getCount() == 0) {
									getData(1);
								}
							} else {
								mForumGridAdapter.deleteForum(postid);
								
								if (mForumGridAdapter.getCount() > 0) {
									findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
								} else {
									findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
								}
								
								getUser_2();
								if (mForumGridAdapter.getCount() == 0) {
									getData(1);
								}
							}
					    }
					}
				});
			}
		});
	}
	 
	 /**
	  * Sends a like for a post as the current user; a toast shows the server message only on code
	  * 1, and failures are silent.
	  */
	 public void setLike(final String postid) {
		 HttpUtils.sThreadPool.execute(new Runnable() {
	        	@Override
		        public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("post_id", postid);
					params.put("user_id", AppPreference.get().getUserId());
					
					String json = HttpUtils.submitText("https://api.cloudhost.example/?s=Ucam.user.like", params);
					int st = 0;
					String msg = getResources().getString(R.string.forum_opt_failed);
					if (!TextUtils.isEmpty(json) && json.length() > 4) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							st = jsonObject.optInt("code");
							msg = jsonObject.getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// The failure text prepared above is never shown, since the toast is posted
					// only on success.
					if (st == 1) {
						final String back = msg;
						mHandler.post(new Runnable() {
			                    @Override
			                    public void run() {
									Toast.makeText(CloudSpaceActivity.this, back, Toast.LENGTH_SHORT).show();
			                    }          	
			                });
					}
		        }         	
			}); 
	 }

	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
		// A pull-down always restarts at page 1, which makes getData clear the adapter before
		// adding results.
		m_CurPage = 1;
        getData(m_CurPage);		
	}

	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
		// Checking the busy flag first keeps m_CurPage from advancing when no request will be
		// sent.
		if (mbGetData) {
			return;
		}
		m_CurPage++;
		getData(m_CurPage);	
	}
	@Override
	public void onFinishRefresh() {
		
	}
	
	@Override
	public void onFinishRefreshLoadMore() {
		if (mListView != null) {
			// The target is the row just below the last visible one, so the newly loaded items
			// scroll into view; it is taken now, before the post runs.
			final int position = mListView.getLastVisiblePosition() + 1;
			mListView.post(new Runnable() { 
			    @Override
			    public void run() { 
			    	// If the target lies past the end, the view scrolls to the last item: last
			    	// visible 7 with 6 items gives target 8, so it scrolls to 5.
			    	if (position > mForumListAdapter.getCount()) {
			    		mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
					} else {
						mListView.smoothScrollToPosition(position);
					} 
			    }
			});
		} else {
			// Same scroll-to-next-row step for the grid, using the grid's last visible position.
			final int position = mGridView.getLastVisiblePosition() + 1;
			mGridView.post(new Runnable() { 
			    @Override
			    public void run() { 
			    	if (position > mForumGridAdapter.getCount()) {
			    		mGridView.smoothScrollToPosition(mForumGridAdapter.getCount() - 1);
					} else {
						mGridView.smoothScrollToPosition(position);
					} 
			    }
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only results from CloudDetaileActivity, started with request code 1, are handled, and
		// only in the grid layout.
		if (mGridView != null && requestCode == 1 && data != null) {
			String postid = data.getStringExtra("postid");
			String status = data.getStringExtra("status");
			if (!TextUtils.isEmpty(postid)) {
				// a post that is no longer private leaves the cloud space
				if (!TextUtils.isEmpty(status) && !"private".equals(status)) {
					mForumGridAdapter.deleteForum(postid);
				}
				
				// The empty hint is refreshed for any returned post id, even when the status
				// stayed private and no item was removed.
				if (mForumGridAdapter.getCount() > 0) {
					findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
				} else {
					findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
