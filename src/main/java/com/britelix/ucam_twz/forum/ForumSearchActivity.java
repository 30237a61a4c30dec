/*
 * Runs a forum search screen: a keyword typed into the search box, or tapped in a grid of
 * suggested tags, is sent to the server and the matching posts are shown page by page in a list
 * with pull-to-refresh and load-more. Suggested tags are read first from a cached JSON file and
 * then fetched again from the server; when no cache existed, the fresh response fills the grid.
 * All network work runs off the main thread on HttpUtils.sThreadPool or a plain Thread, and
 * results come back through mHandler before views or the adapter are touched. Controls inside each
 * list row report back to onClick, which finds the post from the row position stored in the view's
 * tag. The fields m_CurPage and mbGetData are shared by the refresh callbacks and getData, to
 * track the page and block overlapping loads.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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

public class ForumSearchActivity extends Activity implements View.OnClickListener,
		MaterialRefreshListener {

	/**
	 * Item id of the popup menu's only entry; showPopupMenu's listener compares against it before
	 * calling downFile.
	 */
	private final static int MENU_DOWN = 0x01;

	private EditText mEditText;
	private GridView mGridView;
	private ListView mListView;

	/**
	 * Loading dialog shown while downFile works; showProgressDialog builds a new one each time.
	 */
	private AlertDialog mProgressDialog;

	private ArrayAdapter<String> mArrayAdapter;
	
	/**
	 * Current keyword, read by getData's worker; when it is empty no search request is sent.
	 */
	private String mSearchName;
	
	private ForumDataListAdapter mForumListAdapter;
	/**
	 * One-based number of the page last requested; set to 1 by a new search or refresh, raised by
	 * load-more and lowered again when a load returns code 0.
	 */
	private int m_CurPage = 1;
	private Handler mHandler = new Handler();
	
	private MaterialRefreshLayout mMaterialRefreshLayout;
	
	private ShareDialog mShareDialog;
	/**
	 * True while a getData load is running; it is set on the worker and cleared on the main thread
	 * once the results are applied, and while it is set getData and onRefreshLoadMore return at
	 * once.
	 */
	private boolean mbGetData = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature only works before setContentView, so it is called first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.community_search);
		// Registers the activity with ActivityManager; onDestroy calls finishActivity to remove
		// it.
		ActivityManager.get().addActivity(this);
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

		findViewById(R.id.search_cancle).setOnClickListener(this);
		
		mEditText = (EditText) findViewById(R.id.search_edittext);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search; false is returned so the
				// editor still runs its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!WiFiManager.isNetworkAvailable(ForumSearchActivity.this)) {
						Toast.makeText(ForumSearchActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
						return false;
					}

					// The keyword is read before the field is cleared, and each new search starts
					// again at page 1.
					mSearchName = mEditText.getEditableText().toString();
		            mEditText.setText("");
		            m_CurPage = 1;
		            getData(1);
		            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}
				
				return false;
			}
		});

		mGridView = (GridView) findViewById(R.id.search_mark);
		mArrayAdapter = new ArrayAdapter<String>(this, R.layout.community_search_item);
		mGridView.setAdapter(mArrayAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tapped tag starts the same search as a typed one, but the keyboard is left as
				// it is.
				String value = mArrayAdapter.getItem(position);
				if (!WiFiManager.isNetworkAvailable(ForumSearchActivity.this)) {
					Toast.makeText(ForumSearchActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					return;
				}
				mSearchName = value;
	            mEditText.setText("");
	            m_CurPage = 1;
	            getData(1);
			}
		});
		
		mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.search_refresh);
		mMaterialRefreshLayout.setMaterialRefreshListener(this);
		mMaterialRefreshLayout.setIsOverLay(true);
		
		mListView = (ListView) findViewById(R.id.search_listview);
		mForumListAdapter = new ForumDataListAdapter(this);
		mForumListAdapter.setOnClickListener(this);
		mListView.setAdapter(mForumListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops, playback ends if the row playing video has scrolled out of
				// view; e.g. with rows 3 to 7 visible and the video at row 9, stopPlay is called.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int startPos = view.getFirstVisiblePosition();
					int endPos = view.getLastVisiblePosition();
					long playPos = mForumListAdapter.getPlayPosition();
					if (playPos >= startPos && playPos <= endPos) {
						
					} else {
						if (mForumListAdapter.isPlay()) {
							mForumListAdapter.stopPlay();
						}
					}
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		// If the cache gave tags, the server fetch only refreshes the file; otherwise
		// getSearchMark(true) fills the grid once the download arrives.
		boolean haveMark = updateSearchMark();
		getSearchMark(!haveMark);
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		// On API 25 and lower a system font scale above 1 is clamped to 1 on the shared
		// configuration, e.g. 1.3 becomes 1; smaller scales are kept.
		if (Build.VERSION.SDK_INT <= 25) {
			if (config.fontScale > 1) {
				config.fontScale = 1;
                res.updateConfiguration(config, res.getDisplayMetrics());
			}
		}
		
		return res;
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Above API 25 the base context is wrapped with a configuration whose fontScale is forced
		// to exactly 1, whether the system scale is larger or smaller.
		if (Build.VERSION.SDK_INT <= 25) {
			super.attachBaseContext(newBase);
		}else {
			Configuration config = newBase.getResources().getConfiguration();
			config.fontScale = (float) 1;
			super.attachBaseContext(newBase.createConfigurationContext(config));
		}

	}

	@Override
	protected void onDestroy() {
		// The share dialog is dismissed before the window is destroyed.
		if(mShareDialog != null && mShareDialog.isShowing()) {
			mShareDialog.dismiss();
			mShareDialog = null;
		}
		
		mForumListAdapter.stopPlay();
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Playing video is paused and the adapter's thumbnail thread stopped; onResume restarts
		// neither.
		if (mForumListAdapter.isPlay()) {
			mForumListAdapter.pauseHide();
		}
		mForumListAdapter.stopThumThread();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Looks up the platform's internal title_container id through reflection; if the class or
	 * field lookup throws, obj stays null and null is returned.
	 */
	private View getTitleContainerView() {
		Object obj = null;
		int id = -1;
		try {
			Class<?> cls = Class.forName("com.android.internal.R$id");
			Field field = cls.getField("title_container");
			obj = field.get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (obj != null) {
			id = Integer.parseInt(obj.toString());
			return findViewById(id);
		}
		
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
	    super.onConfigurationChanged(paramConfiguration);
		int orientation = getResources().getConfiguration().orientation;
	    // Landscape hides the search layout and moves video playback into the full-screen video_ll
	    // container; portrait reverses this and returns playback to the list.
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	View title = getTitleContainerView();
	    	if (title != null) {
	    		title.setVisibility(View.GONE);
			}
	    	
	    	findViewById(R.id.search_ll).setVisibility(View.GONE);
			findViewById(R.id.video_ll).setVisibility(View.VISIBLE);
			
			mForumListAdapter.setVideoLayout(findViewById(R.id.video_ll), false);
	    } else if(orientation == Configuration.ORIENTATION_PORTRAIT){// 竖屏
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	View title = getTitleContainerView();
	    	if (title != null) {
	    		title.setVisibility(View.VISIBLE);
			}
	    	
	    	findViewById(R.id.search_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.video_ll).setVisibility(View.GONE);
			
			mForumListAdapter.setVideoLayout(mListView, false);
	    }
    }
	
	@Override
	public void onBackPressed() {
		int orientation = getResources().getConfiguration().orientation;
		// In landscape, Back first rotates to portrait and stays on this screen;
		// onConfigurationChanged then restores the list layout.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
		// A refresh always reloads page 1, so getData clears the list before adding the results.
		m_CurPage = 1;
		getData(m_CurPage);
	}
	
	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
		// Stops the page counter rising while another load is still running.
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
		// Aims one row past the last visible row so new items come into view; e.g. with rows 0 to
		// 7 visible it scrolls to row 8, and a target past the item count is clamped to the last
		// item.
		int fpos = mListView.getLastVisiblePosition() + 1;
		final int position = fpos;
		// Posted so the scroll runs later on the UI thread, after the current callback.
		mListView.post(new Runnable() {
	       @Override
	       public void run() {
	    	   if (position > mForumListAdapter.getCount() ) {
	    		   mListView.smoothScrollToPosition(mForumListAdapter.getCount()-1);
	    	   } else {
	    		   mListView.smoothScrollToPosition(position);
	    	   }
	    	   
	       }
	   });
	}

	@Override
	public void onClick(View v) {
		// Besides the cancel button, every case reads the row position from the clicked view's
		// tag, and checks the network, the tag and the item before acting.
		switch(v.getId()) {
		case R.id.search_cancle:
			onBackPressed();
			break;
		case R.id.user_share: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object obj = v.getTag();
			if (obj == null) {
				return;
			}
			
			int position = (Integer) obj;
			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(position);
			if (info == null) {
				return; 
			}
			
			// Video is paused and any open share dialog dismissed, so only one dialog exists; the
			// third argument is true for posts that are not video.
			mForumListAdapter.pausePlay();
			if(mShareDialog != null && mShareDialog.isShowing()) {
				mShareDialog.dismiss();
				mShareDialog = null;
			}
			
			mShareDialog = new ShareDialog(this);
			mShareDialog.setCancelable(false);
			mShareDialog.initUrlDialog(info.mShareUrl, info.getThumbUrl(), !info.isVideo(), info.mUserName, info.mContent);
			mShareDialog.show();
			}
			break;
		case R.id.user_icon: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object obj = v.getTag();
			if (obj == null) {
				return;
			}
			
			int position = (Integer) obj;
			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(position);
			if (info == null) {
				return; 
			}
			
			Intent intent = new Intent();
			intent.setClass(this, ForumUserPostsActivity.class);
			intent.putExtra("user_id", info.mUserID);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
		}
			break;
		case R.id.user_forum_ll: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object obj = v.getTag();
			if (obj == null) {
				return;
			}
			
			int position = (Integer) obj;
			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(position);
			if (info == null) {
				return; 
			}
			
			// Video posts play inline at their row; other posts open the image browser with the
			// post's data URL. updateViewPost is called in both cases.
			if (info.isVideo()) {
				mForumListAdapter.startPaly(mListView, position);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ImageBrowseActivity.class);
				intent.putExtra("url", info.getDataUrl());
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
			}
			
			mForumListAdapter.updateViewPost(info.mID);
		}
			break;
		case R.id.user_extend_down: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object obj = v.getTag();
			if (obj == null) {
				return;
			}
			
			int position = (Integer) obj;
			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(position);
			if (info == null) {
				return; 
			}
			
			showPopupMenu(v, info);
		}
			break;
		case R.id.user_like_ll: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object obj = v.getTag();
			if (obj == null) {
				return;
			}
			
			int position = (Integer) obj;
			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(position);
			if (info == null) {
				return; 
			}
			
			// The like request is asynchronous, so updatePlayItemView runs before the server
			// answers; setLike updates the like state later, when the request succeeds.
			setLike(info.mID);
			mForumListAdapter.updatePlayItemView(mListView);
		}
			break;
		case R.id.user_opt_ll: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object obj = v.getTag();
			if (obj == null) {
				return;
			}
			
			int position = (Integer) obj;
			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(position);
			if (info == null) {
				return; 
			}
			
			setAttention(info.mUserID);
		}
			break;
		case R.id.user_post_ll: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object obj = v.getTag();
			if (obj == null) {
				return;
			}
			
			int position = (Integer) obj;
			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(position);
			if (info == null) {
				return; 
			}
			
			// Scrolls the list to the row before the comments screen opens.
			mListView.setSelection(position);
			Intent intent = new Intent();
			intent.setClass(this, ForumCommentsActivity.class);
			intent.putExtra("post_id", info.mID);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
		}
			break;
		}
	}
	
	/**
	 * Builds a one-entry popup menu whose only action is downloading the post's file; the click
	 * listener is set after show(), which still works because a click can only come later.
	 */
	private void showPopupMenu(View view, final ForumDataInfo info) {  
		PopupMenu popupMenu = new PopupMenu(this, view);  
		popupMenu.getMenu().add(0, MENU_DOWN, 0, R.string.file_down);
		popupMenu.show();  
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
			@Override  
			public boolean onMenuItemClick(MenuItem item) {  
				int id = item.getItemId();
				if (id == MENU_DOWN) {
					downFile(info);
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
	
	/**
	 * Runs on a new thread. An empty data URL only shows a failure toast. Otherwise the progress
	 * dialog is shown on the main thread, the file is saved under MEDIA_FOLDER and replaces any
	 * file with the same name, and the result is reported back on the main thread.
	 */
	private void downFile(final ForumDataInfo info) {
		Thread down = new Thread() {
			public void run() {
				String download = info.getDataUrl();
				
				if (TextUtils.isEmpty(download)) {
					mHandler.post(new Runnable() {
				    	@Override
				    	public void run() {
				    		Toast.makeText(ForumSearchActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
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
				
				// The file name is the last path segment of the URL, e.g. ".../a/b.jpg" gives
				// "b.jpg"; it falls back to "down" plus the URL's hash when there is no slash past
				// index 0, the segment is empty (a URL ending in "/"), or it is "." or "..".
				String fileName = "down" + download.hashCode();
				int index = download.lastIndexOf("/");
				if (index > 0) {
					String name = download.substring(index + 1);
					if (!TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)) {
						fileName = name;
					}
				}
				
				String path = MainUtils.MEDIA_FOLDER + File.separator + fileName;
				File mFile = new File(path);
				if(mFile.exists())
					mFile.delete();
				
				final boolean downloaded = HttpUtils.downFile(ForumSearchActivity.this, download, path);

				mHandler.post(new Runnable() {
			    	@Override
			    	public void run() {
			    		// The UPDATE_PHOTO broadcast is sent whether or not the download
			    		// succeeded.
			    		Intent it = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
						sendBroadcast(it);
			    		
						hideProgressDialog();
						if (downloaded) {
							Toast.makeText(ForumSearchActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ForumSearchActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
						}
			    	}
			    });
			}
		};
		
		down.start();
	}
	
	private void showProgressDialog() {
		// Any dialog still showing is dismissed first, so a second download does not stack
		// dialogs.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
		TextView content = (TextView)view.findViewById(R.id.dialog_msg);
		content.setText(getText(R.string.prompt_loading));

		mProgressDialog = new AlertDialog.Builder(this).create();
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// The custom content is set after show(), because an AlertDialog builds its own content
		// when it is first shown.
		mProgressDialog.setContentView(view);

		WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
		// The dialog is 7/8 of the screen width, e.g. 945 pixels on a 1080-pixel-wide screen.
		params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mProgressDialog.getWindow().setAttributes(params);
	}
	
	private void hideProgressDialog() {
		if (mProgressDialog == null) {
			return;
		}
		
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Adds tag names to list only when the response's code is 1. It reads the keys "0" to "7" in
	 * order and stops at the first missing key, so it adds at most 8 names, and keys 0, 1 and 3
	 * yield only the first two. Empty names are skipped, and an entry without "name" ends parsing
	 * by JSONException, keeping the names already added.
	 */
	public void getMarkFromJson(String json, List<String> list) {
		if (TextUtils.isEmpty(json) || json.length() < 5 || list == null) {
			return;
		}
		
		if (TextUtils.isEmpty(json) || json.length() <= 4) {
    		return;
    	}
    	
    	try {
    		JSONObject jsonObject = new JSONObject(json);
    		int code = jsonObject.optInt("code");
    		if (code == 1) {
    			for (int i = 0; i < 8; i++) {
    				if (jsonObject.has(""+i)) {
    					JSONObject jsonObj = jsonObject.getJSONObject(""+i);
    					if (jsonObj != null) {
    						String name = jsonObj.getString("name");
    						if (!TextUtils.isEmpty(name)) {
    							list.add(name);
    						}
						}
					} else {
						break;
					}
    			}
    		}
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
	}
	
	/**
	 * Reads the cached tag file on the calling thread and posts the grid update through mHandler,
	 * so the grid is changed on the main thread even when getSearchMark's worker calls it. Returns
	 * true when at least one tag was found.
	 */
	public boolean updateSearchMark() {
		final List<String> list = new ArrayList<String>();
		String json = MainUtils.getJsonText(MainUtils.getCachePath(this) + "/search-mark.json");
		getMarkFromJson(json, list);
		if (list.size() > 0) {
			mHandler.post(new Runnable() {
		    	@Override
		    	public void run() {
		    		mArrayAdapter.clear();
		    		for (int i = 0; i < list.size(); i++) {
		    			mArrayAdapter.add(list.get(i));
					}
		    		mArrayAdapter.notifyDataSetChanged();
		    		
		    		findViewById(R.id.search_mark_ll).setVisibility(View.VISIBLE);
		    	}
		    });
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Fetches the tag list and saves it over the cache only when the response code is 1, so a
	 * failed request leaves the old cache. When update is true, the grid is refilled from the
	 * newly saved file.
	 */
	public void getSearchMark(final boolean update){
    	HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				String file = MainUtils.getCachePath(ForumSearchActivity.this) + "/search-mark.json";
				String url = "https://api.forum-service.example/?s=Ucam.post.search_data";
				String text = null;
				Map<String, String> params = new HashMap<String, String>();
				
				text = HttpUtils.submitText(url, params);
				
				if (!TextUtils.isEmpty(text) && text.length() > 4) {
			    	try {
			    		JSONObject jsonObject = new JSONObject(text);
			    		code = jsonObject.optInt("code");
			    	} catch (JSONException e) {
			    		e.printStackTrace();
			    	}
				}
				
				if (code == 1) {
					MainUtils.saveJsonText(file, text);
				}
				
				if (update && code == 1) {
					updateSearchMark();
				}
			}
		});
    }
	
	/**
	 * Loads page n with 8 posts per page for the current keyword, then applies the results, the
	 * page counter, the refresh state and the visible views on the main thread.
	 */
	public void getData(final int n){
		if (mbGetData) {
			return;
		}
		
    	HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetData = true;
				String text = null;
				String userId = AppPreference.get().getUserId();
				// With an empty keyword no request is made and text stays null.
				if (TextUtils.isEmpty(mSearchName)) {
				} else {			
					String url = "https://api.forum-service.example/?s=Ucam.post.search";
					Map<String, String> params = new HashMap<String, String>();
					params.put("page", n + "");
					params.put("number", "8");
					params.put("name", mSearchName != null ? mSearchName : "");
					params.put("user_id", userId);
					
					text = HttpUtils.submitText(url, params);
				}
				
				final List<ForumDataInfo> list = new ArrayList<ForumDataInfo>();
				final int code = ForumDataInfo.getDataListFormJson(ForumSearchActivity.this, text, list);
				
				mHandler.post(new Runnable() {
			    	@Override
			    	public void run() {
			    				    		
			    		if (list != null && list.size() > 0) {
			    			// The check uses m_CurPage, not n. Pages 1, 6, 11 and so on clear the
			    			// list before adding, so it holds at most five pages; e.g. loading
			    			// page 6 replaces pages 1 to 5.
			    			if (m_CurPage%5 == 1) {
			    				mForumListAdapter.clear();
			    				mListView.setSelection(0);
			    			}
			    			
			    			mForumListAdapter.addForums(list);
						} else {
							Toast.makeText(ForumSearchActivity.this, "无相关内容，换个关键词试试吧", Toast.LENGTH_SHORT).show();
						}
			    			
			    		// Code 0 moves the counter back so the next load-more asks for the same
			    		// page again, never going below 1.
			    		if (code == 0) {
			    			m_CurPage--;
							if (m_CurPage<1) {
								m_CurPage = 1;
							}
						}
			    		
			    		if (mForumListAdapter.getCount() > 0) {
							mMaterialRefreshLayout.setLoadMore(true);
						}
			    		
			    		mMaterialRefreshLayout.finishRefreshLoadMore();
			    		mMaterialRefreshLayout.finishRefresh();
			    		
			    		// The tag grid shows when the result list is empty, and the results show
			    		// when it is not.
			    		if (mForumListAdapter.getCount() > 0) {
			    			findViewById(R.id.search_mark_ll).setVisibility(View.GONE);
							mMaterialRefreshLayout.setVisibility(View.VISIBLE);
						}else {
							findViewById(R.id.search_mark_ll).setVisibility(View.VISIBLE);
							mMaterialRefreshLayout.setVisibility(View.GONE);
						}
			    		
			    		mbGetData = false;
			    	}
			    });
			}
		});
    }
	
	/**
	 * Sends a follow request with the stored user name and token. A response that is too short or
	 * not JSON keeps code 0 and the default failure message. A positive code sends the
	 * UPDATE_FORUMVIEW broadcast with type 3 from the worker, then passes that code to
	 * updateFollow on the main thread. The server's message is shown as a toast in every case.
	 */
	public void setAttention(final String userid){
    	HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				
				String url = "https://api.forum-service.example/?s=Ucam.user.follow";
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("follow_user_id", userid);
				
				String text = HttpUtils.submitText(url, params);
				
				int num = 0;
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(text) && text.length() > 4) {
			    	try {
			    		JSONObject jsonObject = new JSONObject(text);
			    		num = jsonObject.optInt("code");
			    		msg = jsonObject.getString("msg");
			    	} catch (JSONException e) {
			    		e.printStackTrace();
			    	}
				}
				
				// A missing "msg" throws after the code is read, so num keeps its value while msg
				// keeps the default failure text.
				if (num > 0) {
					Intent it = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
					it.putExtra("type", 3);
					sendBroadcast(it);
				}
				
				final String fmsg = msg;
				final int msgcode = num;
				mHandler.post(new Runnable() {
			    	@Override
			    	public void run() {
			    		Toast.makeText(ForumSearchActivity.this, fmsg, Toast.LENGTH_SHORT).show();
			    		
			    		if (msgcode > 0) {
			    			mForumListAdapter.updateFollow(userid, msgcode);
			    			mForumListAdapter.updatePlayItemView(mListView);
			    		}
			    	}
			    });
			}
		});
    }
	
	/**
	 * Sends a like request for the post. Only response codes 1 and 2 count as success; any other
	 * code, or a failed request, returns with no toast and no change to the list.
	 */
	public void setLike(final String postid){
    	HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				
				String url = "https://api.forum-service.example/?s=Ucam.user.like";
				Map<String, String> params = new HashMap<String, String>();
				params.put("post_id", postid);
				params.put("user_id", AppPreference.get().getUserId());
				
				String text = HttpUtils.submitText(url, params);
				int num = 0;
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(text) && text.length() > 4) {
			    	try {
			    		JSONObject jsonObject = new JSONObject(text);
			    		num = jsonObject.optInt("code");
			    		msg = jsonObject.getString("msg");
			    	} catch (JSONException e) {
			    		e.printStackTrace();
			    	}
				}
				
				if (num != 1 && num != 2) {
					return;
				}
				
				final String fmsg = msg;
				mHandler.post(new Runnable() {
			    	@Override
			    	public void run() {
			    		mForumListAdapter.chengeLike(postid);
			    		Toast.makeText(ForumSearchActivity.this, fmsg, Toast.LENGTH_SHORT).show();
			    	}
			    });
			}
		});
    }
}
