/*
 * Shows a paged list of official forum posts in a pull-to-refresh list. Video entries play inline,
 * and other entries open in an image browser. getData runs the request on a shared thread pool,
 * parses the JSON into ForumDataInfo items and posts the result back through mHandler to the
 * adapter on the main thread. mbGetData blocks overlapping requests, and m_CurPage tracks the page
 * being loaded. The first page is cached to a file and reloaded from it when the server code is
 * not 1, and rotation moves the playing video between the list and a fullscreen container.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumOfficialActivity extends Activity implements View.OnClickListener, MaterialRefreshListener {

    private ForumOfficialListAdapter mForumListAdapter;
    private MaterialRefreshLayout mMaterialRefreshLayout;
    private ListView mListView;
    private ShareDialog mShareDialog;

    /**
     * Page last requested. It is reset to 1 on create and on pull-to-refresh, raised by one on
     * load-more, and stepped back by one when a later page returns code 0.
     */
    private int m_CurPage = 1;

    /**
     * The Handler is created during field initialization on the main thread, so getData uses its
     * post() to apply results on the UI thread; handleMessage adds nothing of its own.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * True while a request is in flight. It is set inside the worker task and cleared at the end
     * of the posted UI callback, so getData and onRefreshLoadMore return early until the previous
     * result has been applied.
     */
    private boolean mbGetData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must come before setContentView; the custom title layout itself is
        // applied further down with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // 应用运行时，保持屏幕高亮，不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forum_official);

        // Registers with the app-wide activity tracker; onDestroy removes it again with
        // finishActivity.
        ActivityManager.get().addActivity(this);

        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_official_video);

        mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.official_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);

        mListView = (ListView) findViewById(R.id.official_listview);
        mForumListAdapter = new ForumOfficialListAdapter(this);
        // Item views report clicks to this activity's onClick, which dispatches on user_forum_ll
        // and user_share and reads the row position from the view tag.
        mForumListAdapter.setOnClickListener(this);

        mListView.setAdapter(mForumListAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

                // When scrolling settles, playback stops if the playing row has left the screen.
                // For example, with rows 3 to 8 visible, a video at position 10 is stopped, while
                // one at position 5 keeps playing.
                if (i == SCROLL_STATE_IDLE) {

                    int first = absListView.getFirstVisiblePosition();
                    int last = absListView.getLastVisiblePosition();
                    long position = mForumListAdapter.getPlayPosition();
                    if ((position < first || position > last) && mForumListAdapter.isPlay()) {
                        mForumListAdapter.stopPlay();
                    }

                }

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }

        });

        m_CurPage = 1;
        getData(m_CurPage);
    }

    @Override
    public Resources getResources() {
        // On API 25 and below, a font scale above 1.0 is lowered to 1.0 by updating the shared
        // Resources configuration in place, so large system fonts don't enlarge the layouts. For
        // example, 1.3 becomes 1.0 and 0.85 is kept.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= 25 && config.fontScale > 1.0f) {
            config.fontScale = (float) 1.0;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Above API 25, the base context is wrapped with a configuration whose fontScale is forced
        // to 1.0. Unlike getResources, this also replaces scales below 1.0.
        if (Build.VERSION.SDK_INT > 25) {
            Configuration config = newBase.getResources().getConfiguration();
            config.fontScale = (float) 1.0;
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {

        // Dismisses the share dialog before the activity is torn down, so it isn't left attached
        // to a destroyed window.
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }

        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback and the adapter's thumbnail thread are stopped whenever the activity leaves the
        // foreground; onResume does not restart them.
        mForumListAdapter.stopPlay();
        mForumListAdapter.stopThumThread();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Looks up the framework's internal title_container id by reflection and returns that view
     * from this window, or null when the field, id or view is not found. Both reflection steps
     * catch and print their exceptions, so callers only need a null check.
     */
    private View getTitleContainerView() {

        View localView = null;
        int id = 0;
        Field filed = null;

        try {
            Class<?> localClass = Class.forName("com.android.internal.R$id");
            filed = localClass.getField("title_container");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            if (filed != null) {
                // The id is a static field, so no instance is passed.
                id = (int) filed.get(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (id != 0) {
            localView = findViewById(id);
        }

        return localView;
    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // In landscape, the window goes fullscreen, the title container is hidden and the adapter
        // moves its video into video_ll. In portrait, all of that is reversed and the video goes
        // back into the list.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View view = getTitleContainerView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            findViewById(R.id.video_ll).setVisibility(View.VISIBLE);
            mForumListAdapter.setVideoLayout(findViewById(R.id.video_ll), false);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View view = getTitleContainerView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            findViewById(R.id.video_ll).setVisibility(View.GONE);
            mForumListAdapter.setVideoLayout(mListView, false);

        }

    }

    @Override
    public void onBackPressed() {

        int orientation = getResources().getConfiguration().orientation;
        // In landscape, back only forces portrait so the user leaves fullscreen video first. A
        // second back, now in portrait, closes the activity normally.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        // 刷新

        m_CurPage = 1;
        // Pull-to-refresh restarts from page 1; getData sends no request while another one is
        // still running.
        getData(m_CurPage);
    }

    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        // Checked here as well as in getData so the page counter is not advanced when the request
        // would be skipped.
        if (mbGetData) {
            return;
        }
        // 加载更多

        m_CurPage += 1;
        getData(m_CurPage);

    }

    @Override
    public void onFinishRefresh() {

    }

    @Override
    public void onFinishRefreshLoadMore() {
        // After load-more, scrolls one row past the last visible row, capped at the last item. For
        // example, with 20 items and last visible row 9 it scrolls to 10; with last visible row 19
        // the target 20 is capped to 19. Posting defers the scroll until the list has handled its
        // pending layout.
        int position = mListView.getLastVisiblePosition() + 1;
        mListView.post(new Runnable() {
            @Override
            public void run() {

                if (position > mForumListAdapter.getCount()) {
                    mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
                } else {
                    mListView.smoothScrollToPosition(position);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;

            case R.id.user_forum_ll: {

                // Both item actions need a network connection; without one, a toast is shown and
                // the click ends.
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object obj = view.getTag();
                if (obj == null) {
                    break;
                }

                // The adapter stores the row position as an Integer tag on the clicked view. A
                // missing tag or a missing item ends the action.
                int position = (int) obj;
                ForumDataInfo informationInfo = (ForumDataInfo) mForumListAdapter.getItem(position);
                if (informationInfo == null) {
                    break;
                }

                // Videos play inline in their list row. Other entries open ImageBrowseActivity
                // with the item's data URL in the "url" extra.
                if (informationInfo.isVideo()) {
                    // 播放
                    mForumListAdapter.startPaly(mListView, position);

                } else {
                    Intent broswer = new Intent();
                    broswer.setClass(this, ImageBrowseActivity.class);
                    broswer.putExtra("url", informationInfo.getDataUrl());
                    broswer.setFlags(1048576);
                    startActivity(broswer);

                }
            }

            break;

            case R.id.user_share: {

                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object obj = view.getTag();
                if (obj == null) {
                    break;
                }

                int position = (int) obj;
                ForumDataInfo forumDataInfo = (ForumDataInfo) mForumListAdapter.getItem(position);
                if (forumDataInfo == null) {
                    break;
                }

                // 分享

                mForumListAdapter.pausePlay();
                // Playback is paused rather than stopped, and any share dialog still showing is
                // dismissed so only one exists at a time.
                if (mShareDialog != null && mShareDialog.isShowing()) {
                    mShareDialog.dismiss();
                    mShareDialog = null;
                }

                mShareDialog = new ShareDialog(this);
                // Neither the back key nor a tap outside dismisses the dialog.
                mShareDialog.setCancelable(false);
                // The third argument is true for entries that are not videos.
                mShareDialog.initUrlDialog(forumDataInfo.mShareUrl,
                        forumDataInfo.getThumbUrl(), !forumDataInfo.isVideo(),
                        forumDataInfo.mUserName,
                        forumDataInfo.mContent);
                mShareDialog.show();
            }

            break;

        }

    }

    /**
     * Sends page as the request parameter, but the caching, retry and clearing branches below read
     * m_CurPage.
     */
    public void getData(int page) {

        // Returns without doing anything while mbGetData is true.
        if (mbGetData) {
            return;
        }

        HttpUtils.sThreadPool.execute(new Runnable() {
            public void run() {

                mbGetData = true;

                String url = "https://api.forum.example/?s=Ucam.post.official_post";

                Map<String, String> params = new HashMap<String, String>();
                params.put("page", "" + page);
                // Page size comes from ForumDataInfo.DEF_NUM.
                params.put("number", "" + ForumDataInfo.DEF_NUM);
                params.put("device_id", AppPreference.get().getDeviceId());
                params.put("product_id", "100001");

                String jsonText = HttpUtils.submitText(url, params);

                int res = 0;
                // A response that is empty, four characters or shorter, or not valid JSON leaves
                // res at 0. Only code 1 is treated as success below.
                if (!TextUtils.isEmpty(jsonText) && jsonText.length() > 4) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonText);
                        res = jsonObject.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final List<ForumDataInfo> forumList = new ArrayList<ForumDataInfo>();

                // For page 1, a code-1 response is saved to official_post.json in the cache
                // directory and then parsed; any other code parses the last cached copy instead.
                // For later pages, code 1 is parsed, and code 0 steps m_CurPage back by one (never
                // below 1), so the next load-more asks for the same page again. Any other code
                // leaves both the counter and the list unchanged.
                if (m_CurPage == 1) {
                    String filePath = MainUtils.getCachePath(ForumOfficialActivity.this) + "/official_post.json";
                    if (res == 1) {
                        MainUtils.saveJsonText(filePath, jsonText);

                        ForumDataInfo.getDataListFormJson(ForumOfficialActivity.this, jsonText, forumList);
                    } else {
                        String localJson = MainUtils.getJsonText(filePath);
                        ForumDataInfo.getDataListFormJson(ForumOfficialActivity.this, localJson, forumList);
                    }

                } else if (res == 1) {
                    ForumDataInfo.getDataListFormJson(ForumOfficialActivity.this, jsonText, forumList);
                } else if (res == 0) {

                    m_CurPage -= 1;
                    if (m_CurPage < 1) {
                        m_CurPage = 1;
                    }
                }

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (forumList != null && forumList.size() > 0) {
                            // Page 1 replaces the list. Every fifth page from 1 on (1, 6, 11, ...)
                            // also clears the adapter and jumps to the top, so pages 6 to 10
                            // replace pages 1 to 5 rather than adding to them.
                            if (m_CurPage == 1) {
                                mForumListAdapter.clear();
                            }

                            if (m_CurPage % 5 == 1) {
                                mForumListAdapter.clear();
                                mListView.setSelection(0);
                            }

                            mForumListAdapter.addForums(forumList);
                        } else if (m_CurPage > 1) {
                            Toast.makeText(ForumOfficialActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                        }

                        // Load-more is turned on once the adapter holds more than one item;
                        // nothing here turns it off again.
                        if (mForumListAdapter.getCount() > 1) {
                            mMaterialRefreshLayout.setLoadMore(true);
                        }

                        // Both finish calls run whichever gesture started the load. The loading
                        // view is hidden after the first response arrives.
                        mMaterialRefreshLayout.finishRefreshLoadMore();
                        mMaterialRefreshLayout.finishRefresh();

                        findViewById(R.id.userview_logining).setVisibility(View.GONE);

                        // The flag is cleared last, so a refresh gesture made while this result is
                        // being applied is still ignored.
                        mbGetData = false;
                    }
                });

            }
        });

    }
}
