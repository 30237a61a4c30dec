/*
 * Shows one cloud-stored forum item, either as a zoomable photo or as a video with a thumbnail and
 * player, and lets the user download it or switch it between published and private. onCreate reads
 * the serialized item from the launching intent and picks the photo or video path. Photos go
 * through mHandler, which loads a local cache file or starts a background fetch that saves into
 * that cache and then re-sends a local-show message. Worker threads report back by posting to
 * mHandler, so UI work runs on the main thread. The status toggle updates mDataInfo, and finish
 * hands its id and status back as the result.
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
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.photo.PhotoView;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoPlayerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app在云端的作品数据预览以及社区作品发表
 */

public class CloudDetaileActivity extends Activity implements View.OnClickListener {

    /**
     * Assigned only in the photo branch of onCreate, so it stays null for video items.
     */
    private PhotoView mPhotoView;
    /**
     * Item read from the intent extra "info". The toggle dialog reads it, setPrivateOrOpen changes
     * its status, and finish reports it back.
     */
    private ForumDataInfo mDataInfo;
    /**
     * A single confirm dialog is reused for both download and publish. Any dialog still showing is
     * dismissed before a new one is built, so at most one is open at a time.
     */
    private AlertDialog mPopDialog = null;
    /**
     * Set together with mThumbView only when the item is a video. In photo mode both stay null.
     */
    private VideoPlayerView mPlayerView;
    private ImageView mThumbView;
    /**
     * Loading dialog for file downloads. hideProgressDialog dismisses it but keeps the reference,
     * and showProgressDialog replaces it.
     */
    private AlertDialog mProgressDialog;

    /**
     * Message codes for mHandler. msg.obj carries a file path for HANDLE_SHOW_LOCAL_IMG and a URL
     * for HANDLE_SHOW_NET_IMG.
     */
    private static final int HANDLE_SHOW_LOCAL_IMG = 1;
    private static final int HANDLE_SHOW_NET_IMG = 2;

    /**
     * The Handler is built without a Looper argument while the activity is constructed on the main
     * thread, so every message and posted Runnable runs there. This is why the worker threads
     * route all view updates through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLE_SHOW_LOCAL_IMG: {
                // A message without a path cannot be shown, so the activity closes instead of
                // leaving the loading indicator up.
                if (msg.obj == null) {
                    finish();
                } else {
                    File file = new File((String) msg.obj);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        mPhotoView.setImageBitmap(bitmap);
                        // The loading indicator is hidden only after the bitmap is set. A missing
                        // file shows a toast and closes instead.
                        findViewById(R.id.logining).setVisibility(View.GONE);
                    } else {
                        Toast.makeText(CloudDetaileActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

            }
                break;
            case HANDLE_SHOW_NET_IMG: {
                if (msg.obj == null) {
                    finish();
                } else {
                    // The network case does no I/O here; downUrlImage does the fetch on its own
                    // thread and later sends a HANDLE_SHOW_LOCAL_IMG message.
                    downUrlImage((String) msg.obj);
                }
            }
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature must be requested before super.onCreate and setContentView,
        // because window features cannot be changed once content is added. The title layout can
        // only be installed after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_cloud_detaile);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        // Registers this activity with the app-wide ActivityManager helper.
        ActivityManager.get().addActivity(this);
        int colorBg = getResources().getColor(R.color.app_style_bg);
        MainUtils.setStatusBarColor(this, colorBg);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        TextView tvTitle = (TextView) findViewById(R.id.app_title);
        tvTitle.setText(R.string.forum_detailed);
        findViewById(R.id.opt_cloud_download).setOnClickListener(this);
        findViewById(R.id.opt_cloud_fabu).setOnClickListener(this);
        Intent intent = getIntent();
        // Without an intent or a ForumDataInfo extra there is nothing to show, so the activity
        // finishes early and no views depend on mDataInfo.
        if (null == intent) {
            finish();
            return;
        }
        mDataInfo = (ForumDataInfo) intent.getSerializableExtra("info");
        if (null == mDataInfo) {
            finish();
            return;
        }
        if (mDataInfo.isVideo()) {
            findViewById(R.id.photoView).setVisibility(View.GONE);
            FrameLayout flVideo = (FrameLayout) findViewById(R.id.video_ll);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flVideo.getLayoutParams();
            // Gives the video area a 16:9 height based on screen width, for example 1080 px wide
            // gives 1080 * 9 / 16 = 607 px after integer division.
            params.height = (getResources().getDisplayMetrics().widthPixels * 9) / 16;
            flVideo.setLayoutParams(params);
            findViewById(R.id.user_video_play).setOnClickListener(this);
            mThumbView = (ImageView) findViewById(R.id.user_video_thum);
            mPlayerView = (VideoPlayerView) findViewById(R.id.videoView);
            mPlayerView.initVideoView(true);
            mPlayerView.initCtrlView(true, true, true, true);
            mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {

                @Override
                public void onStatus(int status, long param) {
                    // Status 10000 hides the thumbnail and play button. Status 10001 shows an
                    // error toast, closes the player and restores them. Status 10002 does the same
                    // restore without a toast, unless replay is enabled.
                    switch (status) {
                    case 10000: {
                        mThumbView.setVisibility(View.GONE);
                        findViewById(R.id.user_video_play).setVisibility(View.GONE);
                    }
                        break;
                    case 10001: {
                        Toast.makeText(CloudDetaileActivity.this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
                        mPlayerView.close();
                        mThumbView.setVisibility(View.VISIBLE);
                        findViewById(R.id.user_video_play).setVisibility(View.VISIBLE);
                    }
                        break;
                    case 10002: {
                        if (!mPlayerView.isRePlay()) {
                            mPlayerView.close();
                            mThumbView.setVisibility(View.VISIBLE);
                            findViewById(R.id.user_video_play).setVisibility(View.VISIBLE);
                        }
                    }
                        break;
                    default:
                        break;
                    }
                }
            });

            mPlayerView.setOnCtrlListener(new View.OnClickListener() {

                @Override
                public void onClick(View ctrlView) {
                    switch (ctrlView.getId()) {
                    // 播放暂停
                    case R.id.video_play: {
                        if (!mPlayerView.isPlay()) {
                            mPlayerView.play();
                        } else {
                            mPlayerView.pause();
                        }
                    }
                        break;
                    // 播放/取消全屏幕
                    case R.id.video_maxplay: {
                        // Flips the requested orientation based on the current one.
                        // onConfigurationChanged then does the matching layout changes when the
                        // rotation arrives.
                        int orientation = getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    }
                        break;
                    case R.id.video_maxcanale: {
                        // 取消全屏时重设置屏幕方向
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                    }
                        break;
                    default:
                        break;
                    }
                }
            });

            // Posting defers thumbnail decoding until after onCreate returns, still on the main
            // thread. The thumbnail is bounded to 960 x 960.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    Bitmap hBitmap = BitmapUtils.createPictureThumbnail(mDataInfo.getThumbPath(), 960, 960);
                    if (hBitmap != null) {
                        mThumbView.setImageBitmap(hBitmap);
                    }
                    // The loading indicator is hidden even when no thumbnail could be made, so the
                    // play button stays usable.
                    findViewById(R.id.logining).setVisibility(View.GONE);
                }
            });

        }
        // 图片
        else {
            findViewById(R.id.video_ll).setVisibility(View.GONE);
            mPhotoView = (PhotoView) findViewById(R.id.photoView);
            mPhotoView.enable();
            mPhotoView.setMaxScale(3.0f);
            mPhotoView.enableRotate();

            // The cache name comes from the URL's file name with the same formula used in
            // downUrlImage. An image fetched once is therefore found here on later opens.
            String cacheVideoPath = MainUtils.getCacheVideoPath(this) + File.separator + HttpUtils.getFileName(mDataInfo.getDataUrl());
            File file = new File(cacheVideoPath);
            // 不存在,网络下载
            if (!file.exists()) {
                // Both cases go through mHandler rather than loading inline, so decoding or
                // downloading starts after onCreate has finished setting up the views.
                Message msg = Message.obtain();
                msg.obj = mDataInfo.getDataUrl();
                msg.what = HANDLE_SHOW_NET_IMG;
                mHandler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.obj = cacheVideoPath;
                msg.what = HANDLE_SHOW_LOCAL_IMG;
                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     * On API 25 and lower, any system font scale above 1.0 is clamped to 1.0 by updating the
     * shared configuration in place, so layouts keep their designed text size. Newer APIs get the
     * same effect in attachBaseContext.
     */
    @Override
    public Resources getResources() {
        android.content.res.Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1.0f) {
                config.fontScale = 1.0f;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }

        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // On API 26 and later, the activity is attached to a context copied from the base
        // configuration with fontScale forced to exactly 1.0, which also lowers scales below 1.0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration config = newBase.getResources().getConfiguration();
            config.fontScale = 1.0f;
            Context context = newBase.createConfigurationContext(config);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        // The player is closed so playback does not outlive the activity. A landscape request is
        // reset to portrait on the way out.
        super.onDestroy();
        if (mPlayerView != null) {
            mPlayerView.close();
        }
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayerView != null) {
            // Forwards lifecycle pause and resume to the player. These are no-ops in photo mode,
            // where mPlayerView is null.
            mPlayerView.onPauseView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPlayerView != null) {
            mPlayerView.onResumeView();
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        if (mDataInfo != null) {
            intent.putExtra("postid", mDataInfo.mID);
            intent.putExtra("status", mDataInfo.mPostStatus);
        }
        setResult(RESULT_OK, intent);
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Looks up the framework's internal title_container id by reflection so the custom title bar
     * can be hidden in full screen. Any lookup failure is logged and yields null, which callers
     * treat as "nothing to hide".
     */
    private View getTitleContainerView() {
        View titleView = null;
        try {
            Class<?> internalRclass = Class.forName("com.android.internal.R$id");
            Field field = internalRclass.getField("title_container");
            Object titleid = field.get(null);
            if (titleid != null) {
                titleView = findViewById((Integer) titleid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return titleView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape turns the video into full screen: it sets the fullscreen flag, hides the title
        // and the action bar (opt_cloud), and sizes the video area to the screen height. Portrait
        // reverses each step and restores the 16:9 height.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View titleView = getTitleContainerView();
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
            findViewById(R.id.opt_cloud).setVisibility(View.GONE);
            FrameLayout flVideo = (FrameLayout) findViewById(R.id.video_ll);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flVideo.getLayoutParams();
            params.height = getResources().getDisplayMetrics().heightPixels;
            flVideo.setLayoutParams(params);
            mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View titleView = getTitleContainerView();
            if (titleView != null) {
                titleView.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.opt_cloud).setVisibility(View.VISIBLE);
            FrameLayout flVideo = (FrameLayout) findViewById(R.id.video_ll);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flVideo.getLayoutParams();
            params.height = (getResources().getDisplayMetrics().widthPixels * 9) / 16;
            flVideo.setLayoutParams(params);
            mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, Back only rotates to portrait and does not close the screen. A second Back
        // in portrait finishes the activity.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.app_back:
            // The title back button shares the hardware Back logic, including the
            // landscape-to-portrait step.
            onBackPressed();
            break;
        case R.id.opt_cloud_download: {
            // Each action checks connectivity first and stops with a toast when there is no
            // network.
            if (!WiFiManager.isNetworkAvailable(this)) {
                Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                break;
            }
            if (mPopDialog != null && mPopDialog.isShowing()) {
                mPopDialog.dismiss();
                mPopDialog = null;
            }
            View dialogView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
            TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
            TextView tvMsg = (TextView) dialogView.findViewById(R.id.dialog_msg);
            TextView tvBt1 = (TextView) dialogView.findViewById(R.id.dialog_bt1);
            TextView tvBt2 = (TextView) dialogView.findViewById(R.id.dialog_bt2);
            tvBt1.setText(R.string.prompt_cancel);
            tvBt2.setText(R.string.prompt_ok);
            tvTitle.setText(R.string.file_down);
            tvMsg.setText(getText(R.string.file_down_askdown));
            tvBt1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mPopDialog.dismiss();
                }
            });

            tvBt2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mPopDialog.dismiss();
                    // downFile is called from a posted Runnable after the dialog is dismissed. It
                    // starts its own thread, so this click returns at once.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            downFile(mDataInfo);
                        }
                    });
                }
            });
            // The custom view is set after show() so it replaces the default AlertDialog content,
            // which is installed when the dialog is first shown.
            mPopDialog = new AlertDialog.Builder(this).create();
            mPopDialog.show();
            mPopDialog.setContentView(dialogView);
            android.view.WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
            // The dialog is sized to seven eighths of the screen width, for example 1080 px gives
            // 1080 * 7 / 8 = 945 px, with height wrapping the content.
            params.width = (getResources().getDisplayMetrics().widthPixels * 7) / 8;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mPopDialog.getWindow().setAttributes(params);
        }
            break;
        case R.id.opt_cloud_fabu: {

            if (!WiFiManager.isNetworkAvailable(this)) {
                Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                break;
            }
            if (mPopDialog != null && mPopDialog.isShowing()) {
                mPopDialog.dismiss();
                mPopDialog = null;
            }
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_inputname, null);
            TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
            TextView tvMsg = (TextView) dialogView.findViewById(R.id.dialog_msg);
            final EditText nameInput = (EditText) dialogView.findViewById(R.id.input_name);
            TextView tvBt1 = (TextView) dialogView.findViewById(R.id.dialog_bt1);
            TextView tvBt2 = (TextView) dialogView.findViewById(R.id.dialog_bt2);
            tvBt1.setText(R.string.prompt_cancel);
            tvBt2.setText(R.string.prompt_yes);
            nameInput.setHint(R.string.share_hint);
            // A private item gets a publish prompt with an editable caption. The caption is
            // pre-filled with the current content unless that is empty or the placeholder "空". Any
            // other status gets an unpublish prompt with the input hidden.
            if ("private".equals(mDataInfo.mPostStatus)) {
                tvTitle.setText(R.string.file_switch_public);
                if (!TextUtils.isEmpty(mDataInfo.mContent) && !"空".equals(mDataInfo.mContent)) {
                    nameInput.setText(mDataInfo.mContent);
                }
                if (mDataInfo.mbVideo) {
                    tvMsg.setText(R.string.forum_fabuvideo);
                } else {
                    tvMsg.setText(R.string.forum_fabupic);
                }
            } else {
                nameInput.setVisibility(View.GONE);
                tvTitle.setText(R.string.file_switch_private);
                if (mDataInfo.mbVideo) {
                    tvMsg.setText(R.string.forum_canclefabupostvideo);
                } else {
                    tvMsg.setText(R.string.forum_canclefabupostpic);
                }

            }

            tvBt1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mPopDialog.dismiss();
                }
            });

            tvBt2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The branch is chosen from the status at click time. Publishing sends the
                    // typed caption; making the item private sends an empty caption.
                    if ("private".equals(mDataInfo.mPostStatus)) {
                        setPrivateOrOpen(mDataInfo.mID, true, nameInput.getText().toString());
                    } else {
                        setPrivateOrOpen(mDataInfo.mID, false, "");
                    }
                    mPopDialog.dismiss();
                }
            });
            mPopDialog = new AlertDialog.Builder(this).create();
            mPopDialog.show();
            mPopDialog.setContentView(dialogView);
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText inside the AlertDialog bring up the
            // soft keyboard.
            mPopDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            android.view.WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
            params.width = (getResources().getDisplayMetrics().widthPixels * 7) / 8;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mPopDialog.getWindow().setAttributes(params);
        }
            break;
        case R.id.user_video_play: {
            if (!WiFiManager.isNetworkAvailable(this)) {
                Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                break;
            }
            // MOV files and items with mVideoDataType 1 are played through downplayopen into the
            // video cache with replay turned on. All other items are opened directly, with an
            // option string built from the hardware-acceleration preference.
            if (mDataInfo.isVideoMov() || (mDataInfo.mVideoDataType == 1)) {
                mPlayerView.downplayopen(mDataInfo.getDataUrl(), MainUtils.getCacheVideoPath(this), true);
                mPlayerView.SetRePlay(true);
            } else {
                String value = "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=1";
                mPlayerView.open(mDataInfo.getDataUrl(), value);
            }
            // The thumbnail and play button are hidden right away. The player status callback
            // restores them if opening fails.
            mThumbView.setVisibility(View.GONE);
            findViewById(R.id.user_video_play).setVisibility(View.GONE);
        }
            break;
        }
    }

    /**
     * Sends the status change to the server on the shared HttpUtils thread pool, using the stored
     * user name and token. bpublic true maps to "publish" and false to "private".
     */
    public void setPrivateOrOpen(final String postid, final boolean bpublic, final String content) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String uri = "https://api.vendor.example/?s=Ucam.post.update_post";
                Map<String, String> maps = new HashMap<String, String>();
                maps.put("username", AppPreference.get().getUserName());
                maps.put("usertoken", AppPreference.get().getUserToken());
                maps.put("post_id", postid);
                maps.put("post_status", bpublic ? "publish" : "private");
                maps.put("post_content", content);
                String response = HttpUtils.submitText(uri, maps);
                int code = 0;
                String msg = "";
                // An empty reply, or one of four characters or fewer, leaves code 0 and msg empty.
                // If the JSON has no "msg", getString throws after optInt has already set code, so
                // the code is kept but the message stays empty.
                if (!TextUtils.isEmpty(response)) {
                    if (response.length() > 4) {
                        try {
                            JSONObject json = new JSONObject(response);
                            code = json.optInt("code");
                            msg = json.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                final int fcode = code;
                final String fmsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only code 1 updates the local status. That changes the next dialog's
                        // mode and the value finish reports. The server message is shown either
                        // way, even if empty.
                        if (fcode == 1) {
                            mDataInfo.mPostStatus = bpublic ? "publish" : "private";
                        }
                        Toast.makeText(CloudDetaileActivity.this, fmsg, Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });

    }

    /**
     * Downloads the item's file into the media folder on a new thread. The progress dialog and
     * result toasts are posted to mHandler.
     */
    private void downFile(final ForumDataInfo info) {
        new Thread() {
            public void run() {
                final String downUrl = info.getDataUrl();
                // An empty URL ends the download with a failure toast before any dialog is shown.
                if (TextUtils.isEmpty(downUrl)) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(CloudDetaileActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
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

                // Uses the text after the last slash as the file name, for example
                // ".../a/clip.mp4" gives "clip.mp4". If there is no slash, or it is the first
                // character, the name becomes "down" plus the URL's hash code.
                String fileName = "down" + downUrl.hashCode();
                int pindex = downUrl.lastIndexOf("/");
                if (pindex > 0) {
                    fileName = downUrl.substring(pindex + 1);
                }
                String savePath = MainUtils.MEDIA_FOLDER + File.separator + fileName;
                File file = new File(savePath);
                // Any earlier file with the same name is deleted first, so the download always
                // writes a fresh copy.
                if (file.exists()) {
                    file.delete();
                }

                // HttpUtils.downFile runs synchronously on this worker thread, and its boolean
                // result chooses the toast.
                final boolean success = HttpUtils.downFile(CloudDetaileActivity.this, downUrl, savePath);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The update broadcast is sent and the progress dialog hidden whether or
                        // not the download succeeded.
                        Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                        sendBroadcast(intent);
                        hideProgressDialog();
                        if (success) {
                            Toast.makeText(CloudDetaileActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CloudDetaileActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            };
        }.start();
    }

    private void showProgressDialog() {
        // Any dialog still showing is dismissed and replaced. The new one cannot be cancelled by
        // the user, so only hideProgressDialog closes it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.dialog_msg);
        tvMsg.setText(getText(R.string.prompt_loading));
        mProgressDialog = new AlertDialog.Builder(this).create();
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setContentView(dialogView);
        android.view.WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
        params.width = (getResources().getDisplayMetrics().widthPixels * 7) / 8;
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
     * Fetches the bitmap on a new thread and saves it under the same cache path onCreate checks.
     * It then sends a HANDLE_SHOW_LOCAL_IMG message, so the image is decoded from the saved file
     * on the main thread.
     */
    private void downUrlImage(final String url) {
        new Thread() {

            @Override
            public void run() {
                Bitmap bitmap = HttpUtils.getBitmap(url);
                if (bitmap != null) {
                    String cacheVideoPath = MainUtils.getCacheVideoPath(CloudDetaileActivity.this) + File.separator + HttpUtils.getFileName(url);
                    BitmapUtils.saveBitmap(cacheVideoPath, bitmap, false);
                    Message msg = Message.obtain();
                    msg.obj = cacheVideoPath;
                    msg.what = HANDLE_SHOW_LOCAL_IMG;
                    mHandler.sendMessage(msg);
                } else {

                    // On failure the toast is posted to the main thread, and the activity is then
                    // finished from this worker thread.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(CloudDetaileActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                    finish();
                }
            }
        }.start();
    }

}
