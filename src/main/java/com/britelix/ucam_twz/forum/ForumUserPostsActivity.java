/*
 * Shows the forum posts of one author, named by the "user_id" intent extra, in a pull-to-refresh
 * grid or list, and lets the viewer open, like, share, download or change the visibility of a
 * post. onCreate wires up whichever view the layout provides. getData then fetches pages from the
 * forum service on the shared HttpUtils pool and posts the merge back to the main thread through
 * mHandler. m_CurPage and mbGetData hold the shared paging state: refresh resets to page 1,
 * load-more increments, and a fetch whose parse result is 0 rolls the page back. The like, follow,
 * visibility, commend and delete actions share one pattern: post form fields from a worker, read
 * code and msg from the JSON reply, then report and update on the main thread. Font scale is
 * pinned to 1, and landscape switches to a full-screen video area.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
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

public class ForumUserPostsActivity extends Activity implements View.OnClickListener,MaterialRefreshListener {
	/**
	 * Item ids for the popup menu built in showPopupMenu and matched in its click listener.
	 */
	private static final int MENU_DOWN = 0x1;
	private static final int MENU_RRIVATE = 0x2;
	private static final int MENU_PUBLIC = 0x3;
	private static final int MENU_COMMEND = 0x4;
	
	private MaterialRefreshLayout mMaterialRefreshLayout;
	private ListView 				mListView = null;
	private ForumDataListAdapter  	mForumListAdapter = null;
	private GridView 				mGridView = null;
	private ForumDataGridAdapter  	mForumGridAdapter = null;
	
	/**
	 * Last page requested, starting at 1; getData's main-thread callback reads it again to decide
	 * whether to clear the adapter, so it should not change while a fetch is in flight.
	 */
	private int 		m_CurPage = 1;
	private String 		mUserId;
	/**
	 * Created with the activity on the main thread, so post calls from the pool and download
	 * threads run on the UI thread; handleMessage is empty because only post is used.
	 */
	private Handler 	mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * True while a getData request is in flight; getData and onRefreshLoadMore return early while
	 * it is set, so page requests do not overlap.
	 */
	private boolean mbGetData = false;
	private AlertDialog mProgressDialog;
	private ShareDialog mShareDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, and setFeatureInt after it, for the
		// custom app_title bar to be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_userpostsview);
		// Registered with ActivityManager here and removed again in onDestroy.
		ActivityManager.get().addActivity(this);
		
		MainUtils.setStatusBarColor(this, this.getResources().getColor(R.color.app_style_bg));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.app_title);
		
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		
		mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.user_refresh);
		mMaterialRefreshLayout.setMaterialRefreshListener(this);
		mMaterialRefreshLayout.setIsOverLay(true);
		
		mGridView = (GridView) findViewById(R.id.user_gridview);
		// The layout decides the mode: when it has user_gridview, the grid adapter and its click
		// handlers are wired; otherwise the list branch is set up when mListView is present.
		if(mGridView != null) {
			mForumGridAdapter = new ForumDataGridAdapter(this);
			mGridView.setAdapter(mForumGridAdapter);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ForumDataInfo item = (ForumDataInfo)mForumGridAdapter.getItem(position);
					if(item == null) {
						return ;
					}
					
					// In edit mode a tap toggles the item's check mark instead of opening the
					// post.
					if(mForumGridAdapter.isEdit()) {
						item.mbCheck = (!item.mbCheck);
						mForumGridAdapter.notifyDataSetChanged();
					}else {
						Intent intent = new Intent();
						intent.setClass(ForumUserPostsActivity.this, ForumCommentsActivity.class);
						intent.putExtra("post_id", item.mID);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						// Request code 1 lets onActivityResult pick up like changes made in the
						// comments screen.
						ForumUserPostsActivity.this.startActivityForResult(intent,1);
					}
				}
			});
			mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					ForumDataInfo item = (ForumDataInfo) mForumGridAdapter.getItem(position);
					if(item == null) {
						return false;
					}
					
					// The page owner gets the private/public toggle (type 1); any other viewer
					// gets the download item (type 0).
					if(AppPreference.get().getUserId().equals(mUserId)) {
						showPopupMenu(view, item, 1);
					} else {
						showPopupMenu(view, item, 0);
					}
					return true;
				}
			});
		} else if(mListView != null) {
			mForumListAdapter = new ForumDataListAdapter(this);
			mForumListAdapter.setOnClickListener(this);
			mListView.setAdapter(mForumListAdapter);
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// When scrolling stops and the playing row is outside the visible range,
					// playback stops; e.g. a playing row 2 with rows 5 to 9 visible is stopped.
					if(scrollState == SCROLL_STATE_IDLE){
						int firstindex=view.getFirstVisiblePosition();
						int lastindex = view.getLastVisiblePosition();
						long playpos = mForumListAdapter.getPlayPosition();
						if((playpos < firstindex || playpos > lastindex) && mForumListAdapter.isPlay()){
							mForumListAdapter.stopPlay();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
				}
			});
		}
		
		// Without an intent or a non-empty user_id there is nothing to load, so the screen closes
		// before any fetch starts.
		Intent intent = getIntent();
		if(intent == null){
			finish();
			return ;
		}
		
		this.mUserId = intent.getStringExtra("user_id");
		if(TextUtils.isEmpty(mUserId)){
			finish();
			return ;
		}
		
		// The serializable user extra may be null; it is passed as is to the header.
		ForumUserInfo userInfo = (ForumUserInfo)intent.getSerializableExtra("user");
		if(mListView != null){
			this.mForumListAdapter.setupForumWorksHeadView(mUserId,userInfo);
		} else if(mGridView != null)
		{
			ForumUserHeadView headview = (ForumUserHeadView)findViewById(R.id.community_userheadview);
			headview.setUserInfo(mUserId,userInfo);
		}

		TextView title = (TextView) findViewById(R.id.app_title);
		title.setText(R.string.forum_user_title);
		
		// Initial load always starts from page 1.
		this.m_CurPage = 1;
		this.getData(m_CurPage);
	}
	
	@Override
	public Resources getResources() {
		// On API 25 and below, a system font scale above 1 is reset to 1 on the Resources each
		// time they are fetched, so text keeps its designed size; newer versions are handled in
		// attachBaseContext.
		Resources res = super.getResources();
	    Configuration config = res.getConfiguration();
	    if (Build.VERSION.SDK_INT <= 25 && config.fontScale > (float) 1) {
	        config.fontScale = (float) 1;
	        res.updateConfiguration(config, res.getDisplayMetrics());
	    }
	    return res;
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// On API 26 and up, the base context is wrapped in one whose configuration has font scale
		// 1, which covers every scale, not only larger ones.
		if (Build.VERSION.SDK_INT > 25) {
			Configuration configuration = newBase.getResources().getConfiguration();
	        configuration.fontScale = (float) 1;
	        super.attachBaseContext(newBase.createConfigurationContext(configuration));
	    } else {
	        super.attachBaseContext(newBase);
	    }
	}
	
	@Override
	protected void onDestroy() {
		// The share dialog is closed so its window does not outlive the activity.
		if(mShareDialog != null && mShareDialog.isShowing()){
			mShareDialog.dismiss();
			mShareDialog = null;
		}
		
		if(mListView != null){
			this.mForumListAdapter.stopPlay();
		}
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mListView != null){
			// Leaving the screen hides any playing video and stops the thumbnail thread.
			if(mForumListAdapter.isPlay()){
				mForumListAdapter.pauseHide();
			}
			mForumListAdapter.stopThumThread();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only grid mode consumes the result. The comments screen returns the post id and a like
		// string: "true" maps to 1 and anything else to 2, e.g. "false" gives 2.
		if(mGridView != null) {
			if (requestCode == 1){
				if (data != null) {
					String postid = data.getStringExtra("postid");
					int filetype = data.getIntExtra("type", 0);
					String postStatus = data.getStringExtra("status");
					
					String likeString = data.getStringExtra("like");
					if(!TextUtils.isEmpty(postid) && !TextUtils.isEmpty(likeString)){
						int like_status = 2;
						if("true".equals(likeString)){
							like_status = 1;
						}
						mForumGridAdapter.updateLike(postid,like_status);
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the platform's internal title_container id by reflection on
	 * com.android.internal.R$id; any failure, such as an absent field, yields null, and callers
	 * then skip hiding the title.
	 */
	private View getTitleContainerView() {
        Class<?> idclass = null;
        Object id = null;
        
        try {
            idclass = Class.forName("com.android.internal.R$id");
            Field field = idclass.getField("title_container");
            id = field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
            id = null;
        }

        return (id != null ? findViewById((Integer) id) : null);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final int orientation = getResources().getConfiguration().orientation;
		// Landscape goes full screen: the window flag is set, the title and refresh layout are
		// hidden, and uservideo_ll is shown and handed to the list adapter as the video host;
		// portrait reverses each step and gives the video back to the list.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View title = getTitleContainerView();
			if(title != null) {
				title.setVisibility(View.GONE);
			}
			findViewById(R.id.user_refresh).setVisibility(View.GONE);
			
			findViewById(R.id.uservideo_ll).setVisibility(View.VISIBLE);
			if(mListView != null) {
				View layout = findViewById(R.id.uservideo_ll);
				mForumListAdapter.setVideoLayout(layout,false);
			}
			
		} else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View title = getTitleContainerView();
			if(title != null) {
				title.setVisibility(View.VISIBLE);
			}
			
			findViewById(R.id.user_refresh).setVisibility(View.VISIBLE);
			
			findViewById(R.id.uservideo_ll).setVisibility(View.GONE);
			if(mListView != null) {
				mForumListAdapter.setVideoLayout(mListView,false);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// In landscape, back first returns to portrait instead of leaving; a second press finishes
		// the screen.
		final int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
		// Refresh restarts from page 1; getData drops the call if a fetch is still running.
		m_CurPage = 1;
		this.getData(m_CurPage);
	}

	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
		// Load-more is ignored while a fetch runs, so m_CurPage does not advance past a page that
		// was never loaded.
		if (mbGetData) {
			return;
		}
		m_CurPage++;
		this.getData(m_CurPage);
	}

	@Override
	public void onFinishRefresh() {

	}

	@Override
	public void onFinishRefreshLoadMore() {
		if(mGridView != null) {
			// Scrolls one item past the last visible row so appended items come into view, e.g.
			// last visible 7 scrolls to 8; posting waits until the adapter update is laid out, and
			// a position past the count is clamped to the last item.
			int position = mGridView.getLastVisiblePosition() + 1;
			mGridView.post(new Runnable() {
				@Override
				public void run() {
					if (position > mForumGridAdapter.getCount()) {
						mGridView.smoothScrollToPosition(mForumGridAdapter.getCount() - 1);
					} else
						mGridView.smoothScrollToPosition(position);
				}
			});
		} else {
			if(mListView != null) {
				int position = mListView.getLastVisiblePosition() + 1;
				mListView.post(new Runnable() {
					@Override
					public void run() {
						if (position > mForumListAdapter.getCount()) {
							mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
						} else
							mListView.smoothScrollToPosition(position);
					}
				});
			}
		}
	}
	
	
	@Override
	public void onClick(View view) {
		// Each action case checks the network, reads the adapter position stored in the clicked
		// view's tag, and resolves the post from whichever adapter is active; a missing tag or
		// item ends the case with no message.
		switch (view.getId()) {
		case R.id.app_back:
			this.onBackPressed();
			break;
			
		case R.id.user_post_ll:	{
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(this,R.string.user_not_connected_net,Toast.LENGTH_SHORT).show();
				break;
			}
			
			Object objTag = view.getTag();
			if(objTag == null){
				break;
			}
			
			int position = (Integer) objTag;
			ForumDataInfo info = (ForumDataInfo) (mListView!= null ? mForumListAdapter.getItem(position) : mForumGridAdapter.getItem(position));
			if(info == null){
				return ;
			}
			
			mListView.setSelection(position);
			Intent intent = new Intent();
			intent.setClass(this, ForumCommentsActivity.class);
			intent.putExtra("post_id", info.mID);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			this.startActivity(intent);
		} break;
			
		case R.id.user_like_ll: {
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(this,R.string.user_not_connected_net,Toast.LENGTH_SHORT).show();
				break;
			}
			
			Object objTag = view.getTag();
			if(objTag == null){
				break;
			}
			
			int position = (Integer) objTag;
			ForumDataInfo info = (ForumDataInfo) (mListView!= null ? mForumListAdapter.getItem(position) : mForumGridAdapter.getItem(position));
			if(info == null){
				return ;
			}
			// Sends the like request for this post; the list adapter's like state and played row
			// are also refreshed right away.
			this.setLike(info.mID);
			
			if(mListView != null) {
				mForumListAdapter.chengeLike(info.mID);
				mForumListAdapter.updatePlayItemView(mListView);
			}
		} break;
		
		case R.id.user_forum_ll:{
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(this,R.string.user_not_connected_net,Toast.LENGTH_SHORT).show();
				break;
			}
			
			Object objTag = view.getTag();
			if(objTag == null){
				return ;
			}
			
			int position = (Integer) objTag;
			ForumDataInfo info = (ForumDataInfo) (mListView!= null ? mForumListAdapter.getItem(position) : mForumGridAdapter.getItem(position));
			if(info == null){
				return ;
			}
			
			// Videos play inline in the list; images open in ImageBrowseActivity with the post's
			// data URL.
			if(info.isVideo()){
				if(mListView != null) {
					mForumListAdapter.startPaly(mListView,position);
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ImageBrowseActivity.class);
				intent.putExtra("url", info.getDataUrl());
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				this.startActivity(intent);
			}
			
			if(mListView != null) {
				mForumListAdapter.updateViewPost(info.mID);
			}
		} break;

		case R.id.user_opt_ll: {
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(this,R.string.user_not_connected_net,Toast.LENGTH_SHORT).show();
				break;
			}
			
			Object objTag = view.getTag();
			if(objTag == null){
				return ;
			}
			
			int position = (Integer) objTag;
			ForumDataInfo info = (ForumDataInfo) (mListView!= null ? mForumListAdapter.getItem(position) : mForumGridAdapter.getItem(position));
			if(info == null){
				return ;
			}
			this.setAttention(info.mUserID);
		} break;

		case R.id.user_share:{
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(this,R.string.user_not_connected_net,Toast.LENGTH_SHORT).show();
				break;
			}
			Object objTag = view.getTag();
			if(objTag == null){
				return ;
			}
			
			int position = (Integer) objTag;
			ForumDataInfo info = (ForumDataInfo) (mListView!= null ? mForumListAdapter.getItem(position) : mForumGridAdapter.getItem(position));
			if(info == null){
				return ;
			}
			
			// Private posts cannot be shared; a toast explains and no dialog opens.
			if (!TextUtils.isEmpty(info.mPostStatus) && info.mPostStatus.equals("private")){
				Toast.makeText(this, R.string.share_no_private,Toast.LENGTH_SHORT).show();
				return ;
			}
			
			if(mListView != null) {
				mForumListAdapter.pausePlay();
			}
			
			// A share dialog still showing is closed before the new one replaces it, so
			// mShareDialog tracks at most one.
			if (mShareDialog != null && mShareDialog.isShowing()) {
				mShareDialog.dismiss();
				mShareDialog = null;
			}
			mShareDialog = new ShareDialog(this);
			mShareDialog.setCancelable(false);
			mShareDialog.initUrlDialog(info.mShareUrl, info.getThumbUrl(), !info.isVideo(),
					info.mUserName, info.mContent);
			mShareDialog.show();
		} break;
		
		case R.id.user_extend_down: {
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(this,R.string.user_not_connected_net,Toast.LENGTH_SHORT).show();
				break;
			}
			
			Object objTag = view.getTag();
			if(objTag == null){
				break;
			}
			
			int position = (Integer) objTag;
			ForumDataInfo info = (ForumDataInfo) (mListView!= null ? mForumListAdapter.getItem(position) : mForumGridAdapter.getItem(position));
			if(info == null){
				return ;
			}
			showPopupMenu(view, info , 0);
		} break;
		
		default:
			break;
		}
	}
	
	private void showPopupMenu(View view,final ForumDataInfo info,int type) {
		PopupMenu popupMenu = new PopupMenu(this,view);
		Menu menu = popupMenu.getMenu();
		// type 0 offers download. type 1 offers the visibility switch opposite to the post's
		// status: a private post shows make-public, anything else shows make-private.
		if(type == 0) {
			menu.add(Menu.NONE, MENU_DOWN, 0, R.string.file_down);
		} else if(type == 1) {
			if (!TextUtils.isEmpty(info.mPostStatus) && info.mPostStatus.equals("private")){
				menu.add(Menu.NONE, MENU_PUBLIC, 0, R.string.file_switch_public);
			} else {
				menu.add(Menu.NONE, MENU_RRIVATE, 0, R.string.file_switch_private);
			}
		}
		
		popupMenu.show();
		// The listener captures info, so the chosen action always targets the post the menu was
		// opened for.
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case MENU_DOWN:
					downFile(info);
					break;
				case MENU_RRIVATE:
					setPrivateOrOpen(info.mID, false);
					break;
				case MENU_PUBLIC:
					setPrivateOrOpen(info.mID, true);
					break;
				case MENU_COMMEND:
					commendPostData(info.mID);
					break;
				default:
					break;
				}
				return true;
			}
		});
		popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu popupMenu) {

			}
		});
	}
	
	private void downFile(final ForumDataInfo info){
		// Runs on a plain thread because HttpUtils.downFile blocks; every UI step is posted
		// through mHandler.
		new Thread(){
			public void run() {
				String imageUrl = info.getDataUrl();
				if(TextUtils.isEmpty(imageUrl)){
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(ForumUserPostsActivity.this,R.string.file_down_failed,Toast.LENGTH_SHORT).show();
						}
					});
					return ;
				}
				
				mHandler.post(new Runnable() {
					public void run() {
						ForumUserPostsActivity.this.showProgressDialog();
					}
				});
				
				String savePath = null;
				// The default name is down plus the URL's hash code. The last path segment
				// replaces it when isPlainFileName accepts it, e.g. .../media/clip.mp4 saves as
				// clip.mp4. A URL ending in / gives an empty segment and keeps the hash name, as
				// does a slash only at index 0 or no slash at all.
				String fileName = "down" + imageUrl.hashCode();
				final int i = imageUrl.lastIndexOf("/");
				if(i > 0){
					String urlName = imageUrl.substring(i + 1);
					if(isPlainFileName(urlName)){
						fileName = urlName;
					}
				}
				
				savePath = MainUtils.MEDIA_FOLDER + File.separator + fileName;
				File saveFile = new File(savePath);
				// Any earlier file with the same name is deleted so the download writes a fresh
				// copy.
				if(saveFile.exists()){
					saveFile.delete();
				}
				final boolean success = HttpUtils.downFile(ForumUserPostsActivity.this, imageUrl, savePath);
				mHandler.post(new Runnable() {
					public void run() {
						// The photo update broadcast goes out whether or not the download
						// succeeded, and the progress dialog closes before the result toast.
						Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
						ForumUserPostsActivity.this.sendBroadcast(intent);
						ForumUserPostsActivity.this.hideProgressDialog();
						if(success) {
							Toast.makeText(ForumUserPostsActivity.this,R.string.file_down_successful,Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ForumUserPostsActivity.this,R.string.file_down_failed,Toast.LENGTH_SHORT).show();
						}
					}
				});
			};
		}.start();
		
	}
	
	/**
	 * Accepts only one non-empty name component: not . or .., and no forward slash, backslash or
	 * NUL character, so the joined savePath stays directly inside MEDIA_FOLDER.
	 */
	private static boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}
	
	private void showProgressDialog(){
		// A dialog still showing is dismissed before a new one replaces it.
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		LayoutInflater inflater = LayoutInflater.from(ForumUserPostsActivity.this);
		View viewLogin = inflater.inflate(R.layout.dialog_loading, null);
		TextView tvTitle = (TextView) viewLogin.findViewById(R.id.dialog_msg);
		tvTitle.setText(getText(R.string.prompt_loading));
		
		mProgressDialog = new AlertDialog.Builder(this).create();
		mProgressDialog.setCancelable(false);
		// setContentView comes after show, because AlertDialog installs its own layout when first
		// shown and would replace a view set earlier.
		mProgressDialog.show();
		mProgressDialog.setContentView(viewLogin);
		
		WindowManager.LayoutParams lp = mProgressDialog.getWindow().getAttributes();
		// Dialog width is 7/8 of the screen, e.g. 1080 px gives 945 px.
		lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mProgressDialog.getWindow().setAttributes(lp);
	}
	
	private void hideProgressDialog(){
		// Dismisses without clearing the field; showProgressDialog copes with a stale reference.
		if(mProgressDialog == null){
			return ;
		}
		
		if(mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Fetches one page of the author's works on HttpUtils.sThreadPool and merges it on the main
	 * thread; the page argument is what is sent, while the callback reads m_CurPage to decide
	 * whether to clear.
	 */
	public void getData(final int page) {
		if(mbGetData){
			return ;
		}
		
		HttpUtils.sThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				// Set on the worker thread and cleared only at the end of the main-thread
				// callback, so the flag covers the request and the UI merge.
				mbGetData = true;
				Map<String, String> params = new HashMap<>();
				// author_id is the viewed user and user_id the signed-in viewer; number is fixed
				// at 8 and type at works.
				params.put("author_id", mUserId);
				params.put("user_id", AppPreference.get().getUserId());
				params.put("page", "" + page);
				params.put("number", "8");
				params.put("type", "works");
				
				String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.post.post_user", params);
				List<ForumDataInfo> forumlist = new ArrayList<>();
				// getDataListFormJson fills forumlist and returns ret; a ret of 0 later rolls
				// m_CurPage back.
				int ret = ForumDataInfo.getDataListFormJson(ForumUserPostsActivity.this, result, forumlist);
				// When viewers look at their own posts, each item's mFollow is set to 100 before
				// display.
				if(AppPreference.get().getUserId().equals(mUserId)) {
					for(int i =0;i <forumlist.size();i++){
						forumlist.get(i).mFollow = 100;
					}
				}
				
				final List<ForumDataInfo> finalforumlist = forumlist;
				final int finalret = ret;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListView != null) {
							if (finalforumlist != null && finalforumlist.size() > 0) {
								// List mode clears the adapter and re-adds a header item with
								// mViewType 2 on pages 1, 6, 11 and so on (page % 5 == 1); an
								// empty first page still resets to just the header.
								if(m_CurPage % 5 == 1){
									mForumListAdapter.clear();
									mListView.setSelection(0);
									ForumDataInfo item = new ForumDataInfo();
									item.mViewType = 2;
									mForumListAdapter.addForum(item);
								}
								mForumListAdapter.addForums(finalforumlist);
							} else {
								if(m_CurPage == 1){
									mForumListAdapter.clear();
									mListView.setSelection(0);
									
									ForumDataInfo item = new ForumDataInfo();
									item.mViewType = 2;
									mForumListAdapter.addForum(item);
								}
							}
							
							// A ret of 0 steps the page back, never below 1, e.g. a load-more to
							// page 3 returning 0 leaves m_CurPage at 2, so the next load-more asks
							// for page 3 again.
							if(finalret == 0){
								m_CurPage--;
								if(m_CurPage < 1){
									m_CurPage = 1;
								}
							}
							// Load-more is enabled once the list holds more than the header item.
							if(mForumListAdapter.getCount() > 1){
								mMaterialRefreshLayout.setLoadMore(true);
							}
						} else if (mGridView != null) {
							if (finalforumlist != null && finalforumlist.size() > 0) {
								// Grid mode clears on page 1 and on each page where page % 5 == 1,
								// e.g. page 6 clears so the grid then shows pages 6 onward; an
								// empty later page shows a no-data toast instead.
								if(m_CurPage == 1){
									mForumGridAdapter.clear();
								}
								if(m_CurPage % 5 == 1){
									mForumGridAdapter.clear();
								}
								mForumGridAdapter.addForums(finalforumlist);
							} else if(m_CurPage > 1){
								Toast.makeText(ForumUserPostsActivity.this,R.string.forum_no_data,Toast.LENGTH_SHORT).show();
							}
						
							if(finalret == 0){
								m_CurPage--;
								if(m_CurPage < 1){
									m_CurPage = 1;
								}
							}
							
							if(mForumGridAdapter.getCount() > 1){
								mMaterialRefreshLayout.setLoadMore(true);
							}
						}
						
						// Both refresh indicators stop on every result, the loading overlay is
						// hidden, and mbGetData is cleared so the next request can run.
						mMaterialRefreshLayout.finishRefreshLoadMore();
						mMaterialRefreshLayout.finishRefresh();
						
						ForumUserPostsActivity.this.findViewById(R.id.userview_logining).setVisibility(View.GONE);
						
						mbGetData = false;
					}
				});
			}
		});
	}
	
	/**
	 * Sends a delete request with the stored user name and token; the reply's msg, or the generic
	 * failure text, is toasted, and on code 1 the post is removed from the list adapter.
	 */
	private void removePostData(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("post_id", postid);
				String sret = HttpUtils.submitText("https://api.forum.example/?s=Ucam.post.delete_post", params);
				String errMsg = getResources().getString(R.string.forum_opt_failed);
				int code = 0;
				// An empty reply, or one of 4 characters or fewer, counts as a failure without
				// parsing; optInt reads a missing code as 0, and a missing msg throws and keeps
				// the default text.
				if (!TextUtils.isEmpty(sret) && sret.length() > 4) {
					try {
						JSONObject json = new JSONObject(sret);
						code = json.optInt("code");
						errMsg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				final String fmsg = errMsg;
				final int msgcode = code;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ForumUserPostsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
						if (msgcode == 1) {
							if (mListView != null) {
								mForumListAdapter.deleteForum(postid);
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * Commends a post with the stored device id and fixed product_id, toasts the reply message,
	 * and always broadcasts UPDATE_FORUMVIEW with type 1, whatever the reply code.
	 */
	private void commendPostData(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("type", "commend");
				params.put("post_id", postid);
				params.put("device_id", AppPreference.get().getDeviceId());
				params.put("product_id", "100001");
				String sret = HttpUtils.submitText("https://api.forum.example/?s=Ucam.post.commend", params);
				String errMsg = getResources().getString(R.string.forum_opt_failed);
				int code = 0;
				if (!TextUtils.isEmpty(sret) && sret.length() > 4) {
					try {
						JSONObject json = new JSONObject(sret);
						code = json.optInt("code");
						errMsg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				final String fmsg = errMsg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ForumUserPostsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
						intent.putExtra("type", 1);
						ForumUserPostsActivity.this.sendBroadcast(intent);
					}
				});
			}
		});
	}
	
	/**
	 * Only code 1 reaches the UI: the list adapter flips the like state and the server message is
	 * shown; any other result is dropped without a message.
	 */
	public void setLike(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("post_id", postid);
				params.put("user_id", AppPreference.get().getUserId());
				String sret = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.like", params);
				String errMsg = getResources().getString(R.string.forum_opt_failed);
				int code = 0;
				if (!TextUtils.isEmpty(sret) && sret.length() > 4) {
					try {
						JSONObject json = new JSONObject(sret);
						code = json.optInt("code");
						errMsg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (code == 1) {
					final String fmsg = errMsg;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(mListView != null) {
								mForumListAdapter.chengeLike(postid);
							}
							
							Toast.makeText(ForumUserPostsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Follows the given user. Any positive code broadcasts UPDATE_FORUMVIEW with type 3 straight
	 * from the worker thread. The main thread then toasts the message and, for a positive code,
	 * passes it to the list adapter's updateFollow.
	 */
	public void setAttention(final String userid) {
		HttpUtils.sThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("follow_user_id", userid);
				String sret = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.follow", params);
				String errMsg = getResources().getString(R.string.forum_opt_failed);
				int code = 0;
				if (!TextUtils.isEmpty(sret) && sret.length() > 4) {
					try {
						JSONObject json = new JSONObject(sret);
						code = json.optInt("code");
						errMsg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				
				if(code > 0){
					Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
					intent.putExtra("type", 3);
					ForumUserPostsActivity.this.sendBroadcast(intent);
				}

				final String fmsg = errMsg;
				final int fcode = code;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ForumUserPostsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
						if(fcode > 0) {
							if(mListView != null) {
								mForumListAdapter.updateFollow(userid, fcode);
								mForumListAdapter.updatePlayItemView(mListView);
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * bpublic true sends post_status publish and false sends private; on code 1 the list adapter
	 * records the new state. errMsg starts empty here, so the toast shows the server msg or an
	 * empty text when none was parsed.
	 */
	public void setPrivateOrOpen(final String postid, final boolean bpublic) {
		HttpUtils.sThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("post_id", postid);
				params.put("post_status", !bpublic ? "private":"publish" );
				String sret = HttpUtils.submitText("https://api.forum.example/?s=Ucam.post.update_post", params);
				int code = 0;
				String errMsg = "";
				if (!TextUtils.isEmpty(sret) && sret.length() > 4) {
					try {
						JSONObject json = new JSONObject(sret);
						code = json.optInt("code");
						errMsg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				final String fmsg = errMsg;
				final int fcode = code;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(fcode == 1 && mListView != null) {
							mForumListAdapter.updatePrivteOpen(postid,bpublic);
						}
						
						Toast.makeText(ForumUserPostsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

}
