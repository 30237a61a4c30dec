/*
 * Lets the user pick a time range of the video named by the "path" intent extra, preview it, and
 * export that range as a new MP4. onCreate wires the title buttons, the player and the range seek
 * bar, then starts a background thread. That thread loads a cached thumbnail, has VideoManager
 * write preview frames into a cache folder and return the duration, and fills the seek bar and the
 * frame strip through mHandler. The two seek-bar thumbs (index 0 is the start, index 1 the end,
 * divided by 1000 for display) are the shared state read by playback, the seek callbacks and
 * saving. Saving shows a progress dialog fed by a VideoManager listener while a second thread runs
 * the conversion.
 */
package com.britelix.ucam_twz.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoManager;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.RangeSeekBar;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class VideoEditActivity extends Activity implements View.OnClickListener, RangeSeekBar.RangeSeekBarListener {

    /**
     * Source video path taken from the intent; the loader thread, the player open call and the
     * save thread all read it.
     */
    public String mUrlPath = null;
    /**
     * Written on the loader thread from nativeGetPreView's return value and read in posted
     * runnables and onEndSeek; it is also the seek bar's maximum.
     */
    public long mVideoDuration = 0;
    public boolean bInitFinish = false;

    private RangeSeekBar mRangeSeekBar;
    private LinearLayout mImageLayout;
    private VideoPlayerView mVideoPlayerView;
    private ImageView mPreImageView;
    private TextView mDurationTimeView;
    /**
     * Set only in onBeginSeek and only for end-thumb drags: true when that drag paused a playing
     * video.
     */
    private boolean mbSeekPause = false;

    /**
     * Save-confirmation dialog; it is dismissed and set to null both in onPause and before a new
     * one is built, so at most one is showing.
     */
    private AlertDialog mPopDialog=null;
    /**
     * Progress dialog for the export; built on the first save and reused by later saves.
     */
    private ProgressDialog mDownDialog;

    /**
     * Created while the activity is constructed on the main thread, so its posts move
     * worker-thread and player callbacks onto the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        // Applies the custom title layout; the app_title, app_back and app_menu views looked up
        // next live in it.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, this.getResources().getColor(R.color.app_style_bg));

        TextView titleTextView=findViewById(R.id.app_title);
        titleTextView.setText(R.string.video_edit);
        findViewById(R.id.app_back).setOnClickListener(this);

        ImageView img=findViewById(R.id.app_menu);
        img.setVisibility(View.VISIBLE);
        img.setImageResource(R.drawable.ic_settings_save);
        img.setOnClickListener(this);

        // 播放窗口
        mRangeSeekBar = findViewById(R.id.video_cut_bar);
        mImageLayout = findViewById(R.id.video_cut_imagebg);
        mVideoPlayerView = findViewById(R.id.video_view);
        mVideoPlayerView.initVideoView(true);
        mVideoPlayerView.initCtrlView(true, false,
                true, false);

        mPreImageView = findViewById(R.id.video_preview);
        mDurationTimeView = findViewById(R.id.duration);
        mRangeSeekBar.setListener(this);

        findViewById(R.id.play_bt).setOnClickListener(this);

        //计算高度
        int w = this.getResources().getDisplayMetrics().widthPixels;
        int h = w * 9 / 16;
        FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mVideoPlayerView.getLayoutParams();
        ll.height = h;
        mVideoPlayerView.setLayoutParams(ll);
        ll = (FrameLayout.LayoutParams) mPreImageView.getLayoutParams();
        ll.height = h;
        mPreImageView.setLayoutParams(ll);

        mVideoPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener(){
            @Override
            public void onStatus(int status, long parameter) {
                // 10007 hides the preview and seeks to the start thumb, 10001 shows a toast and
                // closes the screen, 10002 pauses if playing; other statuses are ignored.
                switch(status){
                    // player ready: hide the preview and seek to the range start
                    case 10007:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPreImageView.setVisibility(View.GONE);
                                findViewById(R.id.play_bt).setVisibility(View.GONE);
                            }
                        });
                        // Seeking to the start thumb makes the first playback begin at the
                        // selected range rather than at zero.
                        long time = (long) mRangeSeekBar.getThumbValue(0);
                        mVideoPlayerView.seek(time);
                        break;

                    // open failed
                    case 10001:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(VideoEditActivity.this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;

                    case 10002:
                        if(mVideoPlayerView.isPlay()){
                            mVideoPlayerView.pause();
                        }
                        break;
                }
            }
        });
        mVideoPlayerView.setOnVideoCtrlListener(new VideoPlayerView.OnVideoCtrlListener() {
            @Override
            public void onCtrlStatus(int status) {
                // Status 1 hides the play button; every other status shows it.
                if(status==1){
                    findViewById(R.id.play_bt).setVisibility(View.GONE);
                }
                else{
                    findViewById(R.id.play_bt).setVisibility(View.VISIBLE);
                }
            }
        });
        mVideoPlayerView.setOnVideoProgressListener(new VideoPlayerView.OnVideoProgressListener() {
            @Override
            public void onProgress(int status, long time) {
                // Pausing once progress reaches the end thumb keeps playback inside the selected
                // range; the play-button handler then seeks back to the start.
                if(time>=(long) mRangeSeekBar.getThumbValue(1)){
                    mVideoPlayerView.pause();
                }
            }
        });

        Intent intent = getIntent();
        // Without an intent or a non-empty path the screen closes before the loader thread starts.
        if(intent == null) {
            finish();
            return;
        }
        mUrlPath = intent.getStringExtra("path");
        if(TextUtils.isEmpty(mUrlPath)) {
            finish();
            return;
        }

        bInitFinish = false;
        new Thread() {
            @Override
            public void run() {
                // The thumbnail name is the file name after the last '/', with dots removed, e.g.
                // "/d/a.mp4" gives "PhotoThumbnail_amp4.jpgs"; a path ending in '/' falls back to
                // the path's hashCode.
                String name = mUrlPath.substring(mUrlPath.lastIndexOf('/')+1);
                if(TextUtils.isEmpty(name)) {
                    name = mUrlPath.hashCode() +"";
                }
                String thumbPath = MainUtils.getDataPath(VideoEditActivity.this) + File.separator + "PhotoThumbnail" +
                        File.separator + "PhotoThumbnail_" + name.replace(".","") + ".jpgs";
                // decodeFile gives null when the cached thumbnail is missing, so the preview image
                // is optional.
                final Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
                if(bmp != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPreImageView.setImageBitmap(bmp);
                        }
                    });
                }

                final String root = MainUtils.getCacheVideoPath(VideoEditActivity.this) + File.separator + "videoeditthumb";
                File rootdir = new File(root);
                // An existing frame folder is passed to MainUtils.deleteFile before new frames are
                // generated, so frames from an earlier video do not mix into the strip.
                if (!rootdir.exists()) {
                    rootdir.mkdirs();
                } else {
                    MainUtils.deleteFile(rootdir);
                }
                mVideoDuration = VideoManager.get().nativeGetPreView(mUrlPath, root, 4, 320, 180);
                // A non-positive duration counts as failure; finish is called from this worker
                // thread and nothing else is loaded.
                if (mVideoDuration <= 0) {
                    finish();
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the range to 0..duration, spreads the thumbs, pins the start to 0,
                        // then widens a span under 10100 to 10100, or to the whole video if that
                        // is shorter. E.g. duration 6000 gives an end of 6000 and a label from
                        // 6000/1000 = 6; duration 60000 with a short span gives an end of 10100.
                        mImageLayout.removeAllViews();
                        mRangeSeekBar.setScaleRangeMin(0);
                        mRangeSeekBar.setScaleRangeMax(mVideoDuration);
                        mRangeSeekBar.distributeThumbsEvenly();
                        mRangeSeekBar.setThumbValue(0, 0);
                        long time = (long) (mRangeSeekBar.getThumbValue(1) - mRangeSeekBar.getThumbValue(0));
                        if(time < 10100) {
                            if(mVideoDuration < 10000 + 100){
                                time = mVideoDuration;
                            }
                            else
                                time = 10100;
                            mRangeSeekBar.setThumbValue(1, time);
                        }
                        mDurationTimeView.setText(MainUtils.makeTimeString(VideoEditActivity.this, time / 1000));
                    }
                });

                ArrayList<File> fileList = new ArrayList<File>();
                MainUtils.getFiles(rootdir, fileList);
                // Frames are shown in name order; the Chinese-locale Collator compares names and
                // its result is reduced to -1, 0 or 1.
                Collections.sort(fileList, new Comparator<File>() {
                    private Collator cmp = Collator.getInstance(Locale.CHINA);
                    @Override
                    public int compare(File file1, File file2) {
                        String temp1 = file1.getName();
                        String temp2 = file2.getName();
                        if(cmp.compare(temp1, temp2) > 0) {
                            return 1;
                        } else if(cmp.compare(temp1, temp2) < 0) {
                            return -1;
                        }
                        return 0;
                    }
                });

                // Each decodable frame becomes an ImageView with weight 1, so the frames share the
                // strip equally; null entries and undecodable files are skipped.
                for(int i = 0; i < fileList.size(); i++) {
                    File file = fileList.get(i);
                    if(file == null) {
                        continue;
                    }
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if(bitmap != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageView image = new ImageView(VideoEditActivity.this);
                                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                image.setImageBitmap(bitmap);
                                mImageLayout.addView(image, new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            }
                        });
                    }
                }
                // Set once every frame has been posted, possibly before the posted runnables have
                // run.
                bInitFinish = true;
            }
        }.start();
    }

    @Override
    public Resources getResources() {
        // On API 25 and below this resets fontScale to 1 on every call, so text ignores the system
        // font size; newer versions get the same result in attachBaseContext.
        Resources res = super.getResources();
        Configuration configuration = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= 25 && configuration.fontScale > 1) {
            //非默认值
            configuration.fontScale = 1;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Above API 25 the base context is swapped for one built from a configuration with
        // fontScale 1.
        if(Build.VERSION.SDK_INT > 25) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1;
            Context context=newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dropping the dialog here means the next save press builds a fresh one.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        // The player is closed on every pause and onResume does not reopen it, so the next play
        // press finds isOpen false and reopens mUrlPath.
        mVideoPlayerView.close();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.app_back) {
            onBackPressed();
        } else if (id == R.id.app_menu) {
            // The button listeners below read the mPopDialog field when clicked, so they always
            // dismiss whichever dialog is current.
            if (mPopDialog != null && mPopDialog.isShowing()) {
                mPopDialog.dismiss();
                mPopDialog = null;
            }
            View view = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
            TextView dialog_title = view.findViewById(R.id.dialog_title);
            TextView dialog_msg = view.findViewById(R.id.dialog_msg);
            TextView dialog_bt1 = view.findViewById(R.id.dialog_bt1);
            TextView dialog_bt2 = view.findViewById(R.id.dialog_bt2);
            dialog_bt1.setText(R.string.prompt_cancel);
            dialog_bt2.setText(R.string.prompt_ok);
            dialog_title.setText(R.string.prompt_tishi);
            dialog_msg.setText(R.string.video_cut_save_tip);
            dialog_bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopDialog.dismiss();
                }
            });
            dialog_bt2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopDialog.dismiss();
                    saveNewVide();
                }
            });
            mPopDialog = new AlertDialog.Builder(this).create();
            mPopDialog.setCancelable(false);
            mPopDialog.show();
            // The custom view is set after show() so that it replaces the dialog's content once
            // its window exists; width is 7/8 of the screen, e.g. 1080 gives 945.
            mPopDialog.setContentView(view);
            WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
            lp.width = this.getResources().getDisplayMetrics().widthPixels * 7 / 8;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mPopDialog.getWindow().setAttributes(lp);
        }
        else if (id == R.id.play_bt) {
            // When already open, playback resumes and jumps to the start if the position lies
            // outside [start, end), e.g. start 2000, end 12100, position 12100 seeks to 2000.
            // Otherwise the file is opened, and the 10007 status then hides the preview and seeks
            // to the start.
            if (mVideoPlayerView.isOpen()) {
                long mstartTime = (long) mRangeSeekBar.getThumbValue(0);
                long mendTime = (long) mRangeSeekBar.getThumbValue(1);
                long curTime = mVideoPlayerView.getPosition();
                mVideoPlayerView.play();
                if (curTime >= mendTime || curTime < mstartTime) {
                    mVideoPlayerView.seek(mstartTime);
                }
            } else {
                mVideoPlayerView.open(mUrlPath, "video_hwaccel=" + AppPreference.get().getHwaccel());
                mVideoPlayerView.SetRePlay(false);
            }
        }
    }

    @Override
    public void onCreateSeekBar(int index, float value) {
    }

    @Override
    public void onBeginSeek(int index, float value) {
        // Only dragging the end thumb pauses playback; start-thumb drags leave it running.
        if (index == 1) {
            if (mVideoPlayerView.isPlay()) {
                mVideoPlayerView.pause();
                mbSeekPause = true;
            } else {
                mbSeekPause = false;
            }
        }
    }

    @Override
    public void onSeek(int index, float value) {
        // Live label while dragging: the span is the dragged value against the other thumb, shown
        // in whole seconds, e.g. 10900 shows as 10.
        switch (index) {
            case 0:
                long time = (long) (mRangeSeekBar.getThumbValue(1) - value);
                mDurationTimeView.setText(MainUtils.makeTimeString(this, time / 1000));
                break;

            case 1:
                time = (long) (value - mRangeSeekBar.getThumbValue(0));
                mDurationTimeView.setText(MainUtils.makeTimeString(this, time / 1000));
                break;

            default:
                break;
        }
    }

    @Override
    public void onEndSeek(int index, float value) {
        // duration is min(mVideoDuration, 10100). If a drag leaves a span under 10100, the dragged
        // thumb is moved back so the span equals duration. E.g. end 30000 with start dragged to
        // 25000 sets start to 30000-10100 = 19900; for a 6000 video the start becomes end-6000.
        int duration = mVideoDuration < 10100 ? (int) mVideoDuration : 10100;
        if (index == 0) {
            float x = mRangeSeekBar.getThumbValue(1);
            if ((int) (x - value) < 10100) {
                mRangeSeekBar.setThumbValue(0, x - duration);
                mDurationTimeView.setText(MainUtils.makeTimeString(this, duration / 1000));
            }
        } else if (index == 1) {
            float x = mRangeSeekBar.getThumbValue(0);
            if ((int) (value - x) < 10100) {
                mRangeSeekBar.setThumbValue(1, x + duration);
                mDurationTimeView.setText(MainUtils.makeTimeString(this, duration / 1000));
            }
        }
    }

    // 保存剪辑之后的新文件
    private void saveNewVide() {
        // Both the cancel button and cancelling the dialog unregister the conversion listener, so
        // later progress no longer reaches the dialog, and send the UPDATE_PHOTO broadcast.
        if(mDownDialog==null)
        {
            mDownDialog=new ProgressDialog(this);
            mDownDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownDialog.setCanceledOnTouchOutside(false);
            mDownDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.prompt_cancel),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VideoManager.get().setCovProcessListener(null);
                            Intent intent= new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                            sendBroadcast(intent);
                        }
                    }
            );
            mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VideoManager.get().setCovProcessListener(null);
                    Intent intent= new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                    sendBroadcast(intent);
                }
            });
        }
        // Progress restarts at 0 of 100 on every save, including when the dialog is reused.
        mDownDialog.setMax(100);
        mDownDialog.setProgress(0);
        mDownDialog.show();
        // Conversion callbacks are posted to mHandler before touching the dialog or showing a
        // toast; statuses other than 2 and 3 are ignored.
        VideoManager.get().setCovProcessListener(new VideoManager.OnProcessListener() {
            @Override
            public void onProccess(int status, final int progress) {
                // 2: converting, 3: finished
                if(status==2) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDownDialog.setProgress(progress);
                        }
                    });
                }
                else if(status==3){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDownDialog.dismiss();
                            //提示
                            Toast.makeText(VideoEditActivity.this, R.string.video_cut_finish, Toast.LENGTH_LONG).show();
                            Intent intent= new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                            sendBroadcast(intent);
                        }
                    });
                }
            }
        });
        new Thread() {
            @Override
            public void run() {
                // Thumbs are read once when the thread starts. Output goes to MEDIA_FOLDER as
                // "fast" + file name without dots + millis mod 100000, e.g. "/d/a.mp4" at millis
                // ending 12345 gives "fastamp412345.mp4".
                long start = (long) mRangeSeekBar.getThumbValue(0);
                long end = (long) mRangeSeekBar.getThumbValue(1);
                String fmt = mUrlPath.substring(mUrlPath.lastIndexOf('/')+1).replace(".", "");
                String path  = MainUtils.MEDIA_FOLDER + File.separator + "fast" + fmt + System.currentTimeMillis() % 100000 +  ".mp4";
                // The end passed to the converter is 100 past the end thumb, e.g. 12100 becomes
                // 12200.
                long endTime = end + 100;
                VideoManager.get().nativeConvertToMp4(mUrlPath, path, -1, -1, start, endTime);
            }
        }.start();
    }
}
