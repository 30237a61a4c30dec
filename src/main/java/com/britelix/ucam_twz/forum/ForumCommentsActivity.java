/*
 * Shows one forum post, its paged comments and the users who liked it, and lets the viewer
 * comment, delete comments, like, share, download the post's file, switch its privacy or recommend
 * it. Each request runs on HttpUtils.sThreadPool or, for downloads, a plain Thread, and its result
 * is applied on the main thread through mHandler.post. getPost fills mForumDataInfo, which the
 * click handlers, the popup menu and finish() then read. m_CurPage and mbGetData tie the refresh
 * callbacks to getData so paging stays in step. onCreate needs a non-empty "post_id" extra, and
 * orientation changes switch the screen between the full page and a full-screen video layout.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.photo.ImageBrowseActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;
import com.britelix.view.MaterialRefresh.MaterialRefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumCommentsActivity extends Activity implements OnClickListener,
		MaterialRefreshListener
{
	/**
	 * Post text view; getPost hides it when the text is empty or equals the literal placeholder
	 * string tested there.
	 */
	public TextView mContent;

	/**
	 * Clickable container holding the thumbnail and play icon; it is hidden while the inline video
	 * frame is shown and made visible again when the player closes.
	 */
	public ViewGroup mThumbView;
	public ImageView mThum;
	public ImageView mPlayIcon;
	
	public ImageView mUserIcon;
	public TextView mUserName;
	public TextView mCity;
	
	public TextView mLikeNum;
	public TextView mLookNum;
	public TextView mPostNum;
	
	/**
	 * Stays null until getPost parses a response, and the thumbnail, like, share and menu handlers
	 * all return early while it is null; finish() adds the type, status and like extras only when
	 * it is set.
	 */
	public ForumDataInfo mForumDataInfo = null;
	/**
	 * Read from the "post_id" extra and sent with the post, comment and like requests; the
	 * activity finishes at once when it is missing or empty.
	 */
	public String		 mPostID;
	/**
	 * Read from the "type" extra, default 0; 1 or 2 switch the title to the detail string, and 1
	 * also hides the comment input, which orientation changes then leave hidden.
	 */
	public int			 mCommentType;
	
	public EditText		mEditText;
	
	/**
	 * Item ids for the popup menu built in showPopupMenu and dispatched in
	 * PopupMenuItemClickListener.
	 */
	private static final int MENU_DOWN     		= 1;
	private static final int MENU_RRIVATE     	= 2;
	private static final int MENU_PUBLIC     	= 3;
	private static final int MENU_COMMEND     	= 4;
    												  
	private MaterialRefreshLayout mMaterialRefreshLayout;
	private ListView 			 mListView;
	private ForumCommentListAdapter mListAdapter;
	
	private ForumCommentLikeUserAdapter mLikeUserAdapter;
	
	private GridView 			 mGridView;
	
	public VideoPlayerView mPlayerView;
	
	/**
	 * 1-based comment page for getData: pull-to-refresh and a posted comment reset it to 1,
	 * load-more adds one, and a parser result of 0 steps it back one.
	 */
	private int		m_CurPage      = 1;	 
	private AlertDialog mProgressDialog   = null;
	private ShareDialog mShareDialog = null;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from worker threads run on
	 * the UI thread; handleMessage is empty because only post() is used.
	 */
	private Handler mHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{

				}
			};

	/**
	 * Busy flags that make getPost and getData return without queuing a second request while one
	 * is still running.
	 */
	private boolean mbGetPost  = false;
	private boolean mbGetData  = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView; the custom title layout is
		// attached afterwards through setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.community_forum_commentsview);
		
		ActivityManager.get().addActivity(this);
		
		MainUtils.setStatusBarColor(ForumCommentsActivity.this, this.getResources().getColor(R.color.app_style_bg));
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.app_title);
		
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		TextView titleTextView = (TextView) findViewById(R.id.app_title);
		titleTextView.setText(R.string.forum_pingleng);
		
		mContent = (TextView) findViewById(R.id.user_context);
		
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// Media area is 16:9 of the shorter screen side, so it fits whichever way the device is
		// held at start; a 1080x1920 screen gives 1080*9/16 = 607 px.
		int height = Math.min(dm.heightPixels, dm.widthPixels)*9/16;
		
		View forumView = findViewById(R.id.user_forum_ll);

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) forumView
				.getLayoutParams();
		layoutParams.height = height;
		forumView.setLayoutParams(layoutParams);
		
		mThumbView = (ViewGroup) findViewById(R.id.user_thumb_ll);
		mThum      = (ImageView) findViewById(R.id.user_thum);
		mPlayIcon  = (ImageView) findViewById(R.id.user_video_play);
		mThumbView.setOnClickListener(this);

		mUserIcon = (ImageView) findViewById(R.id.user_icon);
		mUserName = (TextView)  findViewById(R.id.user_name);
		mCity 	  = (TextView)  findViewById(R.id.user_city);
		
		mLikeNum  = (TextView)  findViewById(R.id.user_like_text);
		mLookNum  = (TextView)  findViewById(R.id.user_look_text);
		mPostNum  = (TextView)  findViewById(R.id.user_post_text);
		
		findViewById(R.id.user_extend_down).setOnClickListener(this);
		findViewById(R.id.user_share).setOnClickListener(this);
		findViewById(R.id.user_like_ll).setOnClickListener(this);
		
		mPlayerView = (VideoPlayerView)findViewById(R.id.user_video);
		mPlayerView.initVideoView(true);
		mPlayerView.initCtrlView(true, true, true, true);
		// For status 10001, and for 10002 unless the player reports replay, the player is closed
		// and the thumbnail takes back the place of the video frame.
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
			
			@Override
			public void onStatus(int what, long arg2) {
				switch( what )
				{
				case 10001:
				{
					mPlayerView.close();
					
					mThumbView.setVisibility(View.VISIBLE);
					findViewById(R.id.user_video_frame_ll).setVisibility(View.GONE);
				}
					break;
				case 10002:
				{
					if( mPlayerView.isRePlay() )
					{
						
					}
					else
					{
						mPlayerView.close();
						
						mThumbView.setVisibility(View.VISIBLE);
						findViewById(R.id.user_video_frame_ll).setVisibility(View.GONE);
					}
				}
					break;
				default:
					break;
				}
			}
		});

		// Player control bar: the play button toggles pause and play, video_maxcanale forces
		// portrait, and video_maxplay flips between landscape and portrait, telling the player the
		// new orientation each time.
		mPlayerView.setOnCtrlListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				switch( v.getId() )
				{
				case R.id.video_play:
				{
					if( mPlayerView.isPlay() )
					{
						mPlayerView.pause();
					}
					else
					{
						mPlayerView.play();
					}
				}
					break;
				case R.id.video_maxcanale:
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
				}
					break;
				case R.id.video_maxplay:
				{
					int orientation = getResources().getConfiguration().orientation;

					if( orientation == Configuration.ORIENTATION_LANDSCAPE ){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						
						mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					}
					else if( orientation == Configuration.ORIENTATION_PORTRAIT ){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
						mPlayerView.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
					}	// 会直接触发 onConfigurationChanged
				}
					break;
				}
			}
			
		});
		
		mEditText = (EditText) findViewById(R.id.user_comment_edit);
		findViewById(R.id.user_comment_send).setOnClickListener(this);
		
		// The keyboard's send action runs the same path as tapping the send button; returning
		// false leaves the editor's default action handling in place.
		mEditText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int action, KeyEvent arg2) {
				if( action == EditorInfo.IME_ACTION_SEND ){
					onClick(findViewById(R.id.user_comment_send));
				}
				return false;
			}
		});
		
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			// Only recolours the send button, white with text and the normal colour when empty;
			// onClick still drops empty content on its own.
			@Override
			public void afterTextChanged(Editable arg0) {
				Button Btn = (Button)findViewById(R.id.user_comment_send);
				if( arg0.length() > 0 ){
					Btn.setTextColor(getResources().getColor(R.color.white));
				}
				else
				{
					Btn.setTextColor(getResources().getColor(R.color.text_normal));
				}
			}
		});
		
		mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.user_comment_refresh);
		mMaterialRefreshLayout.setMaterialRefreshListener(this);  
		mMaterialRefreshLayout.setIsOverLay(true);
		
		mListView = (ListView) findViewById(R.id.user_comment_listview);
		mListAdapter = new ForumCommentListAdapter(this);
		mListAdapter.setOnClickListener(this);
		mListView.setAdapter(mListAdapter);
		
		mGridView = (GridView) findViewById(R.id.user_likegridview);
		mLikeUserAdapter = new ForumCommentLikeUserAdapter(this);
		mLikeUserAdapter.setOnClickListener(this);
		mGridView.setAdapter(mLikeUserAdapter);

		// Intent checks come after the views are wired; finish() here goes through the override
		// below, so the result carries whatever mPostID holds at that moment.
		Intent intent = getIntent();
		if( null == intent ) {
			finish();
			return;
		}
		
		mPostID = intent.getStringExtra("post_id");
		if( TextUtils.isEmpty(mPostID) ) {
			finish();
			return;
		}
		
		mCommentType = intent.getIntExtra("type", 0);
		if( mCommentType == 1 || mCommentType == 2) {
			titleTextView.setText(R.string.forum_detailed);
		}
		
		if( mCommentType == 1 ) {
			findViewById(R.id.user_comment_edit_ll).setVisibility(View.GONE);
		}

		// Three separate requests start side by side on the thread pool: the first comment page,
		// the liker list and the post details, each updating its own part of the screen.
		getData(m_CurPage);
		getLikeUser(mPostID);
		
		getPost();

	}
	
	/**
	 * On API 25 and lower, any font scale above 1.0 is set back to 1.0 and pushed into the
	 * resources, so system font size does not enlarge this layout; the check runs on every
	 * getResources call.
	 */
	@Override
	public Resources getResources() {
	   	final Resources resources = super.getResources();
	    final Configuration configuration = resources.getConfiguration();
	    if (Build.VERSION.SDK_INT <= 25 && configuration.fontScale > 1.0f) {
	        configuration.fontScale = 1.0f;
	        final DisplayMetrics metrics = resources.getDisplayMetrics();
	        resources.updateConfiguration(configuration, metrics);
	    }
	    return resources;
	}
	
	/**
	 * On API levels above 25 the base context is replaced by one built from a configuration with
	 * font scale 1.0, which does the same job as the getResources override does on older levels.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		if (Build.VERSION.SDK_INT <= 25) {
			super.attachBaseContext(newBase);
		} else {
			final Resources res = newBase.getResources();
			Configuration config = res.getConfiguration();
			config.fontScale = 1.0f;

			Context newContext = newBase.createConfigurationContext(config);
			
			super.attachBaseContext(newContext);
		}
	}
	
	/**
	 * Teardown closes the share dialog only if it is showing, hides the progress dialog, stops the
	 * adapter's thumbnail thread, closes the player, asks for portrait if still in landscape and
	 * unregisters from ActivityManager.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if( mShareDialog != null ) {
			if( mShareDialog.isShowing() ) {
				mShareDialog.dismiss();
				mShareDialog = null;
			}
		}
		
		hideProgressDialog();
		
		mListAdapter.stopThumThread();
		
		mPlayerView.close();

		int orientation = getResources().getConfiguration().orientation;
	
		if( orientation == Configuration.ORIENTATION_LANDSCAPE ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		}

		ActivityManager.get().finishActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mPlayerView.onPauseView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mPlayerView.onResumeView();
	}
	
    /**
     * Finds the platform's title_container view through the internal R$id class by reflection; if
     * the lookup fails, the exception is printed and null is returned, and both callers check for
     * null.
     */
    private View getTitleContainerView()
    {
    	View leftView = null;

     	Class<?> rClass;
    	Object id0 = null;
    	try {
    		rClass = Class.forName("com.android.internal.R$id");
    		id0 = rClass.getField("title_container").get(null);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	if( id0 != null ) {
    		leftView = findViewById((Integer) id0);
    	}
    
    	return leftView;
    }
	
	/**
	 * Landscape makes the window full screen, hides the title container and every section around
	 * the media area and stretches that area to the screen height; portrait undoes each step. The
	 * comment input is touched only when mCommentType is not 1, because type 1 keeps it hidden for
	 * good.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int orientation = getResources().getConfiguration().orientation;
	
		if( orientation == Configuration.ORIENTATION_LANDSCAPE ){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View view = getTitleContainerView();
			if( null != view ) {
				view.setVisibility(View.GONE);
			}
			findViewById(R.id.user_comment_like_ll).setVisibility(View.GONE);
			findViewById(R.id.user_comment_listview_ll).setVisibility(View.GONE);
			findViewById(R.id.user_head_ll).setVisibility(View.GONE);
			findViewById(R.id.user_context).setVisibility(View.GONE);
			if( mCommentType != 1 ){
				findViewById(R.id.user_comment_edit_ll).setVisibility(View.GONE);
			}
			
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			View forumView = findViewById(R.id.user_forum_ll);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) forumView.getLayoutParams();
			// Media area takes the whole screen height in landscape, for example 1080 px on a
			// 1920x1080 landscape screen.
			layoutParams.height = dm.heightPixels;
			forumView.setLayoutParams(layoutParams);
			
			mPlayerView.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
		}
		else if( orientation == Configuration.ORIENTATION_PORTRAIT ){
			//取消全屏显示
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			View view = getTitleContainerView();
			if( null != view ) {
				view.setVisibility(View.VISIBLE);
			}
			
			findViewById(R.id.user_comment_like_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.user_comment_listview_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.user_head_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.user_context).setVisibility(View.VISIBLE);
			if( mCommentType != 1 ){
				findViewById(R.id.user_comment_edit_ll).setVisibility(View.VISIBLE);
			}
			
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			// In portrait the width is the short side, so 1080 px wide gives 1080*9/16 = 607 px,
			// the same as the height set in onCreate.
			int height = dm.widthPixels*9/16;

			View forumView = findViewById(R.id.user_forum_ll);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) forumView.getLayoutParams();
			layoutParams.height = height;
			forumView.setLayoutParams(layoutParams);

			mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);		
		}
	}
	
	/**
	 * Back in landscape only turns the screen to portrait; a second back, now in portrait, leaves
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		int orientation = getResources().getConfiguration().orientation;
	
		if( orientation == Configuration.ORIENTATION_LANDSCAPE ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			super.onBackPressed();
		}
	}

	
	/**
	 * Single click handler for the title bar, header views, the send button and the row views of
	 * both adapters, which tag each row view with its position as an Integer.
	 */
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		case R.id.app_back:
			onBackPressed();
			break;
		case R.id.user_thumb_ll:
		{
			// Thumbnail tap before getPost finishes does nothing.
			if( mForumDataInfo == null ) {
				return;
			}
			
			if( mForumDataInfo.isVideo() ) {
				
				// MOV videos and those with mVideoDataType 1 go through downplayopen with the
				// video cache folder; all others are opened directly with an option string
				// carrying the saved hardware-decoding setting.
				if( mForumDataInfo.isVideoMov() 
				|| mForumDataInfo.mVideoDataType  == 1) {
					mPlayerView.downplayopen(mForumDataInfo.getDataUrl(), MainUtils.getCacheVideoPath(this), true);
				}
				else {
					mPlayerView.open(mForumDataInfo.getDataUrl(), "video_hwaccel=" + AppPreference.get().getHwaccel()+";open_datamode=1");
				}	
				
				mThumbView.setVisibility(View.GONE);
				findViewById(R.id.user_video_frame_ll).setVisibility(View.VISIBLE);
			}
			else {
				// Image posts open ImageBrowseActivity with the data URL instead of playing
				// inline.
				Intent intent = new Intent();
				intent.setClass(this, ImageBrowseActivity.class);
				intent.putExtra("url", mForumDataInfo.getDataUrl());
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				this.startActivity(intent);
			}
		}
		break;
		case R.id.user_like_ll:
		{
			if( !WiFiManager.isNetworkAvailable(this) ) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if( mForumDataInfo == null ) {
				return;
			}

			setLike(mForumDataInfo.mID);
		}
			break;
		case R.id.user_share:
		{
			if( !WiFiManager.isNetworkAvailable(this) ) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (mForumDataInfo == null) {
				return;
			}
			
			// Video is paused before sharing; a share dialog still showing is dismissed first, and
			// the new one cannot be cancelled by touching outside it.
			mPlayerView.pause();
			
			if( mShareDialog != null ) {
				if( mShareDialog.isShowing() ) {
					mShareDialog.dismiss();
					mShareDialog = null;
				}
			}
			
			mShareDialog = new ShareDialog(this);
			mShareDialog.setCancelable(false);
			// Share dialog gets the share URL, thumbnail URL, a flag that is true for image posts,
			// the author name and the post text.
			mShareDialog.initUrlDialog(mForumDataInfo.mShareUrl,
										mForumDataInfo.getThumbUrl(),
										!mForumDataInfo.isVideo(),
										mForumDataInfo.mUserName,
										mForumDataInfo.mContent);
			mShareDialog.show();
		}
			break;
		case R.id.user_extend_down:
		{
			if( !WiFiManager.isNetworkAvailable(this) ) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if( mForumDataInfo == null ) {
				return;
			}
			
			showPopupMenu(v, mForumDataInfo);
		}
			break;
		case R.id.user_comment_send:
		{
			if( !WiFiManager.isNetworkAvailable(this) ) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Input is cleared and the keyboard hidden before the empty check, so tapping send
			// with no text still does both.
			String content = mEditText.getText().toString();
			mEditText.setText("");
			
			InputMethodManager imm=((InputMethodManager)this.getSystemService("input_method"));
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			
			if( TextUtils.isEmpty(content) ) {
				return;
			}
			
			putComment(content);
		}
		break;
		case R.id.user_comment_icon:
		{
			// Tag holds the row position set by the adapter; a row without a tag is ignored.
			Object object = v.getTag();
			if (object == null) {
				return;
			}
			
			int position = (Integer) object;
			
			ForumCommentInfo item = (ForumCommentInfo) mListAdapter.getItem(position);
			if( item == null ) {
				return;
			}
			
			Intent intent = new Intent();
			intent.setClass(this, ForumUserPostsActivity.class);
			intent.putExtra("user_id", item.mUserID);
			intent.putExtra("type", 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			this.startActivity(intent);
		}
		break;
		case R.id.like_user_icon:
		{
			if( !WiFiManager.isNetworkAvailable(this) ) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object object = v.getTag();
			if (object == null) {
				return;
			}
			
			int position = (Integer) object;
			
			ForumUserInfo item = (ForumUserInfo) mLikeUserAdapter.getItem(position);
			if( item == null ) {
				return;
			}
			
			Intent intent = new Intent();
			intent.setClass(this, ForumUserPostsActivity.class);
			intent.putExtra("user_id", item.mUserID);
			intent.putExtra("type", 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			this.startActivity(intent);
		}
		break;
		// Deleting needs the network; the comment id from the tapped row is passed to delComment.
		case R.id.user_comment_del:
		{
			
			if( !WiFiManager.isNetworkAvailable(this) ) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Object object = v.getTag();
			if (object == null) {
				return;
			}
			
			int position = (Integer) object;
			
			ForumCommentInfo item = (ForumCommentInfo) mListAdapter.getItem(position);
			if( item == null ) {
				return;
			}
			
			delComment(item.mID);
		}
		break;
		default:
			break;
		}
	}
	
	/**
	 * Pull-to-refresh restarts at page 1, and getData clears the adapter when page 1 arrives.
	 */
	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
		m_CurPage = 1;
		getData(m_CurPage);
	}

	/**
	 * Load-more is dropped while a fetch is running, so the page number never moves ahead without
	 * a matching request.
	 */
	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
		if (mbGetData) {
			return;
		}
		m_CurPage++;
		getData(m_CurPage);
	}
  
	@Override
	public void onFinishRefresh() {
		
	}
	
	/**
	 * After load-more ends, the list scrolls one row past the last visible one, clamped to the
	 * last item when that is past the end; with row 19 last visible and 32 items, it scrolls to
	 * 20.
	 */
	@Override
    public void onFinishRefreshLoadMore() { 
	
		final int position = mListView.getLastVisiblePosition() + 1;
		
		// Posted so the scroll runs after the list has laid out the newly added rows.
		mListView.post(new Runnable() {
            @Override
            public void run() {
				if( position > mListAdapter.getCount() )
				{
					mListView.smoothScrollToPosition(mListAdapter.getCount() - 1);
				}
				else
				{
					mListView.smoothScrollToPosition(position);
				}	
            }
        });
   }

	/**
	 * Loads post details, posts the text and counters to the UI, then on the same worker downloads
	 * the thumbnail and avatar if their local files are missing, and only then posts a second
	 * runnable that decodes those files. If parsing gives null, the activity finishes.
	 */
	public void getPost () {
		if( mbGetPost ){
			return;
		}
		
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetPost = true;
				Map<String, String> params = new HashMap<String, String>();

				params.put("user_id", AppPreference.get().getUserId());
				params.put("post_id", mPostID);
				
				String url = "https://api.forum.example/?s=Ucam.post.get_postdata";
				String html = HttpUtils.submitText(url, params);
				
				mForumDataInfo = ForumDataInfo.getDataInfoFormJson(ForumCommentsActivity.this, html);
				
				if( mForumDataInfo != null ) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if( mForumDataInfo == null ) {
								return;
							}
							
							mUserName.setText(mForumDataInfo.mUserName);
							mCity.setText(mForumDataInfo.mCity);
							mContent.setText(mForumDataInfo.mContent);

							// Content is hidden when empty or equal to the literal placeholder
							// string, and shown otherwise.
							if( TextUtils.isEmpty(mForumDataInfo.mContent) || "空".equals(mForumDataInfo.mContent)){
								mContent.setVisibility(View.GONE);
							}
							else {
								mContent.setVisibility(View.VISIBLE);
							}
							
							// Play icon is hidden for image posts; it is never shown again here,
							// since one activity shows only one post.
							if( !mForumDataInfo.isVideo() ){
								mPlayIcon.setVisibility(View.GONE);
							}
							
							mLikeNum.setText(mForumDataInfo.mLikeNum+"" );
							mLookNum.setText(mForumDataInfo.mLookNum);
							// Comment count is followed by the localised suffix string.
							mPostNum.setText(mForumDataInfo.mPostNum+"" + getResources().getText(R.string.forum_comment_num));
							
							ImageView likeImageView = (ImageView) findViewById(R.id.user_like);
							// Like state is a string, and only the exact value "true" shows the
							// pressed heart.
							if("true".equals(mForumDataInfo.is_like)){
								likeImageView.setImageResource(R.drawable.ic_forum_like_p);
							}
							else
							{
								likeImageView.setImageResource(R.drawable.ic_forum_like_n);
							}
							
							if( mForumDataInfo.mVipType == 1 ){
								findViewById(R.id.user_vip).setVisibility(View.VISIBLE);
							}
							else
							{
								findViewById(R.id.user_vip).setVisibility(View.GONE);
							}
						}
					});
					
					if( !mForumDataInfo.isExistThumb() ){
						Bitmap bitmap = HttpUtils.getBitmap(mForumDataInfo.getThumbUrl());
						if( bitmap != null ){
							// PNG flag is true when the last URL path segment contains "PNG" in
							// any case, for example ".../a.png" gives true; it is passed on to
							// saveBitmap.
							boolean bpng = mForumDataInfo.getThumbUrl().substring(mForumDataInfo.getThumbUrl().lastIndexOf("/")+1).toUpperCase().contains("PNG");
							BitmapUtils.saveBitmap(mForumDataInfo.getThumbPath(), bitmap, bpng);
						}
					}
					
					if( !mForumDataInfo.isExistUserImage() ){
						Bitmap bitmap = HttpUtils.getBitmap(mForumDataInfo.getUserImageUrl());
						if( bitmap != null ){
							boolean bpng = mForumDataInfo.getUserImageUrl().substring(mForumDataInfo.getUserImageUrl().lastIndexOf("/")+1).toUpperCase().contains("PNG");
							BitmapUtils.saveBitmap(mForumDataInfo.getUserImagePath(), bitmap, bpng);
						}
					}
					
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Thumbnails are decoded from the local files at the bounds 960 and
							// 128; if a file is missing or the download failed, the result is null
							// and the current image stays.
							Bitmap bitmap = BitmapUtils.createPictureThumbnail(mForumDataInfo.getThumbPath(), 960, 960);
							if( bitmap != null ){
								mThum.setImageBitmap(bitmap);
							}
							
							bitmap = BitmapUtils.createPictureThumbnail(mForumDataInfo.getUserImagePath(), 128, 128);
							if( bitmap != null ){
								mUserIcon.setImageBitmap(bitmap);
							}
						}
					});

				}
				else
				{
					finish();
				}
				
			   mbGetPost = false;
			}
		});

	}
	
	/**
	 * Requests one page of 16 comments; the parser fills list and returns a code, and the UI
	 * runnable merges the rows and clears mbGetData at its end.
	 */
	public void getData (final int page) {
		
		if( mbGetData ){
			return;
		}
		
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetData = true;
				Map<String, String> params = new HashMap<String, String>();

				params.put("post_id", mPostID);
				params.put("page", page + "");
				params.put("number", "16");
				String url = "https://api.forum.example/?s=Ucam.post.get_comment";
				String html = HttpUtils.submitText(url, params);

				final List<ForumCommentInfo> list = new ArrayList<ForumCommentInfo>();	
				final int code = ForumCommentInfo.getDataListFormJson(ForumCommentsActivity.this, html,list);

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if( list != null && list.size() > 0 ){
							// Page 1 replaces the list, including after a refresh.
							if( m_CurPage == 1 ) {
								mListAdapter.clear();
							}

							// Pages 1, 6, 11 and so on also clear the list and jump to the top, so
							// it holds at most five pages (80 comments) at once; loading page 6
							// leaves only page 6's rows.
							if( m_CurPage % 5 == 1 ) {
								mListAdapter.clear();
								mListView.setSelection(0);
							}

							mListAdapter.addForums(list);
						}
						else
						{
							// Empty result past page 1 shows a no-more-data toast; an empty first
							// page instead shows the no-data view below.
							if (m_CurPage > 1) {
								Toast.makeText(getBaseContext(), R.string.forum_no_data, Toast.LENGTH_SHORT).show();
							}
						}

						// Parser code 0 steps the page back so the next load-more asks for the
						// same page again, with a floor of 0; a failed refresh at page 1 leaves 0,
						// and the next load-more asks for page 1.
						if (code == 0) {
							m_CurPage--;
							if (m_CurPage < 0) {
								m_CurPage = 0;
							}
						}
						
						// Load-more is enabled once the list has more than one row and is never
						// turned off here.
						if( mListAdapter.getCount() > 1 ) {
							mMaterialRefreshLayout.setLoadMore(true);
						}
						
						if( mListAdapter.getCount() > 0 ) {
							findViewById(R.id.user_comment_nodata).setVisibility(View.GONE);
						}
						else
						{
							findViewById(R.id.user_comment_nodata).setVisibility(View.VISIBLE);
						}

						// Both spinners are stopped because the same method serves refresh and
						// load-more; the first-load indicator is hidden, and mbGetData is cleared
						// last.
						mMaterialRefreshLayout.finishRefreshLoadMore();
						mMaterialRefreshLayout.finishRefresh();
						
						findViewById(R.id.userview_logining).setVisibility(View.GONE);
						
						mbGetData = false;
					}
				});         
		   }
		});

	}
	
	/**
	 * Posts a new comment with the saved user name and token; code 1 reloads page 1 and shows the
	 * server's message, and any other code gives no feedback at all.
	 */
	public void putComment (final String content){

		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("post_id", mPostID);
				params.put("content", content);

				String url = "https://api.forum.example/?s=Ucam.post.comment";
				String html = HttpUtils.submitText(url, params);
				
				int code = 0;	
				String msg = getResources().getString(R.string.forum_opt_failed);
				// Empty or very short responses (4 characters or fewer) are not parsed, leaving
				// code 0.
				if (!TextUtils.isEmpty(html) && html.length() > 4)
				{
					try {
						JSONObject json = new JSONObject(html);
						code = json.optInt("code");
						msg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if( code == 1 ){
					m_CurPage = 1;
					getData(m_CurPage);

					final String fmsg = msg;
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getBaseContext(), fmsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		        
	}

	/**
	 * Deletes a comment on the server; code 1 removes it from the adapter by id without fetching
	 * the page again.
	 */
	public void delComment (final String commentid){
	
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("post_id", mPostID);
				params.put("comment_id", commentid);

				String url = "https://api.forum.example/?s=Ucam.post.delete_comment";
				String html = HttpUtils.submitText(url, params);
				
				int code = 0;	
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(html) && html.length() > 4)
				{
					try {
						JSONObject json = new JSONObject(html);
						code = json.optInt("code");
						msg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if( code == 1 ){
					final String fmsg = msg;
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mListAdapter.delForum(commentid);
							
							Toast.makeText(getBaseContext(), fmsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		        
	}
	
	
	/**
	 * Toggles the like on the server. Code 1 marks the post liked and adds one, and code 2 marks
	 * it not liked and subtracts one. Any other code leaves the state as it is but still redraws
	 * the views and shows the message, which defaults to the failure string.
	 */
	public void setLike (final String postid ){
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("post_id", postid);
				params.put("user_id", AppPreference.get().getUserId());
				
				String url = "https://api.forum.example/?s=Ucam.user.like";
				String html = HttpUtils.submitText(url, params);
				
				int code = 0;	
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(html) && html.length() > 4)
				{
					try {
						JSONObject json = new JSONObject(html);
						code = json.optInt("code");
						msg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				final int msgcode = code;
				final String fmsg = msg;
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if( msgcode == 1 ){
							mForumDataInfo.is_like = "true";
							mForumDataInfo.mLikeNum++;
						}
						else if( msgcode == 2 ){
							mForumDataInfo.is_like = "false";
							mForumDataInfo.mLikeNum--;
						}
						
						mLikeNum.setText(mForumDataInfo.mLikeNum+"" );
						ImageView likeImageView = (ImageView) findViewById(R.id.user_like);
						if("true".equals(mForumDataInfo.is_like)){
							likeImageView.setImageResource(R.drawable.ic_forum_like_p);
						}
						else
						{
							likeImageView.setImageResource(R.drawable.ic_forum_like_n);
						}
						
						Toast.makeText(ForumCommentsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
					}
				});
							
			}
		});
						
	}
	
	/**
	 * Loads the users who liked the post; the list is cleared and refilled on the UI thread, and
	 * the whole section is hidden when nobody liked it.
	 */
	public void getLikeUser (final String postid){
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("post_id", postid);
				
				String url = "https://api.forum.example/?s=Ucam.user.get_like";
				String html = HttpUtils.submitText(url, params);
				
				final List<ForumUserInfo> list = new ArrayList<ForumUserInfo>();
				
				ForumUserInfo.getDataListFormJson(ForumCommentsActivity.this, html,3,list);

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mLikeUserAdapter.clear();
						
						if( list.size() > 0 ) {
							mLikeUserAdapter.addForums(list);
							int count = mLikeUserAdapter.getCount();
					        
							// 获取屏幕密度
					        DisplayMetrics displayMetrics = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

					        float density = displayMetrics.density;
							
					        
					        //动态设置组件的属性
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)((count)*25*density), LinearLayout.LayoutParams.MATCH_PARENT);
							mGridView.setLayoutParams(layoutParams);
							
							//列数
							mGridView.setColumnWidth((int)(20*density));
							mGridView.setNumColumns(list.size());
							mGridView.setStretchMode(GridView.NO_STRETCH);
							
							findViewById(R.id.user_comment_like_ll).setVisibility(View.VISIBLE);
						}
						else
						{
							findViewById(R.id.user_comment_like_ll).setVisibility(View.GONE);
						}
					}
				});         
			}
		});
						
	}
	
	
	/**
	 * Every exit returns RESULT_OK with the post id, and with the type, post status and like state
	 * once the post has loaded; overridePendingTransition(0, 0) right after super.finish() drops
	 * the exit animation.
	 */
	@Override
	public void finish() { 
		Intent i =  new  Intent();
		
		i.putExtra("postid", mPostID);
		if( mForumDataInfo != null ) {
			i.putExtra("type", mCommentType);
			i.putExtra("status", mForumDataInfo.mPostStatus);
			i.putExtra("like", mForumDataInfo.is_like);
		}
		
		setResult(Activity.RESULT_OK, i);
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	/** 
     * android弹出菜单popupmenu 
     * @param btn 
     */ 
    private void showPopupMenu(View btn, ForumDataInfo fileInfo) { 
        // 这里的view代表popupMenu需要依附的view 
        PopupMenu popupMenu = new PopupMenu(this, btn); 
        // Download is always offered. The post's owner, matched by user id, gets the opposite of
        // the current status, public when private and private otherwise. Other users get recommend
        // only when that preference is enabled.
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, MENU_DOWN, 0, R.string.file_down);
        
        if( AppPreference.get().getUserId().equals(mForumDataInfo.mUserID)){
        	if( !TextUtils.isEmpty(fileInfo.mPostStatus) 
        			&& fileInfo.mPostStatus.equals("private")){
        		menu.add(Menu.NONE, MENU_PUBLIC, 0, R.string.file_switch_public);	
        	}
    		else
    		{
    			menu.add(Menu.NONE, MENU_RRIVATE, 0, R.string.file_switch_private);
    		}
        	
        }
        else
        {
        	if(AppPreference.get().getCommendpost() ){
        		menu.add(Menu.NONE, MENU_COMMEND, 0, R.string.forum_main_tuijian);	
        	}
        }
         
        popupMenu.show(); 
         
        // Listener is attached after show(), which works because item clicks can only arrive
        // later.
        popupMenu.setOnMenuItemClickListener(new PopupMenuItemClickListener(fileInfo)); 
 
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() { 
            @Override 
            public void onDismiss(PopupMenu menu) { 
            } 
        }); 
    } 
    /** 
     * item的点击事件 
     */ 
    class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener { 
 
        /**
         * Post the menu was opened for, kept so the chosen action targets it.
         */
        private final ForumDataInfo mInfo;

        PopupMenuItemClickListener(ForumDataInfo info) {
            mInfo = info;
        }

        @Override 
        public boolean onMenuItemClick(MenuItem item) { 
           switch (item.getItemId()) { 
           case MENU_DOWN: 
               downFile(mInfo);
               break; 
           case MENU_RRIVATE: 
        	   setPrivateOrOpen(mInfo.mID, false);
               break; 
           case MENU_PUBLIC: 
        	   setPrivateOrOpen(mInfo.mID, true);
               break; 
           case MENU_COMMEND: 
        	   commendPostData(mInfo.mID);
               break; 
           default: 
               break; 
           } 
            return true; 
        } 
    } 

    /**
     * Sends "publish" or "private" as the new status; code 1 updates mPostStatus, so the next menu
     * offers the opposite choice and finish() reports it. Unlike the other requests, the message
     * starts empty here.
     */
    public void setPrivateOrOpen (final String postid, final boolean bpublic){
    	
    	HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("post_id", postid);
				params.put("post_status", bpublic?"publish":"private");
				String url = "https://api.forum.example/?s=Ucam.post.update_post";
				String html = HttpUtils.submitText(url, params);

				int code = 0;	
				String msg = "";
				
				if (!TextUtils.isEmpty(html) && html.length() > 4)
				{
					try {
						JSONObject json = new JSONObject(html);
						code = json.optInt("code");
						msg  = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if( code == 1 ) {
					mForumDataInfo.mPostStatus = bpublic?"publish":"private";
				}
				
				final String fmsg = msg;
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ForumCommentsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
					}
				});
				
			}
		});
    	
    }
    
    /**
     * Recommends the post; the server's message, or the failure string, is shown and an
     * UPDATE_FORUMVIEW broadcast with type 1 is sent whatever the result code.
     */
    private void commendPostData(final String postId) {
    	HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("type", "commend");
				params.put("post_id", postId);
				params.put("device_id", AppPreference.get().getDeviceId());

				params.put("product_id", "100001");
				
				String url = "https://api.forum.example/?s=Ucam.post.commend";
				String html = HttpUtils.submitText(url, params);
				
				int code = 0;	
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(html) && html.length() > 4) {
					try {
						JSONObject json = new JSONObject(html);
						code = json.optInt("code");
						msg = json.getString("msg");
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
				
				final String fmsg = msg;
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ForumCommentsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
						
						Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
						intent.putExtra("type", 1);
						sendBroadcast(intent);
					}
				});
			}
		});
    }
    
    /**
     * Downloads the post's file into MainUtils.MEDIA_FOLDER on its own thread, with the progress
     * dialog shown meanwhile; an empty URL only shows the failure toast.
     */
    private void downFile (final ForumDataInfo info) {
    	new Thread() {
    		@Override
    		public void run() {
    			final String url = info.getDataUrl();
    			if (TextUtils.isEmpty(url)) {
    				mHandler.post(new Runnable() {
    					@Override
    					public void run() {
    						Toast.makeText(ForumCommentsActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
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
    			
    			// Name is the last URL path segment, so ".../clip.mp4" gives "clip.mp4"; with no
    			// slash past index 0, "down" plus the URL's hash code is used.
    			String fileName = "down" + url.hashCode();
    			int index = url.lastIndexOf("/");
    			if (index > 0) {
    				fileName = url.substring(index+1);
    			}
    			
    			final String filePath = MainUtils.MEDIA_FOLDER + File.separator + fileName;
    			File file = new File(filePath);
    			// Existing file of the same name is deleted first so the download starts from an
    			// empty file.
    			if (file.exists()) {
    				file.delete();
    			}
    			
    			final boolean downloaded = HttpUtils.downFile(ForumCommentsActivity.this, url, filePath);

    			mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Photo-update broadcast is sent on success and failure alike, before the
						// dialog is hidden and the outcome toast shown.
						Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
						sendBroadcast(intent);
						
						hideProgressDialog();
    					if (downloaded) {
    						Toast.makeText(ForumCommentsActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
    					}
    					else {
    						Toast.makeText(ForumCommentsActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
    					}
					}
				});
    		}
    	}.start();
    }
    
    /**
     * A dialog already showing is dismissed and replaced; the custom view and window attributes
     * are applied after show(), with the width set to 7/8 of the screen, so 1080 px gives 945 px.
     */
    private void showProgressDialog() {
	   	if( mProgressDialog != null ){
			 if( mProgressDialog.isShowing() ){
				 mProgressDialog.dismiss();
				 mProgressDialog = null;
			 }
		}
   
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
		((TextView)view.findViewById(R.id.dialog_msg)).setText(this.getText(R.string.prompt_loading));
		
		mProgressDialog = new AlertDialog.Builder(this).create();
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		mProgressDialog.setContentView(view);
		//这句话用来设置对话框的大小
		WindowManager.LayoutParams params =mProgressDialog.getWindow().getAttributes();
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		params.width =dm.widthPixels*7/8;
		params.height =ViewGroup.LayoutParams.WRAP_CONTENT;
		
		mProgressDialog.getWindow().setAttributes(params);
	}
	   
	/**
	 * Does nothing when no dialog was ever created; the reference is kept after dismissing.
	 */
	private void hideProgressDialog() {
		if( mProgressDialog == null ){
			return;
		}
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
