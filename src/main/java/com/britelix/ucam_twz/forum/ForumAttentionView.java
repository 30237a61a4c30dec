/*
 * Shows the forum posts from users the signed-in user follows, as a pull-to-refresh list that
 * loads eight posts per page from the forum server on a shared thread pool and applies the results
 * on the UI thread through mHandler. The hosting activity drives it: createFrame wires views and
 * loads the first page, pauseFrame and resumeFrame follow the activity's lifecycle, updateData
 * marks the list stale, and updateOrientation moves video playback between the list and a
 * full-screen container. Row clicks land in onClick, which opens profiles, comments, image
 * browsing, sharing or a download menu, or sends follow and like requests. The page counter
 * m_CurPage and the busy flag mbGetData are shared between the refresh callbacks and getData's
 * background and UI-thread steps.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.photo.ImageBrowseActivity;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;
import com.britelix.view.MaterialRefresh.MaterialRefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumAttentionView extends FrameLayout implements OnClickListener,MaterialRefreshListener  {

	/**
	 * Menu.FIRST is 1, which matches the item id 1 that showPopupMenu gives its download entry.
	 */
	private static final int MENU_DOWN = Menu.FIRST;

	private Activity mActivity;
	private MaterialRefreshLayout mMaterialRefreshLayout;
	private ListView mListView;
	private ForumDataListAdapter mForumListAdapter;

	private AlertDialog mProgressDialog;
	private ShareDialog mShareDialog;

	/**
	 * One-based page counter that getData's callbacks read at the time they run, so callers set it
	 * before calling getData.
	 */
	private int m_CurPage = 1;
	private boolean mbUpdateData = false;
	
	/**
	 * Created on the thread that builds the view, so every runnable posted to it from worker
	 * threads runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}

	};
	
	/**
	 * True while a page request is in flight; getData and onRefreshLoadMore return early while it
	 * is set, and only the final UI-thread step of getData clears it.
	 */
	public boolean mbGetData = false;
	
	public ForumAttentionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ForumAttentionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must run after the layout's children are inflated and before any other method here, because
	 * they all use the adapter and activity assigned here. The first page is requested only when
	 * both the stored user token and user ID are non-empty.
	 */
	public void createFrame(Activity activity){
		mActivity = activity;

		mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.attention_refresh);
		mMaterialRefreshLayout.setMaterialRefreshListener(this);
		mMaterialRefreshLayout.setIsOverLay(true);

		mListView = (ListView) findViewById(R.id.attention_listview);
		mForumListAdapter = new ForumDataListAdapter(mActivity);
		mForumListAdapter.setOnClickListener(this);
		mListView.setAdapter(mForumListAdapter);
		
		mListView.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// State 0 is the idle state: once scrolling stops, a playing or paused item that
				// is off screen is stopped. Example: rows 3 to 6 visible and the playing item at 8
				// means playback stops.
				if (scrollState == 0) {
					int firstpos = view.getFirstVisiblePosition();
					int lastpos = view.getLastVisiblePosition();
					long playpos = mForumListAdapter.getPlayPosition();
					if (playpos < firstpos || playpos > lastpos) {
						if (mForumListAdapter.isPlay() || mForumListAdapter.isPause()) {
							mForumListAdapter.stopPlay();
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && 
				!TextUtils.isEmpty(AppPreference.get().getUserId())){
			getData(m_CurPage);
		}
	}

	public void destoryFrame(){
		if(mShareDialog != null && mShareDialog.isShowing()){
			mShareDialog.dismiss();
			mShareDialog = null;
		}
	}
	
	/**
	 * Called when the host pauses; stops playback and the adapter's thumbnail work.
	 */
	public void pauseFrame() {
		mForumListAdapter.stopPlay();
		mForumListAdapter.stopThumThread();
	}
	
	/**
	 * Reloads from page 1 only after updateData has marked the list stale; getData clears that
	 * mark when its results are applied.
	 */
	public void resumeFrame() {
		if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && 
				!TextUtils.isEmpty(AppPreference.get().getUserId())){
			 if(mbUpdateData == true){
				 m_CurPage = 1;
				 getData(m_CurPage);
			 }
		}
	}
	
	public void updateData() {
		mbUpdateData = true;
	}
	
	public void updateOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		// Landscape hides the list, sets the window full screen and hands the video to the
		// separate container, while portrait puts it back into the list row.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			findViewById(R.id.attention_refresh).setVisibility(View.GONE);
			findViewById(R.id.attentionvideo_ll).setVisibility(View.VISIBLE);
			mForumListAdapter.setVideoLayout(findViewById(R.id.attentionvideo_ll), false);

		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mActivity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			findViewById(R.id.attention_refresh).setVisibility(View.VISIBLE);
			findViewById(R.id.attentionvideo_ll).setVisibility(View.GONE);
			mForumListAdapter.setVideoLayout(mListView, false);
		}
	}
	
	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
		// Pull-down refresh always restarts at page 1, and page 1 replaces the list contents in
		// getData.
		m_CurPage = 1;
		getData(m_CurPage);
	}

	
	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
		// The page is only advanced when no request is running, so two quick load-more gestures
		// cannot skip a page.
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
		// Scrolls to one row past the last visible one so newly appended rows come into view,
		// falling back to the last row. Example: last visible 7 with 16 rows gives a scroll to row
		// 8.
		final int position = mListView.getLastVisiblePosition() + 1;

		mListView.post(new Runnable() {
			public void run() {
				if(position > mForumListAdapter.getCount()){
					mListView.smoothScrollToPosition(mForumListAdapter.getCount()-1);
				}else{
					mListView.smoothScrollToPosition(position);				
				}
			}
		});
	}
	
	public void setPosition(final int position){
		// Out-of-range positions are ignored; a valid selection is applied 100 ms later on the
		// handler's thread.
		if(position < 0 || position >= mForumListAdapter.getCount()){
			return ;
		}
		mHandler.postDelayed( new Runnable() {
			
			@Override
			public void run() {
				mListView.setSelection(position);
			}
		}, 100 );
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.user_icon:{
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			Object obj = v.getTag();
			if (obj == null)
				return;

			int pos = (Integer) obj;

			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
			if (info == null) {
				return;
			}
			
			Intent intent = new Intent();
			intent.setClass(mActivity, ForumUserPostsActivity.class);
			intent.putExtra("user_id", info.mUserID);
			intent.putExtra("type", 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mActivity.startActivity(intent);
			break;}
		case R.id.user_forum_ll:{
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			Object obj = v.getTag();
			if (obj == null)
				return;

			int pos = (Integer) obj;

			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
			if (info == null) {
				return;
			}
			
			// Videos play inline in the list row, while other posts open the image browser with
			// their data URL; either way the adapter's view count for the post is updated
			// afterwards.
			if(info.isVideo()){
				mForumListAdapter.startPaly(mListView, pos);
			}else{
				Intent intent = new Intent();
				intent.setClass(getContext(), ImageBrowseActivity.class);
				intent.putExtra("url", info.getDataUrl());
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				getContext().startActivity(intent);
			}
			
			mForumListAdapter.updateViewPost(info.mID);
			break;}
		case R.id.user_opt_ll:{
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			Object obj = v.getTag();
			if (obj == null)
				return;

			int pos = (Integer) obj;

			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
			if (info == null) {
				return;
			}
			
			setAttention(info.mUserID);
			break;}
		case R.id.user_like_ll:{
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			Object obj = v.getTag();
			if (obj == null)
				return;

			int pos = (Integer) obj;

			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
			if (info == null) {
				return;
			}
			setLike(info.mID);
			break;}
		case R.id.user_post_ll:{
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}	
			
			Object obj = v.getTag();
			if (obj == null)
				return;

			int pos = (Integer) obj;

			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
			if (info == null) {
				return;
			}
			
			// Selecting the row before opening the comments screen keeps the list on this post
			// when the user returns.
			mListView.setSelection(pos);
			
			Intent intent = new Intent();
			intent.setClass(mActivity, ForumCommentsActivity.class);
			intent.putExtra("post_id", info.mID);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mActivity.startActivity(intent);
			break;}
		case R.id.user_extend_down:{
			if (!WiFiManager.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}	
			
			Object obj = v.getTag();
			if (obj == null)
				return;

			int pos = (Integer) obj;

			final ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
			if (info == null) {
				return;
			}
			showPopupMenu(v, info);
			break;}
		case R.id.user_share:{
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}	
			
			Object obj = v.getTag();
			if (obj == null)
				return;

			int pos = (Integer) obj;

			ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
			if (info == null) {
				return;
			}
			
			// Playback is paused and any open share dialog is replaced, so only one share dialog
			// exists at a time. The third argument is true for non-video posts.
			mForumListAdapter.pausePlay();
			
			if(mShareDialog != null && mShareDialog.isShowing()){
				mShareDialog.dismiss();
				mShareDialog = null;
			}
			
			mShareDialog = new ShareDialog(mActivity);
			mShareDialog.setCancelable(false);
			mShareDialog.initUrlDialog(info.mShareUrl,info.getThumbUrl(),!info.isVideo(),info.mUserName, info.mContent);
			mShareDialog.show();
			break;}
		}
	}
	
	/**
	 * Builds a one-entry menu whose only item starts the download of the post's data file.
	 */
	private void showPopupMenu(View view,final ForumDataInfo info) {
		PopupMenu popup = new PopupMenu(mActivity, view);
		
		popup.getMenu().add(0, 1, 0, R.string.file_down);
		
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(item.getItemId() == MENU_DOWN){
					downFile(info);
				}
				return true;
			}
		});
		
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {			
			@Override
			public void onDismiss(PopupMenu popupMenu) {
			}
		});
	}
	
	/**
	 * Runs on its own thread; toasts, dialog changes and the gallery refresh broadcast are posted
	 * back to the UI thread.
	 */
	private void downFile(final ForumDataInfo info){
		Thread down = new Thread(){
			@Override
			public void run() {
				final String url = info.getDataUrl();
				if(TextUtils.isEmpty(url)){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();				
						}
					});
					return ;
				}
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						showProgressDialog();
					}
				});
				
				// The file name is the URL's last path segment, falling back to "down" plus the
				// URL's hash when that segment is empty, "." or "..". Example:
				// ".../media/clip.mp4" saves as clip.mp4, while a URL ending in "/" uses the hash
				// name.
				String tname = "down" + url.hashCode();
				int index = url.lastIndexOf("/");
				if (index > 0) {
					String last = url.substring(index + 1);
					if (!last.isEmpty() && !last.equals(".") && !last.equals("..")) {
						tname = last;
					}
				}
				
				final String path = MainUtils.MEDIA_FOLDER + File.separator + tname;
				File file = new File(path);
				
				// An existing file with the same name is deleted first so the download does not
				// mix with old contents.
				if(file.exists()){
					file.delete();
				}

				final boolean success = HttpUtils.downFile(mActivity, url, path);				
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// The photo-update broadcast is sent whether or not the download
						// succeeded, and the progress dialog is hidden before the result toast.
						Intent intent =  new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
						mActivity.sendBroadcast(intent);
						hideProgressDialog();
						if(success){
							Toast.makeText(mActivity, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});

			}
		};
		down.start();		
	}
	
	private void showProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		View loadingView = LayoutInflater
				.from(mActivity)
				.inflate(R.layout.dialog_loading, null);

		TextView msgView = (TextView) loadingView.findViewById(R.id.dialog_msg);
		msgView.setText(getResources().getString(R.string.prompt_loading));
		mProgressDialog = new AlertDialog.Builder(mActivity).create();
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// The content view is set after show(), because the alert's own layout is installed when
		// it is first shown and would otherwise replace it.
		mProgressDialog.setContentView(loadingView);
		WindowManager.LayoutParams layoutParams = mProgressDialog.getWindow()
				.getAttributes();
		// The dialog takes seven eighths of the screen width; for example, 1080 pixels gives 945.
		layoutParams.width = 7
				* getResources().getDisplayMetrics().widthPixels / 8;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		mProgressDialog.getWindow().setAttributes(layoutParams);
	}

	private void hideProgressDialog() {
		if (mProgressDialog == null)
			return;

		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Fetches one page of followed-user posts. Page 1 is cached to post_follow.json and replaces
	 * the list, while later pages are appended. The flag checks and the page logic below run in
	 * this order so that the refresh and load-more callbacks see a consistent state.
	 */
	public void getData(int page) {
		if (mbGetData) {
			return;
		}
		
		HttpUtils.sThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				mbGetData = true;
				String cachepath = MainUtils.getCachePath(mActivity);
				String jsonpath = cachepath + "/post_follow.json";
				
				final List<ForumDataInfo> forumlist = new ArrayList<ForumDataInfo>();
				Map<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("page", ""+page);
				nameValuePairs.put("number", "8");
				nameValuePairs.put("type", "follow");
				nameValuePairs.put("user_id", AppPreference.get().getUserId());

				String str = HttpUtils.submitText(	
								"https://api.forum-host.example/?s=Ucam.post.get_posts",
								nameValuePairs);
				
				int code = 0;
				// Responses of four characters or fewer, or ones that fail to parse, leave code at
				// 0 and count as failures.
				if(!TextUtils.isEmpty(str) && str.length() > 4){
					try {
						JSONObject json = new JSONObject(str);
						code = json.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// On page 1 a failed response deletes the cached JSON and empties the list, so
				// stale posts are not shown after a failed refresh.
				if(m_CurPage == 1){
					if(code == 1){
						MainUtils.saveJsonText(jsonpath, str);	
						ForumDataInfo.getDataListFormJson(mActivity, str, forumlist);
					}else{
						File file = new File(jsonpath);
						if(file.exists()){
							file.delete();
						}
						mHandler.post( new Runnable() {
							
							@Override
							public void run() {
								mForumListAdapter.clear();
							}
						});
					}
				}else{
					if(code == 1){
						ForumDataInfo.getDataListFormJson(mActivity, str, forumlist);
					}
				}
				
				final int resultCode = code;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if(forumlist != null && forumlist.size() > 0){
							if(m_CurPage == 1){
								mForumListAdapter.clear();
							}
							// every fifth page starts a fresh list
							if(m_CurPage%5 == 1){
								mForumListAdapter.clear();
							}
							mForumListAdapter.addForums(forumlist);
							if(m_CurPage%5 == 1){
								setPosition(0);
							}
						}else{
							// An empty first page only shows the no-posts placeholder below, while
							// an empty later page also shows a toast.
							if(m_CurPage > 1){
								Toast.makeText(mActivity, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
							}
						}
						// A code of 0 rolls back the page advanced by load-more, clamped at 1.
						// Example: a failed load of page 3 returns the counter to 2, so the next
						// load-more asks for page 3 again.
						if(resultCode == 0){							
							m_CurPage -- ;
							if(m_CurPage < 1){
								m_CurPage = 1;
							}
						}
						// Load-more is enabled only once more than two posts are listed, and it is
						// never disabled here.
						if(mForumListAdapter.getCount() > 2){
							mMaterialRefreshLayout.setLoadMore(true);
						}
						if(mForumListAdapter.getCount() > 0){
							findViewById(R.id.atention_no_video).setVisibility(View.GONE);
						}else{
							findViewById(R.id.atention_no_video).setVisibility(View.VISIBLE);
						}
						
						// Both refresh indicators are finished whichever gesture started the
						// request, and the flags are cleared last so that a new request can start.
						mMaterialRefreshLayout.finishRefreshLoadMore();
						mMaterialRefreshLayout.finishRefresh();
						findViewById(R.id.userview_logining).setVisibility(View.GONE);
						mbUpdateData = false;
						mbGetData = false;
					}
				});
			}
		});
	}

	/**
	 * Sends a follow request for the given user with the stored user name and token. The server's
	 * msg is toasted, or the local failure text when there is no readable response.
	 */
	public void setAttention(final String userid) {

		HttpUtils.sThreadPool.execute(new Runnable() {

			@Override
			public void run() {

				Map<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("username", AppPreference.get().getUserName());
				nameValuePairs.put("usertoken", AppPreference.get().getUserToken());
				nameValuePairs.put("follow_user_id", userid);

				String str = HttpUtils
						.submitText("https://api.forum-host.example/?s=Ucam.user.follow",
								nameValuePairs);
				String msg = mActivity.getResources().getString(R.string.forum_opt_failed);
				int code = 0;
				if (!TextUtils.isEmpty(str) &&str.length() > 4) {
					try {
						JSONObject json = new JSONObject(str);
						code = json.optInt("code");
						msg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				final String finalMsg = msg;
				final int finalCode = code;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(mActivity, finalMsg, Toast.LENGTH_SHORT).show();
						// The adapter receives the raw code, including 0 on failure, and the
						// playing row is redrawn to show the new follow state.
						mForumListAdapter.updateFollow(userid,finalCode);
						mForumListAdapter.updatePlayItemView(mListView);
					}
				});
			}
		});
	}

	/**
	 * Sends a like for the post on behalf of the stored user ID.
	 */
	public void setLike(final String postid) {
		
		HttpUtils.sThreadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("post_id", postid);
				nameValuePairs.put("user_id", AppPreference.get().getUserId());

				String str = HttpUtils
						.submitText("https://api.forum-host.example/?s=Ucam.user.like",
								nameValuePairs);
				
				String msg = getResources().getString(R.string.forum_opt_failed);
				int code = 0;
				if (!TextUtils.isEmpty(str) && str.length() > 4) {
					try {
						JSONObject json = new JSONObject(str);
						code = json.optInt("code");
						msg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Only codes 1 and 2 change the like state and show the server's message; any
				// other result shows nothing.
				if(code == 1 || code == 2){
					final String finalMsg = msg;
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mForumListAdapter.chengeLike(postid);
							Toast.makeText(getContext(), finalMsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
}
