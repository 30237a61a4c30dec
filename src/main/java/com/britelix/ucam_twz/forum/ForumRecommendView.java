/*
 * Shows a pull-to-refresh list of recommended forum posts inside a host activity's layout and
 * handles every tap on its rows and header buttons. The host calls createFrame once the child
 * views exist, and then calls the pause, resume, destroy and orientation methods as its own
 * lifecycle changes. Each server call runs on HttpUtils.sThreadPool or a new Thread, builds a
 * parameter map from AppPreference, and parses the JSON "code" and "msg". It then posts its result
 * back through mHandler, so adapter, list, toast and dialog changes happen on the thread that
 * created the view. getData and getHotData share state: the list of hot posts, the current page
 * and the busy flags that stop overlapping loads. The first page and the hot list are also saved
 * to and read back from JSON files in the cache directory.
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
import com.britelix.ucam_twz.AppWebViewActivity;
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
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumRecommendView extends FrameLayout implements View.OnClickListener, MaterialRefreshListener {
    /**
     * Item ids for the popup menu that showPopupMenu builds and that its click listener matches.
     */
    private static final int MENU_DOWN = 1;
    private static final int MENU_COMMEND = 3;

    private Activity mActivity;
    private ForumDataListAdapter mForumListAdapter;
    private MaterialRefreshLayout mMaterialRefreshLayout;
    private ListView mListView;
    /**
     * 1-based number of the page last requested. Load-more increments it, refresh and reloads
     * reset it to 1, and getData sets it from the applied page and steps it back when the server
     * returns code 0.
     */
    private int m_CurPage = 1;
    private ShareDialog mShareDialog;
    /**
     * Set by updateData so that the next resumeFrame reloads page 1. Every applied getData result
     * clears it, so one reload satisfies any number of updateData calls.
     */
    private boolean mbUpdateData = false;
    /**
     * Filled only on the handler thread by getHotData. Each time getData restarts the list, it
     * inserts one randomly chosen entry from this list under the head row.
     */
    final List<ForumDataInfo> mHotDataList = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view. Its only
     * use is post and postDelayed, which bring background results back to that thread;
     * handleMessage adds no behaviour of its own.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Loading dialog that downFile shows while a download runs; showProgressDialog replaces it and
     * hideProgressDialog dismisses it.
     */
    private AlertDialog mProgressDialog;
    /**
     * Two-argument constructor used for inflation from XML. It delegates with a default style
     * attribute of 0.
     */
    public ForumRecommendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForumRecommendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run after this frame's children are inflated, because every view lookup here and in
     * later methods uses findViewById on them. It also stores the activity that later toasts,
     * dialogs, intents and broadcasts use.
     */
    public void createFrame(Activity activity) {
        mActivity = activity;
        mMaterialRefreshLayout = findViewById(R.id.recommend_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);

        mListView = findViewById(R.id.recommend_listview);
        mForumListAdapter = new ForumDataListAdapter(mActivity);
        mForumListAdapter.setOnClickListener(this);
        mListView.setAdapter(mForumListAdapter);

        mForumListAdapter.setupForumRecommendHeadView();

        // Once scrolling settles, playback is stopped if the playing row has left the visible
        // range. For example, with rows 3 to 7 visible and row 9 playing, row 9 is stopped; with
        // row 5 playing, nothing happens.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if(scrollState == SCROLL_STATE_IDLE) {
                    int startPos = absListView.getFirstVisiblePosition();
                    int endPos = absListView.getLastVisiblePosition();
                    long pos = mForumListAdapter.getPlayPosition();
                    if((pos < startPos || pos > endPos)) {
                        if(mForumListAdapter.isPlay() || mForumListAdapter.isPause()) {
                            mForumListAdapter.stopPlay();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Both a stored token and a user id are needed to load anything. The first page is
        // requested 500 ms after the hot-post request is queued. If the hot posts have not reached
        // mHotDataList by the time page 1 is applied, no hot post appears at the top.
        if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())) {
            getHotData();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getData(m_CurPage);
                }
            }, 500);
        }
    }

    /**
     * Only the share dialog is dismissed and released here; the reference is cleared so that a
     * later share creates a new one.
     */
    public void destoryFrame() {
        if(mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }
    }

    /**
     * Stops inline playback and the adapter's thumbnail work while the host is paused.
     */
    public void pauseFrame() {
        mForumListAdapter.stopPlay();
        mForumListAdapter.stopThumThread();
    }

    /**
     * Reloads page 1 only when the user is still logged in and updateData was called since the
     * last applied load. Otherwise the list keeps its rows as they are.
     */
    public void resumeFrame() {
        if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())) {
            if(mbUpdateData) {
                m_CurPage = 1;
                getData(m_CurPage);
            }
        }
    }

    public void updateData() {
        mbUpdateData = true;
    }

    /**
     * Reads the orientation from the current resources configuration. Landscape hides the list and
     * moves the video into the full-screen recommendvideo_ll container; portrait restores the list
     * and hands the video back to it. Any other orientation value changes nothing.
     */
    public void updateOrientation() {
        Configuration config = getResources().getConfiguration();
        int ori = config.orientation;// 获取屏幕方向
        //横屏：全屏显示视频
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            findViewById(R.id.recommend_refresh).setVisibility(GONE);
            findViewById(R.id.recommendvideo_ll).setVisibility(VISIBLE);
            mForumListAdapter.setVideoLayout(findViewById(R.id.recommendvideo_ll), false);
            //竖屏：视频回到列表中
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            findViewById(R.id.recommend_refresh).setVisibility(VISIBLE);
            findViewById(R.id.recommendvideo_ll).setVisibility(GONE);

            mForumListAdapter.setVideoLayout(mListView, false);
        }
    }

    @Override
    public void onFinishRefresh() {

    }

    /**
     * Pull-down refresh always starts again from page 1, and getData then clears the list because
     * 1 % 5 == 1.
     */
    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        m_CurPage = 1;
        getData(m_CurPage);
    }

    /**
     * Asks for the next page. If the request fails, getData rolls m_CurPage back so that the next
     * pull asks for the same page again.
     */
    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        m_CurPage++;

        getData(m_CurPage);
    }

    /**
     * The target is one row past the last visible row, captured before the posted runnable runs,
     * and is limited to the adapter's last index when it is larger than the count. For example,
     * with row 9 last visible and 20 rows, the list scrolls to row 10.
     */
    @Override
    public void onFinishRefreshLoadMore() {
        final int position = mListView.getLastVisiblePosition() + 1;
        mListView.post(new Runnable() {
            @Override
            public void run() {

                if(position > mForumListAdapter.getCount()) {
                    mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
                } else {
                    mListView.smoothScrollToPosition(position);
                }
            }
        });
    }

    /**
     * Out-of-range positions are ignored. The selection is applied 100 ms later on the handler
     * thread, after the code that called it, such as adding a page of rows, has returned.
     */
    public void setPosition(final int position) {
        if(position >= 0 && position < mForumListAdapter.getCount()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(position);
                }
            }, 100);
        }
    }

    /**
     * Row controls carry their adapter index as an Integer tag. Each branch first checks the
     * network and shows a toast when it is offline, then skips the tap if the tag is missing or
     * the adapter has no item at that index. The header buttons instead open fixed screens.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.user_icon:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The tag is the row index set by the adapter; it is used to fetch the post whose
                // author's posts screen is opened.
                Object iconpos = view.getTag();
                if(iconpos == null) {
                    break;
                }
                int iconIndex = (Integer) iconpos;
                final ForumDataInfo iconData = (ForumDataInfo) mForumListAdapter.getItem(iconIndex);
                if(iconData == null) {
                    break;
                }
                Intent intent = new Intent();
                intent.setClass(mActivity, ForumUserPostsActivity.class);
                intent.putExtra("user_id", iconData.mUserID);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(intent);

                break;

            case R.id.user_forum_ll:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object pos = view.getTag();
                if(pos == null) {
                    break;
                }
                int index = (Integer) pos;
                final ForumDataInfo data = (ForumDataInfo) mForumListAdapter.getItem(index);
                if(data == null) {
                    break;
                }

                // Video posts play inline in their row, and any other post opens the image browser
                // with its data URL. In both cases the adapter is then told the post was viewed.
                if(data.isVideo()) {
                    mForumListAdapter.startPaly(mListView, index);
                } else {
                    Intent imageintent = new Intent();
                    imageintent.setClass(getContext(), ImageBrowseActivity.class);
                    imageintent.putExtra("url", data.getDataUrl());
                    imageintent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    getContext().startActivity(imageintent);
                }

                mForumListAdapter.updateViewPost(data.mID);

                break;

            case R.id.user_share:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object sharepos = view.getTag();
                if(sharepos == null) {
                    break;
                }
                int index1 = (Integer) sharepos;
                ForumDataInfo data1 = (ForumDataInfo) mForumListAdapter.getItem(index1);
                if(data1 == null) {
                    break;
                }

                // Playback is paused before sharing. Any share dialog already showing is dismissed
                // so that only one exists. The new dialog cannot be cancelled from outside, so it
                // must be closed by its own controls.
                mForumListAdapter.pausePlay();
                if(mShareDialog != null && mShareDialog.isShowing()) {
                    mShareDialog.dismiss();
                    mShareDialog = null;
                }
                mShareDialog = new ShareDialog(mActivity);
                mShareDialog.setCancelable(false);
                // The third argument is true for non-video posts.
                mShareDialog.initUrlDialog(data1.mShareUrl, data1.getThumbUrl(), !data1.isVideo(), data1.mUserName, data1.mContent);
                mShareDialog.show();

                break;

            case R.id.user_extend_down:
                if(!WiFiManager.isNetworkAvailable(mActivity)) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object pos2 = view.getTag();
                if(pos2 == null) {
                    break;
                }
                int index2 = (Integer) pos2;
                final ForumDataInfo data2 = (ForumDataInfo) mForumListAdapter.getItem(index2);
                if(data2 == null) {
                    break;
                }

                // Offers download, and cancelling the recommendation when allowed, for the tapped
                // post.
                showPopupMenu(view, data2);
                break;

            case R.id.user_post_ll:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object pos1 = view.getTag();
                if(pos1 == null) {
                    break;
                }
                int index3 = (Integer) pos1;
                final ForumDataInfo data3 = (ForumDataInfo) mForumListAdapter.getItem(index3);
                if(data3 == null) {
                    break;
                }
                // The tapped row is selected before the comments screen opens, so the list is
                // positioned on that row when the user returns.
                mListView.setSelection(index3);
                Intent intent1 = new Intent();
                intent1.setClass(mActivity, ForumCommentsActivity.class);
                intent1.putExtra("post_id", data3.mID);
                intent1.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(intent1);
                break;

            case R.id.user_opt_ll:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object pos4 = view.getTag();
                if(pos4 == null) {
                    break;
                }
                int index4 = (Integer) pos4;
                final ForumDataInfo data4 = (ForumDataInfo) mForumListAdapter.getItem(index4);
                if(data4 == null) {
                    break;
                }
                // Follows or unfollows the post's author. The result arrives asynchronously in
                // setAttention.
                setAttention(data4.mUserID);
                break;

            case R.id.user_like_ll:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object pos2_1 = view.getTag();
                if(pos2_1 == null) {
                    break;
                }
                int index2_1 = (Integer) pos2_1;
                final ForumDataInfo data2_1 = (ForumDataInfo) mForumListAdapter.getItem(index2_1);
                if(data2_1 == null) {
                    break;
                }
                // The like request runs in the background, so updatePlayItemView here refreshes
                // the playing row before the result is known. The like state itself changes later,
                // in setLike, through chengeLike.
                setLike(data2_1.mID);
                mForumListAdapter.updatePlayItemView(mListView);
                break;

            // The header buttons need no tag. The first opens the official forum screen; the rest
            // open AppWebViewActivity, choosing the page with an integer "viewtype" extra.
            case R.id.forum_head_ydsp:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent itOfficial = new Intent();
                itOfficial.setClass(mActivity, ForumOfficialActivity.class);
                itOfficial.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(itOfficial);
                break;

            case R.id.forum_head_jxpc:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent itjxpc = new Intent();
                itjxpc.setClass(mActivity, AppWebViewActivity.class);
                itjxpc.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                itjxpc.putExtra("viewtype", 8);
                mActivity.startActivity(itjxpc);
                break;

            case R.id.forum_head_gfsc:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent itgfsc = new Intent();
                itgfsc.setClass(mActivity, AppWebViewActivity.class);
                itgfsc.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                itgfsc.putExtra("viewtype", 7);
                mActivity.startActivity(itgfsc);
                break;

            case R.id.forum_head_wzcx:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent itwzcx = new Intent();
                itwzcx.setClass(mActivity, AppWebViewActivity.class);
                itwzcx.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                itwzcx.putExtra("viewtype", 6);
                mActivity.startActivity(itwzcx);
                break;

            case R.id.forum_head_flhd:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent itflhd = new Intent();
                itflhd.setClass(mActivity, AppWebViewActivity.class);
                itflhd.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                itflhd.putExtra("viewtype", 9);
                mActivity.startActivity(itflhd);
                break;

            case R.id.forum_head_yjfw:
                if(!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent itYjfw = new Intent();
                itYjfw.setClass(mActivity, AppWebViewActivity.class);
                itYjfw.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                itYjfw.putExtra("viewtype", 10);
                mActivity.startActivity(itYjfw);
                break;

            default:
                break;
        }
    }

    /**
     * The download item is always present. The cancel-recommendation item is added only when the
     * stored getCommendpost preference is true. The listener is attached after show(), which still
     * works because item clicks arrive later on the same thread. Returning true marks every click
     * as handled.
     */
    private void showPopupMenu(View view, final ForumDataInfo info) {
        PopupMenu popupMenu = new PopupMenu(mActivity, view);
        Menu menu = popupMenu.getMenu();
        menu.add(0, MENU_DOWN, 0, R.string.file_down);
        if(AppPreference.get().getCommendpost()) {
            menu.add(0, MENU_COMMEND, 0, R.string.forum_main_quxiaotuijian);
        }

        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch(menuItem.getItemId()) {
                    case MENU_DOWN:
                        downFile(info);
                        break;

                    case  MENU_COMMEND:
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
     * Runs on its own thread, not the shared pool. An empty data URL shows only the failure toast,
     * with no dialog. Otherwise the loading dialog is posted, the file is fetched into
     * MainUtils.MEDIA_FOLDER, and the result is reported on the handler thread.
     */
    private void downFile(final ForumDataInfo info) {
        new Thread() {
            @Override
            public void run() {
                String downUrl = info.getDataUrl();
                if(TextUtils.isEmpty(downUrl)) {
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
                // The file name defaults to "down" plus the URL's hash code and is replaced by the
                // text after the last slash when that slash is past index 0. For example,
                // ".../media/clip.mp4" becomes "clip.mp4", while a URL with no slash keeps the
                // hash name.
                String filename = "down" + downUrl.hashCode();
                int index = downUrl.lastIndexOf("/");
                if(index > 0) {
                    filename = downUrl.substring(index + 1);
                }
                File downfile = new File(MainUtils.MEDIA_FOLDER + File.separator + filename);
                // An existing file with the same name is deleted first, so the success flag
                // reflects only this download.
                if(downfile.exists()) {
                    downfile.delete();
                }
                final boolean downloaded = HttpUtils.downFile(mActivity, downUrl, MainUtils.MEDIA_FOLDER + File.separator + filename);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The UPDATE_PHOTO broadcast is sent whether or not the download
                        // succeeded, and the dialog is hidden before the toast appears.
                        Intent it = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                        mActivity.sendBroadcast(it);
                        hideProgressDialog();
                        if(downloaded) {
                            Toast.makeText(mActivity, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Sends a "cancel" recommendation request with the stored user name, token and device id. The
     * toast shows the server's msg, or the default failure text when the response is short,
     * unparsable or has no "msg" key, because getString throws before msg is assigned. Page 1 is
     * reloaded afterwards whatever the outcome.
     */
    private void commendPostData(final String postid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("type", "cancel");
                params.put("post_id", postid);
                params.put("device_id", AppPreference.get().getDeviceId());
                params.put("product_id", "100001");
                final String results = HttpUtils.submitText("https://api.forumhost.example/?s=Ucam.post.commend", params);
                int resultCode = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);
                // A response of four characters or fewer is treated as a failure and is not
                // parsed.
                if (!TextUtils.isEmpty(results) && results.length() > 4) {
                    try {
                        JSONObject jsonResult = new JSONObject(results);
                        resultCode = jsonResult.optInt("code");
                        msg = jsonResult.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCode = 0;
                    }
                }
                final String fmsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, fmsg, Toast.LENGTH_SHORT).show();
                        m_CurPage = 1;
                        getData(m_CurPage);
                    }
                });
            }
        });
    }

    /**
     * Must run on the handler thread; downFile posts it there. Any dialog still showing is
     * dismissed so that only one exists. The width is set to 7/8 of the screen width, for example
     * 945 px on a 1080 px screen, with the height wrapping its content.
     */
    private void showProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_loading, null);
        TextView contentView = view.findViewById(R.id.dialog_msg);
        contentView.setText(getResources().getString(R.string.prompt_loading));

        mProgressDialog = new AlertDialog.Builder(mActivity).create();
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setContentView(view);

        WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        params.height = LayoutParams.WRAP_CONTENT;
        mProgressDialog.getWindow().setAttributes(params);
    }

    /**
     * The dialog reference is kept after dismissal. showProgressDialog only dismisses a previous
     * dialog when that dialog is still showing.
     */
    private void hideProgressDialog() {
        if(mProgressDialog == null) {
            return;
        }
        if(mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Busy flag for getData. The worker sets it and the handler-thread runnable clears it after
     * applying the result, so calls made while a load is in progress return without loading.
     */
    public boolean mbGetData = false;
    /**
     * Requests eight posts of type "commend" for the given 1-based page. Code 1 counts as success.
     * Any other code, a missing or unparsable response, or a response of four characters or fewer
     * leaves resultCode as 0 or another value other than 1.
     */
    public void getData(final int page) {
        if(mbGetData) {
            return;
        }
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                mbGetData = true;
                Map<String, String> params = new HashMap<>();
                params.put("page", "" + page);
                params.put("number", "8");
                params.put("type", "commend");
                params.put("user_id", AppPreference.get().getUserId());
                params.put("product_id", "100001");
                params.put("device_id", AppPreference.get().getDeviceId());
                final String results = HttpUtils.submitText("https://api.forumhost.example/?s=Ucam.post.get_posts", params);
                int resultCode = 0;
                // optInt returns 0 when "code" is absent, so a reply without a code is treated the
                // same as a failed request.
                if (!TextUtils.isEmpty(results) && results.length() > 4) {
                    try {
                        JSONObject jsonResult = new JSONObject(results);
                        resultCode = jsonResult.optInt("code");
                        String msg = jsonResult.optString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCode = 0;
                    }
                }

                final List<ForumDataInfo> dataList = new ArrayList<>();
                // the first page falls back to the cached copy when the request fails
                if(page == 1) {
                    // On success page 1 overwrites the cache file. On any other code page 1 is
                    // parsed from the cache instead, so an offline start still shows the last page
                    // 1 received.
                    String filepath = MainUtils.getCachePath(mActivity) + "/post_commend.json";
                    if(resultCode == 1) {
                        MainUtils.saveJsonText(filepath, results);
                        ForumDataInfo.getDataListFormJson(mActivity, results, dataList);
                    } else {
                        ForumDataInfo.getDataListFormJson(mActivity, MainUtils.getJsonText(filepath), dataList);
                    }
                } else if(resultCode == 1) {
                    ForumDataInfo.getDataListFormJson(mActivity, results, dataList);
                }

                final int code = resultCode;

                // All adapter and view changes happen here, on the handler thread, after parsing
                // finished on the worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_CurPage = page;
                        // every fifth page restarts the list with the head item and a random hot post
                        if(page % 5 == 1) {
                            mForumListAdapter.clear();
                            ForumDataInfo info = new ForumDataInfo();
                            // A row with mViewType 1 is the head row that
                            // setupForumRecommendHeadView prepared in createFrame; it always comes
                            // first after a restart.
                            info.mViewType = 1;
                            mForumListAdapter.addForum(info);

                            // With an empty hot list, no hot row is added, and the posts follow
                            // the head row directly.
                            if(mHotDataList.size() > 0) {
                                Random random = new Random();
                                int hotpos = random.nextInt(mHotDataList.size());
                                mForumListAdapter.addForum(mHotDataList.get(hotpos));
                            }
                        }
                        if(dataList != null && dataList.size() > 0) {
                            mForumListAdapter.addForums(dataList);

                            // After a restart with posts, the list is scrolled back to the head
                            // row; pages 6 and 11 therefore replace what was shown and jump to the
                            // top.
                            if(page % 5 == 1) {
                                setPosition(0);
                            }
                        } else {
                            // An empty first page shows no toast; only a later empty page says
                            // there is no more data.
                            if(page > 1) {
                                Toast.makeText(mActivity, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Only code 0 rolls the page back, with a floor of 1. For example, a
                        // failed page 3 leaves m_CurPage at 2, so the next load-more asks for page
                        // 3 again. A code other than 0 or 1 keeps the page even though no rows
                        // were parsed.
                        if(code == 0) {
                            m_CurPage--;
                            if(m_CurPage < 1) {
                                m_CurPage = 1;
                            }
                        }
                        // Load-more is switched on once there are more than two rows, so a list
                        // holding only the head row and a hot post does not enable it. Nothing
                        // here switches it off again.
                        if(mForumListAdapter.getCount() > 2) {
                            mMaterialRefreshLayout.setLoadMore(true);
                        }
                        // The empty placeholder is shown only when the adapter has no rows at all,
                        // including the head row.
                        if(mForumListAdapter.getCount() > 0) {
                            findViewById(R.id.recommend_no_video).setVisibility(GONE);
                        } else {
                            findViewById(R.id.recommend_no_video).setVisibility(VISIBLE);
                        }

                        // Both refresh indicators are finished, because this method serves both
                        // pull-down refresh and load-more. Clearing mbUpdateData and mbGetData
                        // here lets later updates and loads run.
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
     * Busy flag for getHotData, with the same worker-set and handler-cleared pattern as mbGetData.
     */
    public boolean mbGetHotData = false;
    /**
     * Fetches five hot posts. Every successful reply overwrites post_hot.json, and any failure
     * falls back to the last cached copy. The hot list is replaced as a whole on the handler
     * thread, so getData never sees it half-filled.
     */
    public void getHotData() {
        if(mbGetHotData) {
            return;
        }
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                mbGetHotData = true;
                Map<String, String> params = new HashMap<>();
                params.put("page", "1");
                params.put("number", "5");
                params.put("user_id", AppPreference.get().getUserId());
                final String results = HttpUtils.submitText("https://api.forumhost.example/?s=Ucam.post.post_hot", params);
                int resultCode = 0;
                if (!TextUtils.isEmpty(results) && results.length() > 4) {
                    try {
                        JSONObject jsonResult = new JSONObject(results);
                        resultCode = jsonResult.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCode = 0;
                    }
                }

                final List<ForumDataInfo> dataList = new ArrayList<>();

                String filepath = MainUtils.getCachePath(getContext()) + "/post_hot.json";
                if(resultCode == 1) {
                    MainUtils.saveJsonText(filepath, results);
                    ForumDataInfo.getDataListFormJson(mActivity, results, dataList);
                } else {
                    ForumDataInfo.getDataListFormJson(mActivity, MainUtils.getJsonText(filepath), dataList);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHotDataList.clear();
                        mHotDataList.addAll(dataList);
                        mbGetHotData = false;
                    }
                });
            }
        });
    }

    /**
     * Sends a follow request for the given user id with the stored name and token. Any positive
     * code sends the UPDATE_FORUMVIEW broadcast, with "type" 3, from the worker thread, and passes
     * the code to updateFollow so the adapter can mark that user's rows. The toast is shown in
     * every case, using the default failure text when no msg could be read.
     */
    public void setAttention(final String userid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("follow_user_id", userid);
                final String results = HttpUtils.submitText("https://api.forumhost.example/?s=Ucam.user.follow", params);
                int resultCode = 0;
                String msg = mActivity.getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(results) && results.length() > 4) {
                    try {
                        JSONObject jsonResult = new JSONObject(results);
                        resultCode = jsonResult.optInt("code");
                        msg = jsonResult.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCode = 0;
                    }
                }
                if(resultCode > 0) {
                    Intent it = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
                    it.putExtra("type", 3);
                    mActivity.sendBroadcast(it);
                }

                final String fmsg = msg;
                final int msgcode = resultCode;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, fmsg, Toast.LENGTH_SHORT).show();
                        if(msgcode > 0) {
                            mForumListAdapter.updateFollow(userid, msgcode);
                            mForumListAdapter.updatePlayItemView(mListView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a like for the post as the stored user. Only codes 1 and 2 reach the handler thread:
     * there chengeLike receives the post id and the server's msg is shown. Any other result
     * changes nothing and shows no message.
     */
    public void setLike(final String postid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("post_id", postid);
                params.put("user_id", AppPreference.get().getUserId());
                final String results = HttpUtils.submitText("https://api.forumhost.example/?s=Ucam.user.like", params);
                int resultCode = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(results) && results.length() > 4) {
                    try {
                        JSONObject jsonResult = new JSONObject(results);
                        resultCode = jsonResult.optInt("code");
                        msg = jsonResult.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCode = 0;
                    }
                }

                final String fmsg = msg;

                if(resultCode == 1 || resultCode == 2) {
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
