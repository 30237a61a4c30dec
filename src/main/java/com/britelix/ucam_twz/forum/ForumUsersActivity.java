/*
 * Shows a paged list of forum users or notices for the user id passed in the launching intent, in
 * one of three modes chosen by the intent's "type" extra. In mode 0 it lists followers, in mode 1
 * followed users, and in mode 2 the signed-in user's notices. getData runs the request on the
 * shared thread pool, then posts the parsed rows back through mHandler to fill the adapter on the
 * UI thread. The page counter and the mbGetData busy flag are shared between that background work
 * and the pull-to-refresh callbacks. Row clicks read the row index from the clicked view's tag.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;
import com.britelix.view.MaterialRefresh.MaterialRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUsersActivity extends Activity implements View.OnClickListener, MaterialRefreshListener
{
	/**
	 * One-based page number of the last page requested; onRefresh resets it to 1 and
	 * onRefreshLoadMore advances it.
	 */
	private int m_CurPage = 1;
	/**
	 * handleMessage does nothing; the handler is used only to post Runnables back onto the thread
	 * that created the activity.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private ForumUserListAdapter mForumListAdapter;
	private ListView mListView;
	private MaterialRefreshLayout mMaterialRefreshLayout;

	private String mUserId;
	/**
	 * Mode taken from the "type" extra, default 0: 0 is followers, 1 is following, 2 is notices.
	 * It selects the title, the request and the row-click action.
	 */
	private int mUserType;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature must be requested before content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.community_usersview);

		ActivityManager.get().addActivity(this);

		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
		// The custom title layout can only be installed after setContentView, which is why it
		// follows it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);

		mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.user_refresh);
		mMaterialRefreshLayout.setMaterialRefreshListener(this);
		mMaterialRefreshLayout.setIsOverLay(true);

		mListView = (ListView) findViewById(R.id.user_listview);

		mForumListAdapter = new ForumUserListAdapter(this);
		mListView.setAdapter(mForumListAdapter);
		mForumListAdapter.setOnClickListener(this);

		Intent intent = getIntent();
		// The list and adapter are already built, but without a user id the screen has nothing to
		// load, so it closes.
		if(intent == null){
			finish();
			return;
		}

		mUserId = intent.getStringExtra("user_id");
		mUserType = intent.getIntExtra("type", 0);
		if(TextUtils.isEmpty(mUserId)){
			finish();
			return;
		}

		if(mUserType == 0){
			((TextView)findViewById(R.id.app_title)).setText(R.string.forum_fensi);
		}else if(mUserType == 1){
			((TextView)findViewById(R.id.app_title)).setText(R.string.forum_guanzhu);
		}else if(mUserType == 2){
			((TextView)findViewById(R.id.app_title)).setText(R.string.forum_user_xxtx);
		}

		m_CurPage = 1;
		getData(m_CurPage);
	}

	@Override
	public Resources getResources()
	{
		Resources oRes = super.getResources();
		Configuration oConfig = oRes.getConfiguration();

		// Covers API 25 and below by forcing fontScale back to 1 on every call; attachBaseContext
		// handles newer versions. Together they keep text at its default size whatever the system
		// font setting.
		if (android.os.Build.VERSION.SDK_INT <= 25 && oConfig.fontScale > 1.0f)
		{ //非默认值
			// The shared Configuration is changed in place, so updateConfiguration is needed for
			// the change to take effect.
			oConfig.fontScale = 1.0f;
			DisplayMetrics dm = oRes.getDisplayMetrics();
			oRes.updateConfiguration(oConfig, dm);
		} 

		return oRes;
	}


	@Override
	protected void attachBaseContext(Context newBase)
	{
		if(Build.VERSION.SDK_INT > 25) {
			Configuration configuration = newBase.getResources().getConfiguration();
			//将字体大小比例重置，不随系统设置的字体变大而变大
			configuration.fontScale = (float) 1;
			//必须加上这句代码，才能生效，字体才不会随系统设置而改变
			Context newContext = newBase.createConfigurationContext(configuration);
			super.attachBaseContext(newContext);
		}else {
			super.attachBaseContext(newBase);
		}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		ActivityManager.get().finishActivity(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs on every pause; onResume only calls super and restarts nothing in the adapter.
		mForumListAdapter.stopThumThread();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout)
	{
		m_CurPage = 1;
		getData(m_CurPage);
	}

	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout)
	{
		// While a fetch is flagged in progress, the page is not advanced, so one load-more gesture
		// cannot skip a page.
		if(mbGetData)
			return;
		m_CurPage++;
		getData(m_CurPage);
	}



	@Override
	public void onFinishRefresh()
	{
		
	}

	@Override
	public void onFinishRefreshLoadMore()
	{
		// Aims one row past the last visible row. When that is beyond the data it clamps to the
		// last index; for example, last visible 20 gives 21, and with a count of 20 it scrolls to
		// 19.
		int position = mListView.getLastVisiblePosition() + 1;
		mListView.post(new Runnable(){
			@Override
			public void run() {
				if(position > mForumListAdapter.getCount()) {
					mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
				}else {
					mListView.smoothScrollToPosition(position);
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId()) {

			case R.id.app_back:
				onBackPressed();
			break;

			case R.id.user_opt:
			{
				Object tag = v.getTag();
				if(tag == null)
					break;
				ForumUserInfo forumUserInfo;
				// The adapter stores the row position as an Integer tag on the clicked view.
				int idx = (Integer) tag;
				forumUserInfo = (ForumUserInfo) mForumListAdapter.getItem(idx);
				if(forumUserInfo == null)
					break;
				// The same button does different things by mode: it opens a follower's posts,
				// toggles following through setAttention, or opens the notice's post comments.
				if(mUserType == 0){
					if(!TextUtils.isEmpty(forumUserInfo.mUserID)){
						Intent intent = new Intent();
						intent.setClass(this, ForumUserPostsActivity.class);
						intent.putExtra("user_id", forumUserInfo.mUserID);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivity(intent);
					}

				}else if(mUserType == 1){
					setAttention(forumUserInfo.mUserID);

				}else if(mUserType == 2){
					if(!TextUtils.isEmpty(forumUserInfo.mPostid)){
						Intent intent = new Intent();
						intent.setClass(this, ForumCommentsActivity.class);
						intent.putExtra("post_id", forumUserInfo.mPostid);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivity(intent);
					}
				}
			}
			break;

			case R.id.user_icon:
			case R.id.user_info_ll:
			{
				Object tag = v.getTag();
				if(tag == null)
					break;
				ForumUserInfo forumUserInfo;
				int idx = (Integer) tag;
				forumUserInfo = (ForumUserInfo) mForumListAdapter.getItem(idx);
				if(forumUserInfo == null || TextUtils.isEmpty(forumUserInfo.mUserID))
					break;
				{
					Intent intent = new Intent();
					intent.setClass(this, ForumUserPostsActivity.class);
					intent.putExtra("user_id", forumUserInfo.mUserID);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
				}
			}
			break;
		}
	}

	private boolean mbGetData = false;
	public void getData(int page)
	{
		if(mbGetData)
			return;

		// The busy flag is set inside the background task and cleared only in the posted UI
		// callback, after the results have been applied.
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetData = true;
				String res = null;
				Map<String, String> params = new HashMap<String, String>();
				params.put("page", "" + page);
				// The page size is 16 rows. For mode 2 the signed-in user's stored credentials are
				// sent in place of mUserId.
				params.put("number", "16");
				if(mUserType == 0){
					params.put("author_id", mUserId);
					params.put("type", "follower");
					res = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.follow_list", params);
				}else if(mUserType == 1){
					params.put("author_id", mUserId);
					params.put("type", "following");
					res = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.follow_list", params);
				}else if(mUserType == 2){
					params.put("username", AppPreference.get().getUserName());
					params.put("usertoken", AppPreference.get().getUserToken());
					res = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.notice", params);
				}

				final List<ForumUserInfo> list = new ArrayList<ForumUserInfo>();
				// If the mode is not 0, 1 or 2, res stays null and that null is what the parser
				// receives.
				final int code = ForumUserInfo.getDataListFormJson(ForumUsersActivity.this, res, mUserType, list);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(list !=null && list.size() > 0){
							if(m_CurPage == 1){
								mForumListAdapter.clear();
							}
							// Pages 1, 6, 11 and so on wipe the list and jump to the top, so at
							// most five pages (80 rows) are held. For example, page 6 gives 6 % 5
							// == 1, so the list restarts with page 6's rows.
							if(m_CurPage % 5 == 1){
								mForumListAdapter.clear();
								mListView.setSelection(0);
							}
							mForumListAdapter.addForums(list);
						}else{
							if(m_CurPage > 1){
								Toast.makeText(ForumUsersActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
							}
						}
						// When the parser returns 0, the counter steps back, never below 1, so the
						// next load-more asks for the same page again.
						if(code == 0){
							m_CurPage--;
							if(m_CurPage < 1)
								m_CurPage = 1;
						}

						// Load-more is switched on once more than one row is shown and is never
						// switched off here.
						if(mForumListAdapter.getCount() > 1){
							mMaterialRefreshLayout.setLoadMore(true);
						}

						if(mForumListAdapter.getCount() > 0){
							findViewById(R.id.users_no_video).setVisibility(View.GONE);
						}else{
							findViewById(R.id.users_no_video).setVisibility(View.VISIBLE);
						}

						// Both finish calls run, since the same callback serves a pull-down
						// refresh and a load-more.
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
	 * Sends a follow request for userid and reports the server's msg in a toast.
	 */
	public void setAttention(final String userid)
	{
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("follow_user_id", userid);
				String res = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.follow", params);

				// A failure message stays the default unless a JSON reply supplies its own msg.
				String msg = getResources().getString(R.string.forum_opt_failed);
				int code = 0;
				// Replies of four characters or fewer are not parsed and leave code at 0.
				if(!TextUtils.isEmpty(res) && res.length() > 4){
					try {
						JSONObject json = new JSONObject(res);
						code = json.optInt("code");
						msg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A positive code makes it broadcast a forum-view update of type 3 and pass the
				// code to the adapter's updateFollow for that user.
				if(code > 0){
					Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
					intent.putExtra("type", 3);
					sendBroadcast(intent);
				}

				final String fmsg = msg;
				final int msgcode = code;
				mHandler.post(new Runnable() {
					@Override
					public void run()
					{
						Toast.makeText(ForumUsersActivity.this, fmsg, Toast.LENGTH_SHORT).show();
						if(msgcode > 0){
							mForumListAdapter.updateFollow(userid, msgcode);
						}
					}
				});
			}
		});
	}

}
