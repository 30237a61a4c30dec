/*
 * Shows a refreshable, paged list of the newest forum posts and handles the actions taken on each
 * post. createFrame must be called first, after the layout's children exist, because it wires the
 * refresh layout, list view and adapter that every other method uses. getData loads posts on a
 * pool thread and posts the adapter update back through mHandler, while the mbGetData flag lets
 * only one request run at a time. Row clicks arrive in onClick carrying the row index in the view
 * tag. They then start activities, share dialogs, popup menus or background requests, and each
 * request posts its result to the main thread the same way.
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
import android.view.WindowManager;
import android.widget.AbsListView;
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

public class ForumUptodateView extends FrameLayout implements View.OnClickListener, MaterialRefreshListener {

    /**
     * Item ids for the popup menu built in showPopupMenu; onMenuItemClick switches on them to pick
     * the action.
     */
    private static final int MENU_DOWN = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_COMMEND = 3;
    private Activity mActivity;
    private MaterialRefreshLayout mMaterialRefreshLayout;
    private ListView mListView;
    private ForumDataListAdapter mForumListAdapter;
    private ShareDialog mShareDialog;
    private AlertDialog mProgressDialog;
    /**
     * Page number for the next request, starting at 1. Refresh resets it to 1, load-more
     * increments it, and a reply with code 0 steps it back.
     */
    private int m_CurPage = 1;
    /**
     * Set by updateData and cleared when a load finishes; resumeFrame reloads page 1 only while it
     * is true.
     */
    private boolean mbUpdateData = false;

    /**
     * Built with no Looper, so it binds to the thread that constructs the view. Background work
     * uses it only through post and postDelayed to get back to that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public ForumUptodateView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ForumUptodateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Wires the child views and adapter and starts the first load. A user token and user id must
     * both be stored, otherwise nothing loads until a refresh.
     */
    public void createFrame(Activity activity)
    {
        mActivity = activity;
        mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.uptodate_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);
        mListView = (ListView)findViewById(R.id.uptodate_listview);
        mForumListAdapter = new ForumDataListAdapter(mActivity);
        mForumListAdapter.setOnClickListener(this);
        mListView.setAdapter(mForumListAdapter);
        // When scrolling stops, playback is stopped if the playing row has left the visible range.
        // For example, with rows 4 to 9 visible and row 2 playing, 2 < 4, so play stops.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE){
                    int firstV = view.getFirstVisiblePosition();
                    int lastV = view.getLastVisiblePosition();
                    long playid = mForumListAdapter.getPlayPosition();

                    if (playid < firstV || playid > lastV){
                        if (mForumListAdapter.isPlay() || mForumListAdapter.isPause()){
                            mForumListAdapter.stopPlay();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        if (!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())) {
            getData(m_CurPage);
        }
    }

    /**
     * Only a share dialog that is still showing is dismissed and dropped; the progress dialog is
     * left as it is.
     */
    public void destoryFrame(){
        if (mShareDialog != null && mShareDialog.isShowing()){
            mShareDialog.dismiss();
            mShareDialog = null;

        }
    }

    /**
     * Stops video playback and the adapter's thumbnail work while the host is paused.
     */
    public void pauseFrame(){
        mForumListAdapter.stopPlay();
        mForumListAdapter.stopThumThread();
    }

    /**
     * Reloads page 1 only if updateData was called since the last finished load and the user is
     * logged in.
     */
    public void resumeFrame(){
        if ((!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())) && mbUpdateData) {
            m_CurPage = 1;
            getData(m_CurPage);
        }
    }

    public void updateData(){
        mbUpdateData = true;
    }

    /**
     * In landscape the window goes fullscreen, the list is hidden and the adapter's video moves
     * into the updatevideo_ll container. In portrait the flag is cleared and the video goes back
     * into the list. Other orientation values change nothing.
     */
    public void updateOrientation(){
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.uptodate_refresh).setVisibility(View.GONE);
            findViewById(R.id.updatevideo_ll).setVisibility(View.VISIBLE);
            mForumListAdapter.setVideoLayout(findViewById(R.id.updatevideo_ll), false);
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.uptodate_refresh).setVisibility(View.VISIBLE);
            findViewById(R.id.updatevideo_ll).setVisibility(View.GONE);
            mForumListAdapter.setVideoLayout(mListView, false);
        }
    }

    @Override
    public void onFinishRefresh() {

    }

    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        // Pull-to-refresh always restarts from page 1, which getData treats as a reset that clears
        // the adapter.
        m_CurPage = 1;
        getData(m_CurPage);
    }

    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        // While a load is running the page counter is left unchanged, so a repeated load-more
        // gesture cannot skip a page.
        if (mbGetData) {
            return;
        }
        m_CurPage++;
        getData(m_CurPage);
    }

    @Override
    public void onFinishRefreshLoadMore() {
        // Aims at the row just past the last visible one and clamps to the last row when that lies
        // past the list. For example, with row 7 last visible and 16 rows, it scrolls to row 8.
        final int position = mListView.getLastVisiblePosition() + 1;
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (position > mForumListAdapter.getCount()){
                    mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
                }else {
                    mListView.smoothScrollToPosition(position);
                }
            }
        });
    }

    /**
     * Indexes outside the adapter are ignored. The selection runs 300 ms later on the main thread,
     * after the message that called it, such as getData's adapter update, has finished.
     */
    public void setPosition(final int position) {
        if (position < 0 || position >= mForumListAdapter.getCount())
            return;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mListView.setSelection(position);
            }
        }, 300);
    }

    @Override
    public void onClick(View view) {
        // Every branch reads the row index from the clicked view's tag. A missing tag ends the
        // click, and a tag that is not an Integer fails the unboxing cast. Without a network
        // connection a toast is shown and nothing else happens.
        switch (view.getId()){
            case R.id.user_icon:{
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object item = view.getTag();
                if (item == null)
                    return;

                int position = (int)item;

                ForumDataInfo forumDataInfo = (ForumDataInfo)mForumListAdapter.getItem(position);
                if (forumDataInfo == null)
                    return;

                Intent intent = new Intent();
                intent.setClass(mActivity, ForumUserPostsActivity.class);
                intent.putExtra("user_id", forumDataInfo.mUserID);
                // The same flag is set on every activity this view starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(intent);
            }
                break;
            case R.id.user_like_ll:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object item = view.getTag();
                if (item == null)
                    return;

                int position = (int)item;

                ForumDataInfo forumDataInfo = (ForumDataInfo)mForumListAdapter.getItem(position);
                if (forumDataInfo == null)
                    return;
                // The request runs in the background, so the adapter's like state changes only
                // later, in setLike's callback.
                setLike(forumDataInfo.mID);
                mForumListAdapter.updatePlayItemView(mListView);
            }
            break;
            case R.id.user_post_ll:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object item = view.getTag();
                if (item == null)
                    return;

                int position = (int)item;

                ForumDataInfo forumDataInfo = (ForumDataInfo)mForumListAdapter.getItem(position);
                if (forumDataInfo == null)
                    return;

                // Selects the row before leaving, so the list stays on that post when the user
                // returns.
                mListView.setSelection(position);

                Intent intent = new Intent();
                intent.setClass(mActivity, ForumCommentsActivity.class);
                intent.putExtra("post_id", forumDataInfo.mID);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(intent);
            }
            break;
            case R.id.user_forum_ll:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object item = view.getTag();
                if (item == null)
                    return;

                int position = (int)item;

                ForumDataInfo forumDataInfo = (ForumDataInfo)mForumListAdapter.getItem(position);
                if (forumDataInfo == null)
                    return;
                // Videos play inline in the list and images open in the image browser. Either way,
                // the adapter then records a view for the post.
                if (forumDataInfo.isVideo()) {
                    mForumListAdapter.startPaly(mListView, position);
                }else {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), ImageBrowseActivity.class);
                    intent.putExtra("url", forumDataInfo.getDataUrl());
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    getContext().startActivity(intent);
                }
                mForumListAdapter.updateViewPost(forumDataInfo.mID);
            }
            break;
            case R.id.user_opt_ll:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object item = view.getTag();
                if (item == null)
                    return;

                int position = (int)item;

                ForumDataInfo forumDataInfo = (ForumDataInfo)mForumListAdapter.getItem(position);
                if (forumDataInfo == null)
                    return;
                setAttention(forumDataInfo.mUserID);
            }
            break;

            case R.id.user_share:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object item = view.getTag();
                if (item == null)
                    return;

                int position = (int)item;

                ForumDataInfo forumDataInfo = (ForumDataInfo)mForumListAdapter.getItem(position);
                if (forumDataInfo == null)
                    return;
                // Playback is paused first, and any share dialog still showing is replaced, so
                // only one can be open. The third argument is true for image posts.
                mForumListAdapter.pausePlay();
                if (mShareDialog != null && mShareDialog.isShowing()) {
                    mShareDialog.dismiss();
                    mShareDialog = null;
                }

                mShareDialog = new ShareDialog(mActivity);
                mShareDialog.setCancelable(false);
                mShareDialog.initUrlDialog(forumDataInfo.mShareUrl, forumDataInfo.getThumbUrl(), !forumDataInfo.isVideo(), forumDataInfo.mUserName, forumDataInfo.mContent);
                mShareDialog.show();
            }
            break;

            case R.id.user_extend_down:
            {
                if (!WiFiManager.isNetworkAvailable(mActivity)) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object item = view.getTag();
                if (item == null)
                    return;

                int position = (int)item;

                ForumDataInfo forumDataInfo = (ForumDataInfo)mForumListAdapter.getItem(position);
                if (forumDataInfo == null)
                    return;
                showPopupMenu(view, forumDataInfo);
            }
                break;
            default:
                break;
        }
    }

    /**
     * Download is always offered. Recommend and delete appear only when the stored preferences
     * allow them. The click listener is attached after show(), which works because clicks can only
     * come later. Every choice returns true to mark the click as handled.
     */
    private void showPopupMenu(View view, final ForumDataInfo info) {
        PopupMenu popupMenu = new PopupMenu(mActivity,view);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, MENU_DOWN,Menu.NONE, R.string.file_down);
        if(AppPreference.get().getCommendpost()) {
            menu.add(Menu.NONE, MENU_COMMEND, Menu.NONE, R.string.forum_main_tuijian);
        }
        if (AppPreference.get().getDeletepost()) {
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.file_delete);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case MENU_DOWN:
                        downFile(info);
                        break;
                    case MENU_DELETE:
                        removePostData(info.mID);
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
            public void onDismiss(PopupMenu menu) {

            }
        });
    }

    /**
     * Runs on its own thread so the blocking HttpUtils.downFile call stays off the main thread.
     * The toasts, the progress dialog and the broadcast are all posted through mHandler.
     */
    private void downFile(final ForumDataInfo info){
        Thread thread = new Thread(){
            @Override
            public void run() {
                final String url = info.getDataUrl();
                // An empty data URL gives a failure toast without showing the progress dialog.
                if (TextUtils.isEmpty(url)){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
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
                // The file name is the text after the last slash when that text is usable, and
                // otherwise "down" plus the URL's hash. For example, ".../clip.mp4" gives
                // "clip.mp4", while a URL ending in "/" keeps the hash name. ret > 0 also sends a
                // URL with no slash (-1) to the hash name.
                String filename = "down" + url.hashCode();
                int ret = url.lastIndexOf("/");
                if (ret > 0){
                    String name = url.substring(ret+1);
                    if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) {
                        filename = name;
                    }
                }

                final String path = MainUtils.MEDIA_FOLDER + File.separator +filename;
                // An existing file of the same name is deleted first, so the download always
                // writes a fresh copy.
                File file = new File(path);
                if (file.exists())
                    file.delete();
                final boolean bret = HttpUtils.downFile(mActivity,url,path);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The photo-update broadcast is sent whether or not the download
                        // succeeded, and it comes before the result toast.
                        Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                        mActivity.sendBroadcast(intent);

                        hideProgressDialog();

                        if (bret){
                            Toast.makeText(mActivity, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Deletes the post on the server. Only a reply with code 1 removes it from the adapter, and no
     * toast is shown either way.
     */
    private void removePostData(final String postid){
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String,String> data = new HashMap<>();
                data.put("username", AppPreference.get().getUserName());
                data.put("usertoken", AppPreference.get().getUserToken());
                data.put("post_id", postid);

                String result =  HttpUtils.submitText("https://api.forum-host.example/?s=Ucam.post.delete_post",data);
                final String prompt = getResources().getString(R.string.forum_opt_failed);
                int msgcode = 0 ;
                // A reply of four characters or fewer is not parsed and counts as failure (code
                // 0).
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // The code is read before "msg", so a reply with no "msg" key still keeps
                        // its code when getString throws.
                        msgcode = jsonObject.optInt("code");
                        jsonObject.getString("msg");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                final int finalmsgcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalmsgcode == 1){
                            mForumListAdapter.deleteForum(postid);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server to recommend the post. The toast shows the server's message, or the failure
     * string when the reply can't be read. The forum-update broadcast with type 1 goes out
     * whatever the result.
     */
    private void commendPostData(final String postid){
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String,String> data = new HashMap<>();
                data.put("username", AppPreference.get().getUserName());
                data.put("usertoken", AppPreference.get().getUserToken());
                data.put("type", "commend");
                data.put("post_id", postid);
                data.put("device_id", AppPreference.get().getDeviceId());
                data.put("product_id", "100001");

                String result =  HttpUtils.submitText("https://api.forum-host.example/?s=Ucam.post.commend",data);
                String prompt = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        int code = jsonObject.optInt("code");
                        prompt = jsonObject.getString("msg");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                final String fmsg = prompt;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, fmsg, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
                        intent.putExtra("type", 1);
                        getContext().sendBroadcast(intent);
                    }
                });
            }
        });
    }


    /**
     * Any dialog still showing is dismissed first so only one exists. The content view is set
     * after show(), replacing the layout the alert dialog installs when first shown. The width is
     * 7/8 of the screen, for example 945 px on a 1080 px wide display.
     */
    private void showProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_loading, null);
        TextView tv = view.findViewById(R.id.dialog_msg);
        tv.setText(getResources().getString(R.string.prompt_loading));

        mProgressDialog = new AlertDialog.Builder(mActivity).create();
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setContentView(view);
        WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mProgressDialog.getWindow().setAttributes(params);
    }

    /**
     * Keeps the dialog object; the next showProgressDialog call replaces it.
     */
    private void hideProgressDialog() {
        if (mProgressDialog == null)
            return;
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    /**
     * Guards getData so only one request runs. It is set on the pool thread and cleared in the
     * main-thread callback, so a second call made before the worker starts is not blocked.
     */
    public boolean mbGetData = false;
    /**
     * Requests eight "new" posts for the page. Page 1 saves a successful reply to a cache file and
     * falls back to that file when the reply has no code 1, so the list can still show data
     * offline. Later pages that fail give an empty list.
     */
    public void getData(final int page){
        if (mbGetData){
            return;
        }
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                mbGetData = true;
                Map<String,String> data = new HashMap<>();
                data.put("page", ""+page);
                data.put("number", "8");
                data.put("type", "new");
                data.put("user_id", AppPreference.get().getUserId());

                String result =  HttpUtils.submitText("https://api.forum-host.example/?s=Ucam.post.get_posts",data);
                int msgcode = 0;
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        msgcode = jsonObject.optInt("code");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                final List<ForumDataInfo> list = new ArrayList<>();
                // The branch tests m_CurPage rather than the page argument, so it follows the
                // counter as it stands when the worker runs.
                if (m_CurPage == 1) {
                    String cachefile = MainUtils.getCachePath(mActivity) + "/post_new.json";
                    if (msgcode == 1) {
                        MainUtils.saveJsonText(cachefile, result);

                        ForumDataInfo.getDataListFormJson(mActivity, result, list);
                    }else {
                        String localdata = MainUtils.getJsonText(cachefile);
                        ForumDataInfo.getDataListFormJson(mActivity, localdata, list);
                    }
                }else {
                    if (msgcode == 1) {
                        ForumDataInfo.getDataListFormJson(mActivity, result, list);
                    }
                }
                final int fcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && list.size() > 0) {

                            // Pages 1, 6, 11 and so on clear the adapter before adding and then
                            // jump to the top. For example, page 6 gives 6 % 5 == 1, so the list
                            // then holds only page 6's eight posts. Other pages append.
                            if (m_CurPage == 1)
                                mForumListAdapter.clear();
                            if (m_CurPage % 5 == 1) {
                                mForumListAdapter.clear();
                            }
                            mForumListAdapter.addForums(list);
                            if (m_CurPage % 5 == 1)
                                setPosition(0);
                        }else {
                            // An empty result shows "no data" only for later pages; an empty first
                            // page shows the no-video view instead.
                            if (m_CurPage > 1){
                                Toast.makeText(mActivity, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // A code of 0 rolls the page counter back, clamped at 1. For example, a
                        // failed page 3 leaves m_CurPage at 2, so the next load-more asks for page
                        // 3 again.
                        if (fcode == 0){
                            m_CurPage--;
                            if (m_CurPage < 1){
                                m_CurPage = 1;
                            }
                        }
                        // Load-more is switched on once the adapter holds more than two posts, and
                        // it is never switched off here.
                        if (mForumListAdapter.getCount() > 2) {
                            mMaterialRefreshLayout.setLoadMore(true);
                        }
                        if(mForumListAdapter.getCount() > 0) {
                            findViewById(R.id.update_no_video).setVisibility(GONE);
                        }else {
                            findViewById(R.id.update_no_video).setVisibility(VISIBLE);
                        }
                        // Both refresh indicators are finished whichever gesture started the load.
                        // The busy flags are cleared last, so new loads are accepted again.
                        mMaterialRefreshLayout.finishRefreshLoadMore();
                        mMaterialRefreshLayout.finishRefresh();

                        findViewById(R.id.userview_logining).setVisibility(GONE);
                        mbUpdateData = false;
                        mbGetData = false;
                    }
                });

            }
        });

    }

    /**
     * Sends a follow request for the user. Any code above 0 broadcasts a forum update with type 3
     * from the pool thread, then passes the code to the adapter's follow state and redraws the
     * playing row. The toast shows the server's message or the failure string.
     */
    public void setAttention(final String userid){
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String,String> data = new HashMap<>();
                data.put("username", AppPreference.get().getUserName());
                data.put("usertoken", AppPreference.get().getUserToken());
                data.put("follow_user_id", userid);

                String result =  HttpUtils.submitText("https://api.forum-host.example/?s=Ucam.user.follow",data);
                String prompt = mActivity.getResources().getString(R.string.forum_opt_failed);
                int msgcode = 0;

                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        msgcode = jsonObject.optInt("code");
                                prompt = jsonObject.getString("msg");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if (msgcode > 0){
                    Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
                    intent.putExtra("type",3);
                    mActivity.sendBroadcast(intent);
                }
                final String fmsg = prompt;
                final int finalMmsgcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, fmsg, Toast.LENGTH_SHORT).show();
                        if (finalMmsgcode > 0) {
                            mForumListAdapter.updateFollow(userid, finalMmsgcode);
                            mForumListAdapter.updatePlayItemView(mListView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a like for the post as the stored user. Codes 1 and 2 make the adapter change the
     * post's like state and show the server's message. Any other code, including an unreadable
     * reply, shows nothing.
     */
    public void setLike(final  String postid){
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String,String> data = new HashMap<>();
                data.put("post_id", postid);
                data.put("user_id", AppPreference.get().getUserId());

                String result =  HttpUtils.submitText("https://api.forum-host.example/?s=Ucam.user.like",data);
                String prompt = getResources().getString(R.string.forum_opt_failed);
                int msgcode = 0;
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        msgcode = jsonObject.optInt("code");
                        prompt = jsonObject.getString("msg");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                if (msgcode == 1 || msgcode == 2){
                    final String fmsg = prompt;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mForumListAdapter.chengeLike(postid);
                            Toast.makeText(getContext(), fmsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }

}
