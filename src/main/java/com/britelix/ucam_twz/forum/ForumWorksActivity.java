/*
 * Shows one user's forum posts in a paged grid, either the posts they wrote (type 0) or the posts
 * they liked (type 1), fetched from the forum API eight per page. getData runs the request on
 * HttpUtils.sThreadPool and posts the parsed list back through mHandler, which fills the adapter,
 * moves m_CurPage back when the server returns code 0, and ends the refresh animations. The grid
 * has an edit mode in which taps check items and a bottom bar deletes the checked ones; long
 * presses and row buttons open popup menus, downloads, share dialogs and comment screens. Every
 * server action (delete, unlike, like, follow, privacy change) posts its outcome back the same
 * way, and mbGetData keeps two page loads from overlapping.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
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

/**
 * Serves as the click listener both for its own title and bottom-bar views and for the row buttons
 * of both adapters, which get this instance through setOnClickListener. It also handles
 * pull-to-refresh and load-more from the MaterialRefreshLayout.
 */
public class ForumWorksActivity extends Activity implements View.OnClickListener,MaterialRefreshListener {

    /**
     * Each list-specific path checks this for null first; in this class it is only read, never
     * assigned, so the grid branch in onCreate is the one that sets things up.
     */
    private ListView mListView = null;
    private ForumDataListAdapter mForumListAdapter = null;

    /**
     * Found in onCreate; when present, it and mForumGridAdapter drive edit mode, multi-delete and
     * the long-press menu.
     */
    private GridView mGridView = null;
    private ForumDataGridAdapter mForumGridAdapter = null;

    private MaterialRefreshLayout mMaterialRefreshLayout;
    /**
     * 1-based number of the page most recently requested. onRefresh resets it to 1,
     * onRefreshLoadMore increments it, and getData's UI step moves it back by one, with a floor of
     * 1, when the response code is 0.
     */
    private int m_CurPage = 1;

    /**
     * Author whose posts are listed, read from the "user_id" extra; onCreate finishes the activity
     * when it is missing or empty.
     */
    private String mUserId;
    /**
     * 0 lists the author's works and 1 lists the posts they liked. Any other value sets neither a
     * title nor a request "type" parameter, and the delete paths do nothing for it.
     */
    private int    mUserType;
    private ShareDialog mShareDialog;

    /**
     * Loading dialog shared by the delete and download flows; showProgressDialog replaces any
     * showing one, so at most one is visible.
     */
    private AlertDialog mProgressDialog;
    /**
     * Custom confirmation dialog reused by the bulk-delete and single-delete flows; any showing
     * instance is dismissed before a new one is built, and onPause dismisses it.
     */
    private AlertDialog mPopDialog = null;

    /**
     * Item ids for the PopupMenu built in showPopupMenu; its click listener switches on them.
     */
    private static final int MENU_OPEN      = 1;
    private static final int MENU_DOWN      = 2;
    private static final int MENU_RRIVATE   = 3;
    private static final int MENU_PUBLIC    = 4;
    private static final int MENU_COMMEND   = 5;
    private static final int MENU_DELETE    = 6;

    /**
     * handleMessage is empty: the handler is only used with post and postDelayed to run work on
     * the thread that built the activity, which is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * True while a page request is in flight. getData and onRefreshLoadMore return early while it
     * is set; it is set on the pool thread and cleared at the end of the UI step.
     */
    private boolean mbGetData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_worksview);

        // Registers with the shared ActivityManager; onDestroy calls finishActivity on the same
        // object for this instance.
        ActivityManager.get().addActivity(this);

        MainUtils.setStatusBarColor(this,getResources().getColor(R.color.app_style_bg));

        // The custom title layout can only be installed once the content view exists; the back
        // button inside it routes to onClick.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);

        mMaterialRefreshLayout = (MaterialRefreshLayout)findViewById(R.id.user_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        // The refresh layout's listener is this activity, so pull-down calls onRefresh and pull-up
        // calls onRefreshLoadMore.
        mMaterialRefreshLayout.setIsOverLay(true);

        mGridView = (GridView) findViewById(R.id.user_gridview);

        Intent intent = getIntent();
        // Without an intent there is no author to show, so the screen closes before any adapter or
        // request is created.
        if (intent == null) {
            finish();
            return;
        }
        mUserId = intent.getStringExtra("user_id");
        mUserType = intent.getIntExtra("type",0);
        if (TextUtils.isEmpty(mUserId)) {
            finish();
            return;
        }
        // The title depends on the mode: works for 0, likes for 1.
        if (mUserType == 0) {
            TextView textView = findViewById(R.id.app_title);
            textView.setText(R.string.forum_zuoping);
        } else if (mUserType == 1) {
            TextView textView = findViewById(R.id.app_title);
            textView.setText(R.string.forum_xihuan);
        }
        if (mGridView != null) {
            // The title's menu icon toggles grid edit mode through onClick.
            ImageView imageView = findViewById(R.id.app_menu);
            imageView.setImageResource(R.drawable.ic_photo_edit);
            imageView.setOnClickListener(this);
            mForumGridAdapter = new ForumDataGridAdapter(this);
            mForumGridAdapter.setOnClickListener(this);
            mGridView.setAdapter(mForumGridAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final ForumDataInfo info = (ForumDataInfo) mForumGridAdapter.getItem(position);
                    if (info == null) return;

                    // In edit mode a tap only flips the item's check flag, which getCheckList
                    // later collects; otherwise it opens the post's comments.
                    if (mForumGridAdapter.isEdit()) {
                        info.mbCheck = !info.mbCheck;
                        mForumGridAdapter.notifyDataSetChanged();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(ForumWorksActivity.this, ForumCommentsActivity.class);
                        intent.putExtra("post_id", info.mID);
                        // Sends 1 for works and 2 for likes; ForumCommentsActivity returns the
                        // same value as "type" so onActivityResult knows which field to test.
                        intent.putExtra("type",mUserType == 0 ? 1 : 2);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Request code 1 is the only code onActivityResult acts on.
                        startActivityForResult(intent, 1);
                    }
                }
            });
            mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final ForumDataInfo info = (ForumDataInfo) mForumGridAdapter.getItem(position);
                    if (info == null) return false;

                    // Index 3 builds the open/download/delete menu in showPopupMenu; returning
                    // true stops the tap from also firing onItemClick.
                    showPopupMenu(view,info,3);
                    return true;
                }
            });
            // Select-all and delete buttons of the edit bar (opt_video), which is only visible in
            // edit mode.
            findViewById(R.id.opt_video_select).setOnClickListener(this);
            findViewById(R.id.opt_video_del).setOnClickListener(this);
        } else if (mListView != null) {
            // The list layout has no edit mode, so the title menu icon is hidden.
            findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
            mForumListAdapter = new ForumDataListAdapter(this);
            mForumListAdapter.setOnClickListener(this);
            mListView.setAdapter(mForumListAdapter);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // When scrolling stops, playback is stopped if the playing row is off screen.
                    // For example, with rows 3 to 7 visible and row 9 playing, 9 > 7 so stopPlay
                    // is called; with row 5 playing nothing happens.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        int first = view.getFirstVisiblePosition();
                        int last  = view.getLastVisiblePosition();
                        long playIndex = mForumListAdapter.getPlayPosition();
                        if ((playIndex < first || playIndex > last) &&  mForumListAdapter.isPlay()) {
                            mForumListAdapter.stopPlay();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
        // The first load always starts at page 1, and getData clears the adapter for it.
        m_CurPage = 1;
        getData(m_CurPage);
    }

    // Caps the font scale at 1.0 so the layouts are not enlarged by system settings
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Older API levels lower the scale on each getResources call; newer ones get it once in
        // attachBaseContext.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && config.fontScale > 1.0) {
            config.fontScale = 1.0f;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 26 on, the base context is swapped for one built from a configuration with
        // fontScale 1.0, so every resource lookup already uses the fixed scale.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1.0f;
            Context context = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        // The share dialog is dismissed before super.onDestroy so it is not left attached to a
        // finished window.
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
        // Leaving the screen stops playback and the thumbnail thread in list mode, and in grid
        // mode quits edit mode and hides the edit bar, so the grid shows normally when the user
        // returns.
        if (mListView != null) {
            mForumListAdapter.stopPlay();
            mForumListAdapter.stopThumThread();
        }
        if (mGridView != null) {
            mForumGridAdapter.setEdit(false);
            findViewById(R.id.opt_video).setVisibility(View.GONE);
        }
        // The confirmation dialog is dropped as well; its confirm action would otherwise run
        // against a paused screen.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mGridView != null) {
            // Only results from the comments screen (request code 1) with data are used. A post
            // that turned private in works mode, or that is no longer liked in likes mode, is
            // removed from the grid.
            if (requestCode == 1 && data != null) {
                String postID = data.getStringExtra("postid");
                int type      = data.getIntExtra("type", 0);
                String status = data.getStringExtra("status");
                String like   = data.getStringExtra("like");
                if (!TextUtils.isEmpty(postID)) {
                    // Type 1 is works mode: the returned "status" decides.
                    if (type == 1 && !TextUtils.isEmpty(status) && "private".equals(status)) {
                        mForumGridAdapter.deleteForum(postID);
                    }
                    // Type 2 is likes mode: any "like" value other than "true" counts as unliked,
                    // including a missing one.
                    if (type == 2 && !TextUtils.isEmpty(like) && !"true".equals(like)) {
                        mForumGridAdapter.deleteForum(postID);
                    }
                    // After a removal the empty placeholder is shown again if the grid has become
                    // empty.
                    if (mForumGridAdapter.getCount() > 0) {
                        findViewById(R.id.works_no_video).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    // Finds the system title container through the internal R$id class
    private View getTitleContainerView() {
        View title = null;
        Class<?> decorView = null;
        Object titleContainer = null;

        try{
            // Reads the id constant of the internal title container by reflection; any failure
            // (class or field missing, access denied) is printed and leaves titleContainer null,
            // so the method returns null.
            decorView = Class.forName("com.android.internal.R$id");
            Field field = decorView.getField("title_container");
            titleContainer = field.get(null);
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (titleContainer != null) {
            // The static field holds an int id, so the Integer is unboxed for findViewById.
            title = findViewById((int)titleContainer);
        }
        return title;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int o = getResources().getConfiguration().orientation;
        // Landscape goes fullscreen: the window flag is set, the title and refresh layout are
        // hidden, and the separate uservideo_ll container is shown and given to the list adapter
        // as the video host.
        if (o == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View view = getTitleContainerView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            findViewById(R.id.user_refresh).setVisibility(View.GONE);
            findViewById(R.id.uservideo_ll).setVisibility(View.VISIBLE);
            if (mListView != null) {
                mForumListAdapter.setVideoLayout(findViewById(R.id.uservideo_ll), false);
            }
        } else if (o == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait reverses every landscape step and hands the list view back to the adapter
            // as the video host.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View view = getTitleContainerView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.user_refresh).setVisibility(View.VISIBLE);
            findViewById(R.id.uservideo_ll).setVisibility(View.GONE);
            if (mListView != null)
                mForumListAdapter.setVideoLayout(mListView, false);
        }
    }

    @Override
    public void onBackPressed() {
        int o = getResources().getConfiguration().orientation;
        // In landscape, back rotates the screen to portrait instead of closing it; a second press
        // in portrait finishes the activity.
        if (o == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        // Pull-to-refresh always restarts from page 1, which makes getData clear the adapter
        // before adding.
        m_CurPage = 1;
        getData(m_CurPage);
    }

    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        // While a load is running the page counter is left alone, so a second pull-up cannot skip
        // a page.
        if (mbGetData) {
            return;
        }
        m_CurPage++;
        getData(m_CurPage);
    }

    @Override
    public void onFinishRefreshLoadMore() {
        if (mGridView != null) {
            // Scrolls one row past the last visible one so the new page comes into view, clamped
            // to the last item when that goes past the count. For example, last visible 7 gives 8;
            // with 20 items it scrolls to 8, with 6 items it scrolls to 5. It is posted so it runs
            // after pending layout.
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
        } else if (mListView != null) {
            final int position = mListView.getLastVisiblePosition() + 1;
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
    }

    @Override
    public void onFinishRefresh() {

    }

    @Override
    public void onClick(View v) {
        // Ids come both from this activity's views and from the adapters' row views; row views
        // carry their adapter position as an Integer tag.
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.app_menu:
                // The edit bar is shown exactly while the grid is in edit mode; each branch sets
                // both together.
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
                // The network check comes before the checked items are read, so offline the edit
                // mode and selection stay as they are.
                if (!WiFiManager.isNetworkAvailable(ForumWorksActivity.this)) {
                    Toast.makeText(ForumWorksActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mGridView != null) {
                    final ArrayList<String> list = mForumGridAdapter.getCheckList();
                    // With nothing checked the tap is ignored and edit mode stays on.
                    if (list.size() < 1) return;

                    // Edit mode ends before the server calls, so the checked items can no longer
                    // be toggled while deletion is under way.
                    mForumGridAdapter.setEdit(false);
                    findViewById(R.id.opt_video).setVisibility(View.GONE);

                    // Deleting own works asks for confirmation first; removing likes runs at once.
                    if (mUserType == 0) {
                        if (mPopDialog != null && mPopDialog.isShowing()) {
                            mPopDialog.dismiss();
                            mPopDialog = null;
                        }
                        View layout = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
                        TextView title = (TextView) layout.findViewById(R.id.dialog_title);
                        TextView msg = (TextView) layout.findViewById(R.id.dialog_msg);
                        TextView cancel = (TextView) layout.findViewById(R.id.dialog_bt1);
                        TextView confirm = (TextView) layout.findViewById(R.id.dialog_bt2);

                        cancel.setText(R.string.prompt_cancel);
                        confirm.setText(R.string.prompt_yes);
                        title.setText(R.string.prompt_tishi);
                        msg.setText(R.string.forum_delpostworks);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPopDialog.dismiss();
                            }
                        });
                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirm shows the loading dialog, and after 500 ms schedules the
                                // removals and hides it again; the removal requests themselves are
                                // spaced out later by removePostDataList.
                                mPopDialog.dismiss();
                                showProgressDialog();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        removePostDataList(list);
                                        hideProgressDialog();
                                    }
                                }, 500);
                            }
                        });
                        // setContentView is called after show() because AlertDialog installs its
                        // own content when first shown, which would replace a layout set earlier;
                        // the window size is set after show for the same reason.
                        mPopDialog = (new AlertDialog.Builder(this).create());
                        mPopDialog.show();
                        mPopDialog.setContentView(layout);
                        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
                        // The dialog is 7/8 of the screen width, for example 945 px on a 1080 px
                        // wide screen, with height fitted to the content.
                        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        mPopDialog.getWindow().setAttributes(params);
                    } else if (mUserType == 1) {
                        // In likes mode the checked posts are unliked without confirmation, with
                        // the same 500 ms loading step.
                        showProgressDialog();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                removeLikeDataList(list);
                                hideProgressDialog();
                            }
                        }, 500);
                    }
                }
                break;
            case R.id.user_extend_down: {
                if (!WiFiManager.isNetworkAvailable(ForumWorksActivity.this)) {
                    Toast.makeText(ForumWorksActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A row without a position tag is ignored; the tag is unboxed to the adapter
                // position.
                Object o = v.getTag();
                if (o == null) return;
                int pos = (int) o;

                // The position indexes whichever adapter is active; a null item (for example a
                // position that no longer exists) ends the handler.
                final ForumDataInfo info =(ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos) : mForumGridAdapter.getItem(pos));
                if (info == null) return;
                // Index 0 builds the download menu, plus the private/public switch when the viewer
                // owns these works.
                showPopupMenu(v,info,0);
            }
            break;
            case R.id.user_forum_ll: {
                if (!WiFiManager.isNetworkAvailable(ForumWorksActivity.this)) {
                    Toast.makeText(ForumWorksActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    return;
                }
                Object o = v.getTag();
                if (o == null) return;
                int pos = (int) o;
                final ForumDataInfo info = (ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos) : mForumGridAdapter.getItem(pos));
                if (info == null) return;
                // Videos play inline, and only in list mode; images open ImageBrowseActivity with
                // the data URL.
                if (info.isVideo()) {
                    if (mListView != null) {
                        mForumListAdapter.startPaly(mListView, pos);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(ForumWorksActivity.this, ImageBrowseActivity.class);
                    intent.putExtra("url", info.getDataUrl());
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }
            break;
            case R.id.user_icon: {
                if (!WiFiManager.isNetworkAvailable(ForumWorksActivity.this)) {
                    Toast.makeText(ForumWorksActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    return;
                }
                Object o = v.getTag();
                if (o == null) return;
                int pos = (int) o;
                final ForumDataInfo info =(ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos) : mForumGridAdapter.getItem(pos));
                if (info == null) return;

                Intent intent = new Intent();
                intent.setClass(ForumWorksActivity.this, ForumUserPostsActivity.class);
                // Opens the post author's own post list.
                intent.putExtra("user_id",info.mUserID);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
            break;
            case R.id.user_post_ll: {
                if (!WiFiManager.isNetworkAvailable(ForumWorksActivity.this)) {
                    Toast.makeText(ForumWorksActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    return;
                }
                Object o = v.getTag();
                if (o == null) return;
                int pos = (int) o;
                final ForumDataInfo info = (ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos) : mForumGridAdapter.getItem(pos));
                if (info == null) return;
                if (mListView != null) {
                    // In list mode the tapped row is scrolled to the top before the comments
                    // screen opens; here the comments screen is started without a request code, so
                    // onActivityResult is not involved.
                    mListView.setSelection(pos);
                }
                Intent intent = new Intent();
                intent.setClass(ForumWorksActivity.this, ForumCommentsActivity.class);
                intent.putExtra("post_id", info.mID);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
            break;
            case R.id.user_like_ll: {
                if (!WiFiManager.isNetworkAvailable(ForumWorksActivity.this)) {
                    Toast.makeText(ForumWorksActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    return;
                }
                Object o = v.getTag();
                if (o == null) return;
                int pos = (int) o;
                final ForumDataInfo info =(ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos) : mForumGridAdapter.getItem(pos));
                if (info == null) return;
                // The like request runs in the background while the adapter's like state is
                // changed at once, so the row updates without waiting for the server.
                setLike(info.mID);
                if (mListView != null) {
                    mForumListAdapter.chengeLike(info.mID);
                    mForumListAdapter.updatePlayItemView(mListView);
                } else if (mGridView != null) {
                    mForumGridAdapter.chengeLike(info.mID);
                }
            }
            break;
            case R.id.user_opt_ll: {
                if (!WiFiManager.isNetworkAvailable(ForumWorksActivity.this)) {
                    Toast.makeText(ForumWorksActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    return;
                }
                Object o = v.getTag();
                if (o == null) return;
                int pos = (int) o;
                final ForumDataInfo info =(ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos) : mForumGridAdapter.getItem(pos));
                if (info == null) return;
                // Works mode asks before deleting the post through removePostData; likes mode
                // instead follows the post's author.
                if (mUserType == 0) {
                    (new AlertDialog.Builder(this)).setMessage(info.mbVideo ? R.string.forum_delpostvideo : R.string.forum_delpostpic)
                    .setPositiveButton(R.string.prompt_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removePostData(info.mID);
                        }
                    }).setNegativeButton(R.string.prompt_no, null).show();
                } else {
                    setAttention(info.mUserID);
                }
            }
            break;
            case R.id.user_share: {
                if (!WiFiManager.isNetworkAvailable(ForumWorksActivity.this)) {
                    Toast.makeText(ForumWorksActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    return;
                }
                Object o = v.getTag();
                if (o == null) return;
                int pos = (int) o;
                final ForumDataInfo info =(ForumDataInfo) (mListView != null ? mForumListAdapter.getItem(pos) : mForumGridAdapter.getItem(pos));
                if (info == null) return;

                // Private posts cannot be shared; the user only sees a toast.
                if (!TextUtils.isEmpty(info.mPostStatus) && info.mPostStatus.equals("private")) {
                    Toast.makeText(ForumWorksActivity.this, R.string.share_no_private, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mListView != null) {
                    // List playback pauses so it does not keep running under the share dialog.
                    mForumListAdapter.pausePlay();
                }
                // Any share dialog still showing is closed and replaced, so only one exists; it is
                // not cancelable and must be closed through its own controls.
                if (mShareDialog != null && mShareDialog.isShowing()) {
                    mShareDialog.dismiss();
                    mShareDialog = null;
                }
                mShareDialog = new ShareDialog(this);
                mShareDialog.setCancelable(false);
                // The boolean passed is true for images and false for videos.
                mShareDialog.initUrlDialog(info.mShareUrl,info.getThumbUrl(),!info.isVideo(),info.mUserName,info.mContent);
                mShareDialog.show();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Confirmation dialog for deleting one post, with the same layout, size and
     * show-then-setContentView order as the bulk dialog; the message names a video or a picture
     * from mbVideo.
     */
    private void deletePost(final ForumDataInfo info) {
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        View layout = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
        TextView title = (TextView)layout.findViewById(R.id.dialog_title);
        TextView msg = (TextView)layout.findViewById(R.id.dialog_msg);
        TextView cancel = (TextView)layout.findViewById(R.id.dialog_bt1);
        TextView confirm  = (TextView)layout.findViewById(R.id.dialog_bt2);

        cancel.setText(R.string.prompt_cancel);
        confirm.setText(R.string.prompt_yes);
        title.setText(R.string.prompt_tishi);
        if (info.mbVideo)
            msg.setText(R.string.forum_delpostvideo);
        else
            msg.setText(R.string.forum_delpostpic);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request starts before the dialog closes; its result arrives later as
                // a toast from removePostData.
                removePostData(info.mID);
                mPopDialog.dismiss();
            }
        });
        mPopDialog = (new AlertDialog.Builder(this)).create();
        mPopDialog.show();
        mPopDialog.setContentView(layout);
        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(params);
    }

    /**
     * Builds a popup menu whose items depend on index: 0 gives download and, for the viewer's own
     * works, one privacy switch; 1 gives only the privacy switch; 3 (long press) gives open,
     * download and delete. Other values show an empty menu.
     */
    private void showPopupMenu(View v,final ForumDataInfo info ,int index) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        Menu menu = popupMenu.getMenu();
        if (index == 0) {
            menu.add(0, MENU_DOWN, 0, R.string.file_down);
            String myID = AppPreference.get().getUserId();
            // The switch only appears when the logged-in id equals the listed author and the
            // screen shows works, and it offers the opposite of the post's current status.
            if (mUserType == 0 && myID.equals(mUserId)) {
                if (!TextUtils.isEmpty(info.mPostStatus) && info.mPostStatus.equals("private")) {
                    menu.add(0, MENU_PUBLIC, 0, R.string.file_switch_public);
                } else {
                    menu.add(0, MENU_RRIVATE, 0, R.string.file_switch_private);
                }
            }
        } else if (index == 1) {
            if (!TextUtils.isEmpty(info.mPostStatus) && info.mPostStatus.equals("private")) {
                menu.add(0, MENU_PUBLIC, 0, R.string.file_switch_public);
            } else {
                menu.add(0, MENU_RRIVATE, 0, R.string.file_switch_private);
            }
        } else if (index == 3) {
            menu.add(0, MENU_OPEN, 0, R.string.file_open);
            menu.add(0, MENU_DOWN, 0, R.string.file_down);
            // Delete is put in group 1, apart from the group 0 items.
            menu.add(1, MENU_DELETE, 0, R.string.file_delete);
        }
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_DOWN:
                        downFile(info);
                        break;
                    case MENU_RRIVATE:
                        setPrivateOrOpen(info.mID,false);
                        break;
                    case MENU_PUBLIC:
                        setPrivateOrOpen(info.mID,true);
                        break;
                    case MENU_DELETE:
                        // Works are deleted after confirmation through deletePost; a like is
                        // removed at once by sending a one-item list to removeLikeDataList.
                        if (mUserType == 0) {
                            deletePost(info);
                        } else if (mUserType == 1) {
                            ArrayList<String> list = new ArrayList<>();
                            list.add(info.mID);
                            removeLikeDataList(list);
                        }
                        break;
                    case MENU_OPEN: {
                            Intent intent = new Intent();
                            intent.setClass(ForumWorksActivity.this, ForumCommentsActivity.class);
                            intent.putExtra("post_id", info.mID);
                            intent.putExtra("type",mUserType == 0 ? 1 : 2);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // Uses request code 1 like a grid tap, so changes made on the comments
                            // screen come back through onActivityResult.
                            startActivityForResult(intent, 1);
                        }
                        break;
                    case MENU_COMMEND:
                        commendPostData(info.mID);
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

    /**
     * Downloads the post's media on a new thread into MainUtils.MEDIA_FOLDER, using mHandler for
     * every UI step: the failure toast, the loading dialog, the broadcast and the result toast.
     */
    private void downFile(final ForumDataInfo info) {
        Thread t = new Thread() {
            @Override
            public void run() {
                String urlSrc = info.getDataUrl();
                if (TextUtils.isEmpty(urlSrc)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ForumWorksActivity.this,R.string.file_down_failed,Toast.LENGTH_SHORT).show();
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

                // The file name is the text after the last "/", for example "b.jpg" from
                // ".../a/b.jpg". Only when no "/" past index 0 exists is "down" plus the URL's
                // hash code used.
                String defFileName = "down"+urlSrc.hashCode();
                int index = urlSrc.lastIndexOf("/");
                if (index > 0) {
                    defFileName = urlSrc.substring(index+1);
                }

                String file = MainUtils.MEDIA_FOLDER+ File.separator+defFileName;
                File filePhoto = new File(file);
                // An existing file with the same name is deleted first, so each download replaces
                // the earlier copy.
                if (filePhoto.exists()) {
                    filePhoto.delete();
                }
                // Blocking call; it runs on this worker thread and its result only picks the toast
                // text.
                final boolean bret = HttpUtils.downFile(ForumWorksActivity.this,urlSrc,file);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The UPDATE_PHOTO broadcast is sent whether or not the download
                        // succeeded, before the loading dialog is hidden.
                        Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                        sendBroadcast(intent);

                        hideProgressDialog();
                        if (bret) {
                            Toast.makeText(ForumWorksActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ForumWorksActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Builds a non-cancelable loading dialog 7/8 of the screen wide; only hideProgressDialog
     * closes it.
     */
    private void showProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView txt = layout.findViewById(R.id.dialog_msg);
        txt.setText(getText(R.string.prompt_loading));
        mProgressDialog = (new AlertDialog.Builder(this)).create();
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setContentView(layout);
        WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mProgressDialog.getWindow().setAttributes(params);
    }

    private void hideProgressDialog() {
        // The dialog is dismissed but the reference is kept; showProgressDialog replaces it next
        // time.
        if (mProgressDialog == null) return;

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Fetches one page of posts and merges it into the adapter on the main thread. The clear and
     * roll-back choices read m_CurPage, not the page argument.
     */
    public void getData(final int page) {
        // Skipped while another load is running, so overlapping refresh and load-more calls
        // collapse into one.
        if (mbGetData) return;

        if (mGridView != null) {
            // Leaving edit mode is posted to the main thread because getData can also be called
            // from scheduled runnables.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mForumGridAdapter.setEdit(false);
                    findViewById(R.id.opt_video).setVisibility(View.GONE);
                }
            });
        }
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The in-flight flag is set here on the pool thread and cleared only at the end of
                // the posted UI step, even when the request fails.
                mbGetData = true;
                Map<String, String> params = new HashMap<>();
                params.put("author_id", mUserId);
                params.put("user_id", AppPreference.get().getUserId());
                // Pages are 1-based and requested 8 posts at a time.
                params.put("page", "" + page);
                params.put("number", "8");
                if (mUserType == 0) {
                    params.put("type", "works");
                } else if (mUserType == 1) {
                    params.put("type", "like");
                }
                String url = "https://api.forum.example/?s=Ucam.post.post_user";
                String result = HttpUtils.submitText(url,params);

                final List<ForumDataInfo> list = new ArrayList<>();
                // Parses the response into list and returns a code; code 0 makes the UI step move
                // the page counter back.
                final int code = ForumDataInfo.getDataListFormJson(ForumWorksActivity.this,result,list);

                // When the viewer is looking at their own works, every post gets mFollow 100
                // before it reaches the adapter.
                if (AppPreference.get().getUserId().equals(mUserId) && mUserType == 0) {
                    for (int i = 0;i < list.size(); i++) {
                        ForumDataInfo info = list.get(i);
                        info.mFollow = 100;
                    }
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            if (list != null && list.size() > 0) {
                                // Page 1 starts the adapter afresh; the modulo check also clears
                                // it on pages 6, 11, 16 and so on, so the adapter holds at most
                                // five pages. For example, loading page 6 drops pages 1 to 5 and
                                // keeps only the 8 new posts.
                                if (m_CurPage == 1) {
                                    mForumListAdapter.clear();
                                }
                                if (m_CurPage%5 == 1) {
                                    mForumListAdapter.clear();
                                    mListView.setSelection(0);
                                }
                                mForumListAdapter.addForums(list);
                            } else if (m_CurPage > 1) {
                                Toast.makeText(ForumWorksActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                            }
                            // Code 0 undoes the increment from onRefreshLoadMore, for example page
                            // 4 back to 3, so the next pull-up asks for page 4 again; the floor
                            // keeps it at 1 or more.
                            if (code == 0) {
                                m_CurPage--;
                                if (m_CurPage < 1) {
                                    m_CurPage = 1;
                                }
                            }
                            // Load-more is enabled once more than one item is shown; the code here
                            // never disables it.
                            if (mForumListAdapter.getCount() > 1) {
                                mMaterialRefreshLayout.setLoadMore(true);
                            }
                            if (mForumListAdapter.getCount() > 0) {
                                findViewById(R.id.works_no_video).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
                            }
                        } else if (mGridView != null) {
                            if (list != null && list.size() > 0) {
                                if (m_CurPage == 1) {
                                    mForumGridAdapter.clear();
                                }
                                if (m_CurPage%5 == 1) {
                                    mForumGridAdapter.clear();
                                }
                                mForumGridAdapter.addForums(list);
                            } else if (m_CurPage > 1) {
                                Toast.makeText(ForumWorksActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                            }
                            if (code == 0) {
                                m_CurPage--;
                                if (m_CurPage < 1) {
                                    m_CurPage = 1;
                                }
                            }
                            if (mForumGridAdapter.getCount() > 1) {
                                mMaterialRefreshLayout.setLoadMore(true);
                            }
                            if (mForumGridAdapter.getCount() > 0) {
                                findViewById(R.id.works_no_video).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
                            }
                        }
                        // Both refresh animations are ended whichever one started the load, and
                        // the first-load spinner (userview_logining) is hidden.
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
     * Unlikes each post in list through the like endpoint, one request every 500 ms: with three
     * ids they start at 0, 500 and 1000 ms. A post leaves the grid only when the server answers
     * code 2; a short or unparsable reply leaves the code at 0.
     */
    private void removeLikeDataList(final ArrayList<String> list) {
        // bFull is worked out before any request, from the current count minus the ids to remove:
        // true when this would empty the grid, for example 4 items and 4 ids.
        int total = mForumGridAdapter.getCount() - list.size();
        final boolean bFull = total == 0 ? true : false;
        for (int i = 0; i < list.size(); i++) {
            final String postid = list.get(i);
            HttpUtils.executeDelayed(mHandler, new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("post_id", postid);
                    params.put("user_id", AppPreference.get().getUserId());
                    String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.like",params);
                    int msgcode = 0;
                    if (!TextUtils.isEmpty(result) && result.length() > 4) {
                        try {
                            JSONObject object = new JSONObject(result);
                            msgcode = object.optInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (msgcode == 2) {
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
        // The placeholder is set from that prediction, not from the replies, so it may not match
        // if some requests fail.
        if (!bFull) {
            findViewById(R.id.works_no_video).setVisibility(View.GONE);
        } else {
            findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
        }
        if (bFull) {
            // When the grid is expected to empty, page 1 is reloaded after all requests plus one
            // second, for example 3 × 500 + 1000 = 2500 ms for three ids.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getData(1);
                }
            },list.size() * 500L + 1000);
        }
    }

    /**
     * Deletes each post in list through the delete endpoint, staggered by 500 ms like
     * removeLikeDataList. A post leaves the grid only when the server answers code 1.
     */
    private void removePostDataList(final ArrayList<String> list) {
        // True when the removals are expected to leave the grid empty; it decides the placeholder
        // and the later reload.
        int total = mForumGridAdapter.getCount() - list.size();
        final boolean bFull = total == 0 ? true : false;
        for (int i = 0; i < list.size(); i++) {
            final String postid = list.get(i);
            HttpUtils.executeDelayed(mHandler, new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", AppPreference.get().getUserName());
                    params.put("usertoken", AppPreference.get().getUserToken());
                    params.put("post_id", postid);
                    String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.post.delete_post",params);

                    int msgcode = 0;
                    if (!TextUtils.isEmpty(result) && result.length() > 4) {
                        try {
                            JSONObject object = new JSONObject(result);
                            msgcode = object.optInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (msgcode == 1) {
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

        if (!bFull) {
            findViewById(R.id.works_no_video).setVisibility(View.GONE);
        } else {
            findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
        }
        if (bFull) {
            // The reload waits 500 ms longer than in removeLikeDataList, for example 2 × 500 +
            // 1500 = 2500 ms for two ids.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getData(1);
                }
            },list.size() * 500L + 1500);
        }
    }

    /**
     * Deletes one post, toasts the server's message or the default failure text, and on code 1
     * drops the post from the active adapter, reloading page 1 if that leaves it empty.
     */
    private void removePostData(final String postid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("post_id", postid);
                String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.post.delete_post",params);

                int msgcode = 0;
                String msg  = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject object = new JSONObject(result);
                        msgcode = object.optInt("code");
                        // If "msg" is missing, getString throws after the code was read, so the
                        // code is kept but the toast shows the default failure text.
                        msg = object.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final String fmsg = msg;
                final int fcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForumWorksActivity.this,fmsg,Toast.LENGTH_SHORT).show();
                        if (fcode == 1) {
                            if (mListView != null) {
                                mForumListAdapter.deleteForum(postid);
                                if (mForumListAdapter.getCount() == 0) {
                                    getData(1);
                                }
                            } else if (mGridView != null) {
                                mForumGridAdapter.deleteForum(postid);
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
     * Sends a commend request for the post, then always toasts the reply's message or the failure
     * text and broadcasts UPDATE_FORUMVIEW with type 1; the response code is read but not acted
     * on.
     */
    private void commendPostData(final String postid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("type", "commend");
                params.put("post_id", postid);
                params.put("device_id", AppPreference.get().getDeviceId());
                params.put("product_id", "100001");
                String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.post.commend",params);

                String msg  = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject object = new JSONObject(result);
                        object.optInt("code");
                        msg = object.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final String fmsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForumWorksActivity.this,fmsg,Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
                        intent.putExtra("type",1);
                        sendBroadcast(intent);
                    }
                });
            }
        });
    }

    /**
     * Sends the like request for the post; only a code 1 reply leads to any UI step, which updates
     * the list adapter's like state and toasts the message. Other replies return silently.
     */
    public void setLike(final String postid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("post_id", postid);
                params.put("user_id", AppPreference.get().getUserId());
                String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.like",params);

                int msgcode = 0;
                String msg  = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject object = new JSONObject(result);
                        msgcode = object.optInt("code");
                        msg = object.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final String fmsg = msg;
                // Any other code, including 0 for an empty or unparsable reply, ends here without
                // a toast.
                if (msgcode != 1) return;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            mForumListAdapter.chengeLike(postid);
                        }
                        Toast.makeText(ForumWorksActivity.this,fmsg,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Follows the given user. Any positive code broadcasts UPDATE_FORUMVIEW with type 3 straight
     * from the worker thread, then the message is toasted and, in list mode, the code is passed to
     * updateFollow.
     */
    public void setAttention(final String userid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("follow_user_id", userid);
                String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.follow",params);

                int msgcode = 0;
                String msg  = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject object = new JSONObject(result);
                        msgcode = object.optInt("code");
                        msg = object.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (msgcode > 0) {
                    Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
                    intent.putExtra("type", 3);
                    sendBroadcast(intent);
                }

                final String fmsg = msg;
                final int fcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForumWorksActivity.this,fmsg,Toast.LENGTH_SHORT).show();
                        if (fcode > 0) {
                            if (mListView != null) {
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
     * Sets the post to "publish" when bpublic is true and to "private" otherwise; on code 1 the
     * list adapter's copy is updated.
     */
    public void setPrivateOrOpen(final String postid,final boolean bpublic) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("post_id", postid);
                params.put("post_status", bpublic ? "publish" : "private");
                String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.post.update_post",params);

                int msgcode = 0;
                // Unlike the other calls the fallback message is an empty string, so a failed or
                // unparsable reply toasts empty text.
                String msg = "";
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject object = new JSONObject(result);
                        msgcode = object.optInt("code");
                        msg = object.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final String fmsg = msg;
                final int fcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fcode == 1) {
                            if (mListView != null) {
                                mForumListAdapter.updatePrivteOpen(postid,bpublic);
                            }
                        }
                        Toast.makeText(ForumWorksActivity.this,fmsg,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
