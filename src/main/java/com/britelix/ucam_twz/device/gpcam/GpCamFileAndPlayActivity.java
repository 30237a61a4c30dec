/*
 * Lists the files on a connected camera, plays a chosen one as a stream, downloads it, toggles its
 * lock, deletes it, and saves a short clip of it. Camera replies reach onStatus, are packed into a
 * Bundle and queued on mHandler, and parsegetFiles handles them one by one as a state machine:
 * mode set, stream restart, list chunks, thumbnails, download data and playback status.
 * ThumbThread polls the visible rows for missing thumbnails and stops while m_bPendingGetThumbnail
 * marks another command in flight. Clip saving uses the player's own SaveMp4 when
 * CamWrapper.m_bH264 is set, otherwise the takeRecord thread copies frames into a VideoRecorder.
 * onResume registers the status callback and, on first creation, sends the mode and list requests;
 * onPause undoes that.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.forum.ShareDialog;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoRecorder;
import com.britelix.video.ffmpegPlayerView;
import com.britelix.view.TimelineLayout;

import tortenia.com.GPCamLib.CamWrapper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements four callbacks: button clicks, camera command replies (the six-argument onStatus),
 * player state changes (the two-argument onStatus) and heart status. The two onStatus overloads
 * are told apart only by their parameter lists.
 */
@SuppressWarnings("ALL")
public class GpCamFileAndPlayActivity extends Activity implements View.OnClickListener, CamWrapper.CamWrapperStatusCallback, ffmpegPlayerView.OnVidePlayerListener, CamWrapper.CamWrapperHeartStatusCallback {
    /**
     * Used as the log tag by the takeRecord thread.
     */
    private static final String TAG = "Hz-GpCamFileAndPlayActivity";
	private static final boolean DEBUG = false;
	
	/**
	 * Message codes for mHandler. GET_FILE carries one camera reply. LOADDIALOG shows the list or
	 * the empty view and builds the timeline. CHECK_PLAY_STATUS polls the playback state.
	 * UPDATE_RECORD_SAVE drives the clip-save bar by phase in arg1. SHARE opens the share dialog
	 * for the path in obj.
	 */
	private static final int HANDEL_GET_FILE = 1;
	private static final int HANDEL_LOADDIALOG = 2;
	private static final int HANDEL_CHECK_PLAY_STATUS = 3;
	private static final int HANDEL_UPDATE_RECORD_SAVE = 4;
	private static final int HANDEL_SHARE = 5;

    /**
     * Item ids shared by onCreateContextMenu, which adds them, and mListMenuItemClick, which
     * switches on them.
     */
    private static final int MENU_OPEN = 1;
    private static final int MENU_DOWN = 2;
    private static final int MENU_LOCK = 3;
    private static final int MENU_DELETE = 4;
	
	/**
	 * Static, so the download state outlives this activity instance. It starts at Completed, so
	 * IsDownloading is false until downFile sets Init. Case 5 replies move it to Downloading, and
	 * the Cancel button moves it to Stopping. A completion, a list restart, or one of the type-3
	 * codes puts it back at Completed.
	 */
	private static int m_i32DownlaodStatus = 3;
    public static final int DownloadFlag_Init = 0;
    public static final int DownloadFlag_Downloading = 1;
    public static final int DownloadFlag_Stopping = 2;
    public static final int DownloadFlag_Completed = 3;

    private ProgressBar mDownProgress;
    /**
     * Total file count from the list-start reply (type 2, mode 3, id 2). It stays -1 until that
     * reply arrives. Case 3 treats the list as complete once the adapter holds this many items.
     */
    private int mFileCount = -1;

    private ThumbThread mThumbThread;
    /**
     * Set in onPause and cleared in onResume. While it is set, ThumbThread skips its scan and case
     * 4 aborts any thumbnail reply that still arrives.
     */
    private boolean bIsStopUpdateThumbnail = false;
    /**
     * Raised before play, download, clip save and pause commands so that ThumbThread sends no
     * thumbnail requests while the camera handles them. Replies that finish or fail those commands
     * clear it again.
     */
    private boolean m_bPendingGetThumbnail = false;

    /**
     * Parallel timeline lists filled while the file list arrives. mDateList holds the start time
     * of each group plus the time of the last file. mDateNumList holds each group's file count as
     * text, so it is one entry shorter than mDateList.
     */
    private ArrayList<String> mDateList = new ArrayList();
    private ArrayList<String> mDateNumList = new ArrayList();
    private TimelineLayout mTimelineLayout;
    /**
     * Time and flag of the previously added file. The grouping step in case 3 compares each new
     * file against them.
     */
    private Date mLastDate = null;
    private boolean mbLastIsSsly = false;

    private ffmpegPlayerView mVideoPlayerView;
    private SeekBar mSeekBar;
    private TextView mCurTimeView;
    private TextView mTotalTimeView;
    private ImageView mPlayPause;
    private TextView mBTFrontVideo;
    private TextView mBTFrontPicture;
    private TextView mBTRearVideo;
    private TextView mBTRearPicture;

    private ListView mFileListView;
    private GPCamFileListAdapter mFileAdapter;

    /**
     * Both must be false, along with mbSetModeDone, before isVideoReady allows playback.
     * _bReadPlaying is set when a play request is queued and cleared by the player's onStatus.
     */
    private boolean _bSetRestartStreamingDone = false;
    private boolean _bReadPlaying = false;
    /**
     * Static. It is set to true in onCreate and cleared by the mode-set reply. While it is true,
     * playing, downloading and Back are all blocked.
     */
    private static boolean mbSetModeDone;
    private boolean mbPlayJpg = false;
    
    /**
     * List position of the file being played, or -1 when nothing plays. Stop paths reset it, and
     * the restart-streaming reply sends it to the camera.
     */
    private int mCurPlayId = -1;
    private String mCurName = "";
    private boolean mbPlay = false;
    /**
     * Mirrors the camera's playback state from case 10 (state 1 clears it, state 2 sets it). The
     * seek bars use it to decide whether a drag is acted on.
     */
    private boolean mbPause = true;
    /**
     * Guards playCurFile against a second request until the player reports opened, closed or
     * failed. onResume also resets it.
     */
    private boolean mbTouchPlay = false;

    private SeekBar mEditSeekBar;
    /**
     * Last start position accepted from the edit bar, stored as the raw bar value and not the
     * clamped one.
     */
    private int mLastSeekTime;
    private ProgressBar mDownDialogProgress;
    /**
     * mbEdit is true while the cut bar is shown. mbEditDown is true from pressing save or share
     * until the save progress phase 2 arrives.
     */
    private boolean mbEdit = false;
    private boolean mbEditDown = false;
    private boolean mbShare = false;
    /**
     * Clip range in the same units as mSeekBar, which is the duration reply. -1 means no range is
     * set. Case 10 only acts when msaveEnd is above 3.
     */
    private short msaveBegin = -1;
    private short msaveEnd = -1;
    /**
     * When true, takeRecord finishes the recorder with the cancel flag and deletes its output.
     * onPause and the cut-bar cancel set it; pressing save clears it.
     */
    private boolean mbCancle = false;
    /**
     * Path of the most recent clip output, which HANDEL_SHARE hands to ShareDialog.
     */
    private String mbShareFile = null;

    /**
     * Set when a download completion reply moves the file. The Cancel handler then leaves
     * mDownPath alone.
     */
    private boolean bIsCopingFile = false;
    private String mDownPath = null;
    private int mDateNumTmp;


    /**
     * Handles the long-press menu. The row position comes from the menu info, and each choice
     * first stops recording or playback where needed.
     */
    private MenuItem.OnMenuItemClickListener mListMenuItemClick = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem menuItemId) {
            int itemId = menuItemId.getItemId();
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItemId.getMenuInfo();
            // A missing menu info gives -1 and the click is ignored.
            int id = menuInfo != null ? menuInfo.position : -1;
            if (id == -1) {
                return false;
            }
            final GPCamFileListItem fileinfo = (GPCamFileListItem) mFileAdapter.getItem(id);
            if (fileinfo == null) {
                return false;
            }
            switch (itemId) {
                case MENU_OPEN:
                    // Recording is stopped before a new file opens, so a clip does not keep
                    // capturing from the new stream.
                    if (isRecord()) {
                        stopRecord();
                    }

                    if (isVideoReady()) {
                        playCurFile(id, fileinfo.mName, !fileinfo.isVideo());
                    }
                    return true;
                case MENU_DOWN:
                    if (isRecord()) {
                        stopRecord();
                    }
                    //停止当前播放
                    if (mbPlay) {
                        // A download stops whatever is playing, not only the chosen row. It then
                        // blocks the UI thread for 500 ms before checking isDownReady.
                        mbPlay = false;
                        mCurPlayId = -1;
                        CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
                        endEdit();
                        findViewById(R.id.file_video_share).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!isDownReady()) {
                        return true;
                    }
                    // Only one confirmation dialog is kept in mPopDialog; an older one is
                    // dismissed first.
                    if (mPopDialog != null && mPopDialog.isShowing()) {
                        mPopDialog.dismiss();
                        mPopDialog = null;
                    }

                    View view = LayoutInflater.from(GpCamFileAndPlayActivity.this).inflate(R.layout.message_dialog, null);
                    TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
                    TextView msgView = (TextView) view.findViewById(R.id.dialog_msg);
                    TextView okView = (TextView) view.findViewById(R.id.dialog_bt1);
                    TextView cancelView = (TextView) view.findViewById(R.id.dialog_bt2);
                    // The button variables are named the other way round from their labels.
                    // dialog_bt1 shows Cancel and only dismisses; dialog_bt2 shows OK and starts
                    // downFile.
                    okView.setText(R.string.prompt_cancel);
                    cancelView.setText(R.string.prompt_ok);
                    titleView.setText(R.string.file_down);
                    msgView.setText(getText(R.string.file_down_askdown) + "（" + fileinfo.getDisplayName() + "）");

                    okView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPopDialog.dismiss();
                        }
                    });

                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downFile(id, fileinfo.mName);
                            mPopDialog.dismiss();
                        }
                    });
                    // setContentView is called after show() so the custom layout replaces the
                    // AlertDialog body. Width is 7/8 of the screen: 1080 px gives 945 px.
                    mPopDialog = new AlertDialog.Builder(GpCamFileAndPlayActivity.this).create();
                    mPopDialog.show();
                    mPopDialog.setContentView(view);

                    android.view.WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    params.width = dm.widthPixels * 7 / 8;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    mPopDialog.getWindow().setAttributes(params);
                    return true;
                case MENU_LOCK:
                    //停止当前播放
                    if (mCurPlayId == id && mbPlay) {
                        if (isRecord()) {
                            stopRecord();
                        }

                        if (mbPlay) {
                            mbPlay = false;
                            mCurPlayId = -1;
                            CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
                            endEdit();
                            findViewById(R.id.file_video_share).setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The lock flag is flipped locally and shown at once. The camera is sent the
                    // file index parsed from getId, not the list position.
                    fileinfo.mbLock = !fileinfo.isProtected();
                    final int fileIndex = Integer.parseInt(fileinfo.getId());
                    CamWrapper.getComWrapperInstance().GPCamSendVideoLock(fileIndex, fileinfo.mbLock);
                    mFileAdapter.notifyDataSetChanged();
                    return true;
                case MENU_DELETE:
                    //停止当前播放
                    if (mCurPlayId == id && mbPlay) {
                        if (isRecord()) {
                            stopRecord();
                        }

                        if (mbPlay) {
                            mbPlay = false;
                            mCurPlayId = -1;
                            CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
                            endEdit();
                            findViewById(R.id.file_video_share).setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Protected files cannot be deleted; a toast explains this and no dialog
                    // opens.
                    if (fileinfo.isProtected()) {
                        Toast.makeText(GpCamFileAndPlayActivity.this, R.string.gpcam_play_nodel, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (mPopDialog != null && mPopDialog.isShowing()) {
                        mPopDialog.dismiss();
                        mPopDialog = null;
                    }

                    View view1 = LayoutInflater.from(GpCamFileAndPlayActivity.this).inflate(R.layout.message_dialog, null);
                    TextView titleView1 = (TextView) view1.findViewById(R.id.dialog_title);
                    TextView msgView1 = (TextView) view1.findViewById(R.id.dialog_msg);
                    TextView okView1 = (TextView) view1.findViewById(R.id.dialog_bt1);
                    TextView cancelView1 = (TextView) view1.findViewById(R.id.dialog_bt2);
                    okView1.setText(R.string.prompt_cancel);
                    cancelView1.setText(R.string.prompt_ok);
                    titleView1.setText(R.string.file_delete);
                    msgView1.setText(getText(R.string.prompt_delfile) + "（" + fileinfo.getDisplayName() + "）");

                    okView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPopDialog.dismiss();
                        }
                    });

                    cancelView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row is removed from the adapter at once. The delete command is
                            // sent with the list position captured when the menu opened.
                            mFileAdapter.delFile(fileinfo);
                            CamWrapper.getComWrapperInstance().GPCamSendDeleteFile(id);
                            mPopDialog.dismiss();
                        }
                    });

                    mPopDialog = new AlertDialog.Builder(GpCamFileAndPlayActivity.this).create();
                    mPopDialog.show();
                    mPopDialog.setContentView(view1);

                    android.view.WindowManager.LayoutParams params1 = mPopDialog.getWindow().getAttributes();
                    DisplayMetrics dm1 = getResources().getDisplayMetrics();
                    params1.width = dm1.widthPixels * 7 / 8;
                    params1.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    mPopDialog.getWindow().setAttributes(params1);

                    return true;
            }
            return true;
        }
    };

    /**
     * Shared by the download and delete confirmations; onPause dismisses it.
     */
    private AlertDialog mPopDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature must be requested before setContentView, and its layout is set
        // with setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        //控制屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_gpcam_fileandplay_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        // Registers with the app's activity stack; onDestroy removes it with finishActivity.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        findViewById(R.id.app_back).setOnClickListener(this);

        ImageView menu = (ImageView) findViewById(R.id.app_menu);
        menu.setVisibility(View.GONE);

        findViewById(R.id.file_video_share).setOnClickListener(this);

        findViewById(R.id.file_edit_cancle).setOnClickListener(this);
        findViewById(R.id.file_edit_down).setOnClickListener(this);
        findViewById(R.id.file_edit_share).setOnClickListener(this);

        mBTFrontVideo = (TextView) findViewById(R.id.file_video1);
        mBTFrontVideo.setOnClickListener(this);

        mBTFrontPicture = (TextView) findViewById(R.id.file_pic1);
        mBTFrontPicture.setOnClickListener(this);

        mBTRearVideo = (TextView) findViewById(R.id.file_video2);
        mBTRearVideo.setOnClickListener(this);

        mBTRearPicture = (TextView) findViewById(R.id.file_pic2);
        mBTRearPicture.setOnClickListener(this);

        mCurTimeView = (TextView) findViewById(R.id.file_video_curtime);
        mTotalTimeView = (TextView) findViewById(R.id.file_video_totaltime);

        mSeekBar = (SeekBar) findViewById(R.id.file_video_seekBar);
        // Max stays 0 until the duration reply (case 9) sets it. File-switch paths reset it to 0.
        mSeekBar.setMax(0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only while a file plays unpaused. A drop at or one below the end is pulled
                // back one step: with max 60, a drop at 60 seeks to 59 and a drop at 59 seeks to
                // 58.
                if (!mbPause && mbPlay) {
                    int time = seekBar.getProgress();
                    if (time >= seekBar.getMax() - 1) {
                        time -= 1;
                    }
                    CamWrapper.getComWrapperInstance().GPCamSendSeekToPlayback((short) time);
                }
            }
        });


        mEditSeekBar = (SeekBar) findViewById(R.id.edit_seekBar);
        // The clip start can be picked within the first 40 units of the file, which stays fixed
        // whatever the duration.
        mEditSeekBar.setMax(40);
        mEditSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While playback runs, the bar snaps back to the last accepted start. The new
                // value is only taken while paused.
                if (!mbPause) {
                    seekBar.setProgress(mLastSeekTime);
                }
                int progress = seekBar.getProgress();
                // The seek target is 10 past the chosen start, so with progress 5 the preview
                // seeks to 15.
                int time = progress + 10;
                // Files shorter than 20 units cannot be cut; the bar resets and a toast shows.
                if (mSeekBar.getMax() < 20) {
                    mEditSeekBar.setProgress(0);
                    Toast.makeText(GpCamFileAndPlayActivity.this, R.string.forum_edit_small_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 剪辑区间不能超出视频末尾
                if (progress + 20 > mSeekBar.getMax()) {
                    time = mSeekBar.getMax() - 10;
                    mEditSeekBar.setProgress(mSeekBar.getMax() - 20);
                    if (mLastSeekTime == progress) {
                        return;
                    }
                }
                mLastSeekTime = progress;
                // Playback is paused and given 100 ms before the seek command is queued.
                CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                CamWrapper.getComWrapperInstance().GPCamSendSeekToPlayback((short) time);
            }
        });

        mTotalTimeView = (TextView) findViewById(R.id.file_video_totaltime);

        mDownProgress = (ProgressBar) findViewById(R.id.down_progressbar);
        mPlayPause = (ImageView) findViewById(R.id.file_video_palypause);
        mPlayPause.setOnClickListener(this);

        // Sizes the player area for the current orientation before the player view is set up.
        updateOrientation();

        mVideoPlayerView = (ffmpegPlayerView) findViewById(R.id.file_video_view);
        mVideoPlayerView.initVideoView(false);


        mFileListView = (ListView) findViewById(R.id.file_listview);
        mFileAdapter = new GPCamFileListAdapter(this);

        mFileListView.setAdapter(mFileAdapter);

        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, final int position, long id) {
                final GPCamFileListItem fileinfo = (GPCamFileListItem) mFileAdapter.getItem(position);
                // A tap plays the file only outside edit and save modes. The row is highlighted
                // only when isVideoReady allows the play.
                if (fileinfo != null && !mbEdit && !mbEditDown) {
                    if (isVideoReady()) {
                        playCurFile(position, fileinfo.mName, !fileinfo.isVideo());
                        mFileAdapter.setSelection(position);
                    }
                } else if (mbEdit || mbEditDown) {
                    Toast.makeText(GpCamFileAndPlayActivity.this, R.string.forum_edit_file, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Open, download and delete are offered for every row; lock is added only for video rows.
        mFileListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo icmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
                final int id = icmi != null ? icmi.position : -1;
                if (id == -1) {
                    return;
                }
                final GPCamFileListItem fileinfo = (GPCamFileListItem) mFileAdapter.getItem(id);
                if (fileinfo == null) {
                    return;
                }

                menu.add(Menu.NONE, MENU_OPEN, Menu.NONE, R.string.file_open).setOnMenuItemClickListener(mListMenuItemClick);
                menu.add(Menu.NONE, MENU_DOWN, Menu.NONE, R.string.file_down).setOnMenuItemClickListener(mListMenuItemClick);
                menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.file_delete).setOnMenuItemClickListener(mListMenuItemClick);
                if (fileinfo.isVideo()) {
                    menu.add(Menu.NONE, MENU_LOCK, Menu.NONE, R.string.file_lock).setOnMenuItemClickListener(mListMenuItemClick);
                }
            }
        });

        mFileListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        mTimelineLayout = (TimelineLayout) findViewById(R.id.timeline_layout);

        // Blocks play, download and Back until the mode-set reply clears it in parsegetFiles.
        mbSetModeDone = true;

        findViewById(R.id.file_nofile).setVisibility(View.GONE);

        mbFirstCreate = true;
    }

    /**
     * 解决PAD较低版本字体设置超过1.0上下
     */
    @Override
    public Resources getResources() {
        // For API 25 and below, a font scale above 1 is forced to 1 on the live configuration each
        // time resources are read. For example, 1.3 becomes 1. Newer versions handle this in
        // attachBaseContext instead.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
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
        // On API above 25 the base context is replaced by one whose configuration has fontScale 1,
        // so layouts ignore the system font size.
        if (Build.VERSION.SDK_INT > 25) {
            Resources res = newBase.getResources();
            Configuration config = res.getConfiguration();
            config.fontScale = 1;
            Context context = newBase.createConfigurationContext(config);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops playback on the camera, returns to portrait, leaves the activity stack, and
        // releases the playback mutex if editing was still active.
        super.onDestroy();

        CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActivityManager.get().finishActivity(this);

        if (mbEdit) {
            CamWrapper.getComWrapperInstance().GPCamSendMutexPlayback(false);
        }
    }

    private int _i32CommandIndex = 0;
    private int _i32ErrorCount = 0;
    private boolean mbFirstCreate = true;

    @Override
    protected void onPause() {
        // Teardown order matters: dialogs close first. Any clip save is cancelled (mbCancle makes
        // takeRecord delete its file). Thumbnail work and playback stop. The camera queue is
        // cleared and the last stored command is aborted. The status callback is detached last.
        super.onPause();
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        hideOptDialog();
        mHandler.removeMessages(HANDEL_UPDATE_RECORD_SAVE);
        mbCancle = true;
        stopRecord();

        bIsStopUpdateThumbnail = true;
        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        mVideoPlayerView.onPauseView();
        mVideoPlayerView.setOnVidePlayerListener(null);

        // Both the adapter's own thumbnail thread and ThumbThread are stopped. A new ThumbThread
        // is created on resume because a Thread cannot be started twice.
        mFileAdapter.stopThumThread();

        if (mThumbThread != null) {
            mThumbThread.stopThread();
            mThumbThread = null;
        }

        if (mbPlay) {
            CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();
            mbPlay = false;
        }

        mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);

        // Clears pending camera commands and aborts the one whose index was last stored by a list,
        // thumbnail or download reply.
        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
        CamWrapper.getComWrapperInstance().GPCamSendGetStatus();

        CamWrapper.getComWrapperInstance().setStatusCallback(null);
    }

    @Override
    protected void onResume() {
        // The status callback is registered before anything else so that replies to the commands
        // below reach parsegetFiles. Any camera status other than 2 closes the activity at once.
        super.onResume();

        mbTouchPlay = false;

        CamWrapper.getComWrapperInstance().setStatusCallback(this);

        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
            finish();
            return;
        }

        mVideoPlayerView.setOnVidePlayerListener(this);
        mVideoPlayerView.onResumeView();

        mFileAdapter.startThumThread();
        bIsStopUpdateThumbnail = false;
        m_bPendingGetThumbnail = false;

        // The thumbnail loop restarts only when a list is already loaded; otherwise case 3 starts
        // it once the list is complete.
        if (mFileAdapter.getCount() > 0) {
            if (mThumbThread != null) {
                mThumbThread.stopThread();
                mThumbThread = null;
            }
            mThumbThread = new ThumbThread();
            mThumbThread.startThread();
        }

        //初次创建，设置为对应工作模式
        if (mbFirstCreate) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CamWrapper.getComWrapperInstance().GPCamSendSetMode(2);
            CamWrapper.getComWrapperInstance().GPCamSendGetFileList(1);
            showOptDialog(getResources().getString(R.string.Getting_menu));
            // Fallback: if the list never completes, LOADDIALOG still runs after 50 seconds to
            // show whatever arrived. Case 2 or 3 replaces it with an immediate message.
            mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG, 50000);
        }
        mbFirstCreate = false;

        // With m_bSupportCamNum the front buttons get a front suffix and the rear buttons are
        // shown. Without it, plain labels are used and the rear buttons are hidden.
        if (CamWrapper.m_bSupportCamNum) {
            String str = getResources().getString(R.string.file_video) + "(" + getResources().getString(R.string.ucam_file_front) + ")";
            mBTFrontVideo.setText(str);
        } else {
            String str = getResources().getString(R.string.file_video);
            mBTFrontVideo.setText(str);
        }

        if (CamWrapper.m_bSupportCamNum) {
            String str = getResources().getString(R.string.file_picture) + "(" + getResources().getString(R.string.ucam_file_front) + ")";
            mBTFrontPicture.setText(str);
        } else {
            String str = getResources().getString(R.string.file_picture);
            mBTFrontPicture.setText(str);
        }

        //当前是双camera模式
        if (CamWrapper.m_bSupportCamNum) {
            String str = getResources().getString(R.string.file_video) + "(" + getResources().getString(R.string.ucam_file_rear) + ")";
            mBTRearVideo.setText(str);
            mBTRearVideo.setVisibility(View.VISIBLE);

            str = getResources().getString(R.string.file_picture) + "(" + getResources().getString(R.string.ucam_file_rear) + ")";
            mBTRearPicture.setText(str);
            mBTRearPicture.setVisibility(View.VISIBLE);
        } else {
            mBTRearVideo.setVisibility(View.GONE);
            mBTRearPicture.setVisibility(View.GONE);
        }
    }
    @Override
    public void onBackPressed() {
        // Back first leaves landscape. It does nothing while the mode reply is pending, and it
        // refuses while a clip is saving. Otherwise it closes the player and finishes.
        int mOrientation = getResources().getConfiguration().orientation;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        if (mbSetModeDone) {
            return;
        }
        if (mbEditDown) {
            Toast.makeText(GpCamFileAndPlayActivity.this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
            return;
        }
        mVideoPlayerView.close();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    /**
     * Looks up the platform's internal title_container id by reflection. It returns null when the
     * class, field or view is missing, since every exception is caught.
     */
    private View getTitleContainerView() {
        View container = null;
        try {
            Class<?> cls = Class.forName("com.android.internal.R$id");
            Object obj = cls.getField("title_container").get(null);
            if (obj != null) {
                int id = (Integer) obj;
                container = findViewById(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return container;
    }

    /**
     * Landscape makes the play bar fill the height, goes full screen and hides the title. Portrait
     * sets a 16:9 height and restores the title.
     */
    public void updateOrientation() {
        int mOrientation = getResources().getConfiguration().orientation;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            android.widget.LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.file_video_play_bar).getLayoutParams();
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            findViewById(R.id.file_video_play_bar).setLayoutParams(lp);

            //设置窗口为全屏
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View container = getTitleContainerView();
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Uses the shorter screen side, so a 1080×1920 screen gives 1080 × 9 / 16 = 607 px in
            // either orientation.
            int height = Math.min(metrics.heightPixels, metrics.widthPixels) * 9 / 16;

            android.widget.LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.file_video_play_bar).getLayoutParams();
            lp.height = height;
            findViewById(R.id.file_video_play_bar).setLayoutParams(lp);

            //取消设置窗口为全屏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View container = getTitleContainerView();
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    //播放当前文件
    private void playCurFile(final int index, final String name, final boolean isJpg) {
        // Starts playback in two steps. This method checks the guards, resets the UI, then posts
        // the restart-streaming request. The restart reply (type 2, mode 0, id 4) opens the stream
        // and sends start playback for mCurPlayId. The player's onStatus finally marks it playing.
        if (mbTouchPlay) {
            return;
        }
        if (index < 0) {
            return;
        }

        if(!CamWrapper.m_bHasSD){
        	return;
        }
        
        // With RTSP, a running stream is closed and stopped first, with a 500 ms wait on the UI
        // thread before the new request.
        if (CamWrapper.m_bRtsp) {
            if (mbPlay) {
                mVideoPlayerView.close();
                CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        showOptDialog(getResources().getString(R.string.Getting_menu));
        mbTouchPlay = true;

        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        findViewById(R.id.replay_progress_ctrl).setVisibility(View.GONE);
        findViewById(R.id.file_video_share).setVisibility(View.GONE);
        mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);
        // Thumbnail requests are held back until the play sequence finishes or fails.
        m_bPendingGetThumbnail = true;
        mSeekBar.setMax(0);
        mSeekBar.setProgress(0);
        // Posted to run after the current message. The target file is recorded here, so the
        // restart reply sees the new mCurPlayId and mbPlayJpg.
        mHandler.post(new Runnable() {
			@Override
            public void run() {
                mCurName = name;
                mCurPlayId = index;
                mbPlayJpg = isJpg;

                mbEditDown = false;
                mbEdit = false;
                msaveBegin = -1;
                msaveEnd = -1;

                // _bReadPlaying keeps isVideoReady false until the player reports a result.
                // Clearing the queue drops stale commands ahead of the restart request.
                mbPlay = false;
                _bReadPlaying = true;
                CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                CamWrapper.getComWrapperInstance().GPCamSendRestartStreaming();
            }
        });
    }

    /**
     * Runs on the handler's thread for each reply queued by onStatus. It dispatches on command
     * type, then mode, then id. Type 2 carries normal replies. Type 3 carries a 16-bit code in the
     * first two bytes that may end a download or close the screen.
     */
    private void parsegetFiles(Bundle data) {
        int i32CmdIndex = data.getInt("CmdIndex");
        int i32CmdType = data.getInt("CmdType");
        int i32CmdMode = data.getInt("CmdMode");
        int i32CmdID = data.getInt("CmdID");
        int i32DataSize = data.getInt("DataSize");
        byte data_buff[] = data.getByteArray("Data");

        if (i32CmdType == 2) {
            if (i32CmdMode == 0) {
                // Mode-set reply: clears mbSetModeDone, which unlocks playing, downloading and
                // Back.
                if (i32CmdID == 0) {
                    mbSetModeDone = false;
                } else if (i32CmdID == 4) {
                    _bSetRestartStreamingDone = false;
                    mVideoPlayerView.forceopen(CamWrapper.getComWrapperInstance().getStreamingUrl(),CamWrapper.m_bH264);
                    CamWrapper.getComWrapperInstance().GPCamSendStartPlayback(mCurPlayId);
                    if (mbPlayJpg) {
                        for (int i = 0; i < 2; i++) {
                            CamWrapper.getComWrapperInstance().GPCamSendStartPlayback(mCurPlayId);
                        }
                    }
                }
            } else if (i32CmdMode == 3) {

                switch (i32CmdID) {
                    // Playback started: the loading dialog closes and the duration is requested,
                    // which arrives as case 9.
                    case 0:
                        hideOptDialog();
                        CamWrapper.getComWrapperInstance().GPCamSendGetPlaybackDuration();
                        break;
                    // Restarts status polling at once, dropping any delayed poll.
                    case 1:
                        mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);
                        mHandler.sendEmptyMessage(HANDEL_CHECK_PLAY_STATUS);
                        break;
                    case 2: {
                        //文件总数，重新开始接收列表
                        int count = (data_buff[0] & 0xFF) | ((data_buff[1] & 0xFF) << 8);
                        mFileAdapter.clear();
                        mDateList.clear();
                        mDateNumList.clear();
                        mDateNumTmp = 0;
                        mLastDate = null;
                        mbLastIsSsly = false;
                        mTimelineLayout.removeAllViews();
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        mFileCount = count;
                        // With an empty list, LOADDIALOG runs at once to show the empty view,
                        // since no chunk will arrive to trigger it.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mFileCount == 0) {
                                    mHandler.removeMessages(HANDEL_LOADDIALOG);
                                    mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                                    hideOptDialog();
                                }
                            }
                        });
                        break;
                    }
                    case 3:
                        // A chunk names a start index and an entry count. With num 20 and size 10,
                        // entries 20 to 29 are read from CamWrapper's stored list.
                        int num = (data_buff[0] & 0xFF) + ((data_buff[1] & 0xFF) << 8);
                        int size = data_buff[2] & 0xFF;

                        // Saved so that onPause or the download Cancel can abort this command.
                        _i32CommandIndex = i32CmdIndex;
                        for (int i = num; i < num + size; i++) {
                            byte datetime[] = new byte[6];
                            GPCamFileListItem item = new GPCamFileListItem();
                            item.mFileIndex = CamWrapper.getComWrapperInstance().GPCamGetFileIndex(i);
                            item.mName = CamWrapper.getComWrapperInstance().GPCamGetFileName(i);
                            item.mSize = CamWrapper.getComWrapperInstance().GPCamGetFileSize(i);
                            item.mDuration = CamWrapper.getComWrapperInstance().GPCamGetFileDuration(i);
                            CamWrapper.getComWrapperInstance().GPCamGetFileTime(i, datetime);

                            // Entries without a name are skipped and not added to the adapter.
                            if (item.mName != null && !TextUtils.isEmpty(item.mName)) {
                                // With m_bSICASDK, lock and the second flag come from status bits
                                // 0 and 1. Otherwise they are read from bits 0 and 1 of the sixth
                                // time byte below.
                                if (CamWrapper.m_bSICASDK) {
                                    int status = CamWrapper.getComWrapperInstance().GPCamGetFileStatus(i);
                                    item.mbLock = (status & 1) == 1;
                                    item.mbSsly = (status & 2) == 2;
                                }
                                // Builds "20yy-MM-dd HH:mm:ss" from six bytes. Bytes 24, 3, 5, 14,
                                // 7, 9 give "2024-03-05 14:07:09". The sixth byte is printed as
                                // seconds and, without SICA, also supplies the flag bits.
                                StringBuilder time = new StringBuilder();
                                int j = 0;
                                time.append("20");
                                for (byte s : datetime) {
                                    time.append(String.format("%02d", s));
                                    if (j < 2) {
                                        time.append("-");
                                    } else if (j == 2) {
                                        time.append(" ");
                                    } else if (j < 5) {
                                        time.append(":");
                                    } else if (j == 5 && CamWrapper.m_bSICASDK == false) {
                                        item.mbLock = (s & 0x1) == 1;
                                        item.mbSsly = (s & 0x2) == 2;
                                    }
                                    j++;
                                }
                                item.mTime = time.toString();



                                Date curDate = MainUtils.parseServerTime(item.mTime, null);
                                //录像事件
                                int timeSpan = 480 * 1000;
                                if (mbLastIsSsly && item.mbSsly == mbLastIsSsly) {
                                    timeSpan = 30 * 60 * 1000;
                                } else if (item.mbSsly != mbLastIsSsly) {
                                    timeSpan = 0;
                                }

                                //获取封面图片所在文件
                                File file = new File(MainUtils.getCacheVideoPath(this) + File.separator + "Thumbnail" + File.separator + "Thumbnail_" + item.mName);
                                if (file.exists()) {
                                    if (file.lastModified() == curDate.getTime()) {
                                        item.mThumPath = file.getAbsolutePath();
                                    } else {
                                        file.delete();
                                    }
                                }
                                mFileAdapter.addFile(item);

                                // The first file opens a group. A gap larger than the window
                                // closes the previous group with its count and opens a new one.
                                // When the last expected file joins the current group, its time is
                                // added as an end marker with the group's final count. For three
                                // close files, mDateList is [t1, t3] and mDateNumList is ["3"].
                                if (mLastDate == null) {
                                    mDateList.add(item.mTime);
                                    mDateNumTmp = 0;
                                } else if (Math.abs(curDate.getTime() - mLastDate.getTime()) > timeSpan) {
                                    mDateList.add(item.mTime);
                                    mDateNumList.add("" + mDateNumTmp);
                                    mDateNumTmp = 0;
                                } else if (mFileCount == mFileAdapter.getCount()) {
                                    mDateList.add(item.mTime);
                                    mDateNumList.add("" + (mDateNumTmp + 1));
                                }
                                mDateNumTmp++;
                                mLastDate = curDate;
                                mbLastIsSsly = item.mbSsly;
                            }
                        }

                        mFileAdapter.notifyDataSetChanged();
                        Log.d("Hz", "file name size " + mFileAdapter.getCount());
                        // The list is complete, so the list view and timeline are built now and
                        // the thumbnail loop starts if it is not already running.
                        if (mFileCount == mFileAdapter.getCount()) {
                            mHandler.removeMessages(HANDEL_LOADDIALOG);
                            mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);

                            if (mThumbThread == null) {
                                mThumbThread = new ThumbThread();
                                mThumbThread.startThread();
                            }

                            hideOptDialog();
                        }
                        break;
                    case 4:
                        // Thumbnail reply: it holds a little-endian row index, a little-endian
                        // name length, then the local path one byte per character. Each length is
                        // checked against the buffer before it is read.
                        _i32CommandIndex = i32CmdIndex;

                        if (bIsStopUpdateThumbnail) {
                            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                            break;
                        }

                        if (data_buff == null || data_buff.length < 4) {
                            break;
                        }
                        final int id = (data_buff[0] & 0xFF) + ((data_buff[1] & 0xFF) << 8);
                        final int FileName_Len1 = (data_buff[2] & 0xFF) + ((data_buff[3] & 0xFF) << 8);
                        if (FileName_Len1 > data_buff.length - 4) {
                            break;
                        }
                        final char[] FileName_Unicode1 = new char[FileName_Len1];
                        for (int i = 0; i < FileName_Len1; i++) {
                            FileName_Unicode1[i] = (char) (data_buff[i + 4] & 0xFF);
                        }
                        String FileName1 = String.valueOf(FileName_Unicode1);
                        if (TextUtils.isEmpty(FileName1)) {
                            break;
                        }
                        // Drops everything up to the last slash plus ten more characters, the
                        // length of the Thumbnail_ prefix that case 3 uses for cached files,
                        // leaving the file name to match against.
                        String lname = FileName1.substring(FileName1.lastIndexOf("/") + 11);
                        GPCamFileListItem fileinfo = (GPCamFileListItem) mFileAdapter.getItem(id);

                        // The row at the reported index is tried first. If its name does not
                        // match, every row whose name ends with that file name gets the path.
                        if (fileinfo != null && fileinfo.mName.endsWith(lname)) {
                            try {
                                File thumb = new File(FileName1);
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date time = new Date();
                                time = sdf.parse(fileinfo.mTime);
                                // Stamps the file time onto the thumbnail so case 3 can recognise
                                // it as current on a later list load.
                                thumb.setLastModified(time.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The path being set stops ThumbThread from asking for this row again.
                            // Clearing mbThumSend just resets the request marker.
                            fileinfo.mbThumSend = false;
                            fileinfo.mThumPath = FileName1;
                        } else {
                            for (int i = 0; i < mFileAdapter.getCount(); i++) {
                                GPCamFileListItem fileinfo1 = (GPCamFileListItem) mFileAdapter.getItem(i);
                                if (fileinfo1.mName.endsWith(lname)) {
                                    try {
                                        File thumb = new File(FileName1);
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date time = new Date();
                                        time = sdf.parse(fileinfo1.mTime);
                                        thumb.setLastModified(time.getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    fileinfo1.mbThumSend = false;
                                    fileinfo1.mThumPath = FileName1;
                                }
                            }
                        }

                        mFileAdapter.notifyDataSetChanged();

                        break;
                    case 5: {
                        _i32CommandIndex = i32CmdIndex;
                        // Data arriving after a cancel or completion aborts the transfer and asks
                        // the camera for its status, instead of updating the dialog.
                        if (m_i32DownlaodStatus == DownloadFlag_Stopping || m_i32DownlaodStatus == DownloadFlag_Completed) {
                            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                            break;
                        }
                        // First byte 1 means the download finished. Bytes 3 and 4 give the
                        // little-endian path length, and the path starts at byte 5.
                        if ((data_buff[0] & 0xFF) == 1) {
                            //下载完成，移动到媒体目录
                            if (data_buff.length < 5) {
                                break;
                            }
                            int FileName_Len = (data_buff[3] & 0xFF) + ((data_buff[4] & 0xFF) << 8);
                            if (FileName_Len == 0 || FileName_Len > data_buff.length - 5) {
                                break;
                            }
                            char[] FileName_Unicode = new char[FileName_Len];
                            FileName_Unicode[0] = 0;

                            for (int i = 0; i < FileName_Len; i++) {
                                FileName_Unicode[i] = (char) (data_buff[i + 5] & 0xFF);
                            }
                            String FileName = String.valueOf(FileName_Unicode);

                            bIsCopingFile = true;

                            // The finished file keeps its name and is moved into the media folder.
                            // A broadcast then asks the gallery side to rescan.
                            File disFile = new File(FileName);
                            File disFile2 = new File(MainUtils.MEDIA_FOLDER + File.separator + disFile.getName());
                            if (disFile.exists())
                                disFile.renameTo(disFile2);

                            sendBroadcast(new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO"));

                            if (mDownDialog != null && mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                                mDownDialog = null;
                            }
                            GpCamFileAndPlayActivity.m_i32DownlaodStatus = DownloadFlag_Completed;
                            m_bPendingGetThumbnail = false;
                            break;
                        }
                        bIsCopingFile = false;
                        // Any other first byte is a progress reply, with the percentage in byte 1
                        // copied straight to the 0–100 dialog bar.
                        float percent = data_buff[1] & 0xFF;
                        if (mDownDialog != null) {
                            mDownDialogProgress.setProgress((int) percent);
                        }
                        GpCamFileAndPlayActivity.m_i32DownlaodStatus = DownloadFlag_Downloading;
                        break;
                    }
                    case 6:
                        // Resets the play flag and the position display, leaving the duration
                        // label as it was.
                        mbPlay = false;
                        mSeekBar.setProgress(0);
                        mCurTimeView.setText(MainUtils.makeTimeString(this, 0));
                        break;
                    case 9:
                        // The duration in the first two bytes becomes the seek bar maximum. Status
                        // polling then starts.
                        if (i32DataSize > 1) {
                            byte data16bit[] = new byte[2];
                            System.arraycopy(data_buff, 0, data16bit, 0, 2);
                            short maxTime = CamWrapper.byteToShort(data16bit);
                            mSeekBar.setMax(maxTime);
                            mSeekBar.setProgress(0);
                            mTotalTimeView.setText(MainUtils.makeTimeString(this, maxTime));
                            mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);
                            mHandler.sendEmptyMessage(HANDEL_CHECK_PLAY_STATUS);
                        }
                        break;
                    case 10:
                        // A playback status reply needs at least six bytes: a 16-bit state, then a
                        // 32-bit position.
                        if (i32DataSize > 5) {
                            byte data16bit[] = new byte[2];
                            System.arraycopy(data_buff, 0, data16bit, 0, 2);
                            short state = CamWrapper.byteToShort(data16bit);
                            byte data32bit[] = new byte[4];
                            System.arraycopy(data_buff, 2, data32bit, 0, 4);
                            int pos = CamWrapper.byteToInt(data32bit);
                            mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);
                            // State 1 means playing. The bar and clock follow the position, and
                            // the next poll is scheduled one second later, so polling continues
                            // only while the state stays 1.
                            if (state == 1) {
                                mbPause = false;
                                mPlayPause.setImageResource(R.drawable.ic_btn_pause);
                                mSeekBar.setProgress(pos);
                                mHandler.sendEmptyMessageDelayed(HANDEL_CHECK_PLAY_STATUS, 1000);
                                mCurTimeView.setText(MainUtils.makeTimeString(this, pos));
                                // Once playback passes the clip end, playback and recording stop.
                                // msaveEnd above 3 means a range was set, since save rejects ends
                                // below 4.
                                if (msaveEnd > 3 && pos > msaveEnd) {
                                    if (mbPlay) {
                                        mbPlay = false;
                                        mCurPlayId = -1;
                                        CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
                                        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                                    }
                                    if (isRecord()) {
                                        stopRecord();
                                    }
                                    m_bPendingGetThumbnail = false;
                                }

                                // Inside the clip range, recording starts on the first poll and
                                // the save bar covers 0–80%. With begin 10, end 28 and pos 19 it
                                // shows 80 × 9 / 18 = 40. The recorder listener supplies 80–100.
                                if (msaveEnd > 3 && msaveBegin > -1 && pos > msaveBegin && pos <= msaveEnd) {
                                    if (!isRecord()) {
                                        startRecord();
                                    }

                                    int percent = 80 * (pos - msaveBegin) / (msaveEnd - msaveBegin);
                                    Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, 1, percent).sendToTarget();

                                }

                                // In edit mode without a save, any playing report is answered with
                                // a pause command, so the preview stays still while a start is
                                // picked.
                                if (mbEdit && !mbEditDown) {
                                    CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();
                                }
                            } else if (state == 2) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPlayPause.setImageResource(R.drawable.ic_btn_play);
                                    }
                                });

                                mbPause = true;
                                m_bPendingGetThumbnail = false;
                            } else if (state == 3) {
                                mbPause = false;
                                if (mbPlay) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    mSeekBar.setProgress(0);
                                    mCurTimeView.setText(MainUtils.makeTimeString(this, 0));
                                    mTotalTimeView.setText(MainUtils.makeTimeString(this, 0));
                                    mbPlay = false;
                                    mCurPlayId = -1;
                                }
                                if (isRecord()) {
                                    stopRecord();
                                }
                                endEdit();
                                findViewById(R.id.file_video_share).setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                                m_bPendingGetThumbnail = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (i32CmdMode == 255) {
                byte data16bit[] = new byte[2];
                System.arraycopy(data_buff, 0, data16bit, 0, 2);
                CamWrapper.byteToShort(data16bit);
            }
        } else if (i32CmdType == 3) {
            if (i32CmdMode == 3) {
                // Any mode-3 code closes the loading dialog. Id 8 also ends the download dialog
                // and lets thumbnails resume.
                hideOptDialog();
                if (i32CmdID == 8) {
                    m_bPendingGetThumbnail = false;

                    if (mDownDialog != null && mDownDialog.isShowing()) {
                        mDownDialog.dismiss();
                        mDownDialog = null;
                    }
                }
            }

            // Clears the mode or restart guard even on this reply, so isVideoReady and isDownReady
            // do not stay blocked.
            if (i32CmdID == 4) {
                _bSetRestartStreamingDone = false;
            } else if (i32CmdID == 0) {
                mbSetModeDone = false;
            }
            // Little-endian code: bytes 0xFF, 0xFF give 0xFFFF.
            int data16bit = (data_buff[0] & 0xFF) + ((data_buff[1] & 0xFF) << 8);
            switch (data16bit) {
                case 0xFFFF:
                    // The counter is reset only when it passes 20. So on the 21st 0xFFFF since the
                    // last reset, the download is marked complete and the stored command is
                    // aborted.
                    _i32ErrorCount++;
                    if (_i32ErrorCount > 20) {
                        _i32ErrorCount = 0;
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                    }
                    break;
                // These codes end the download and let thumbnails resume. 0xFFFB also builds the
                // list view, then finishes.
                case 0xFFFE:
                    m_i32DownlaodStatus = DownloadFlag_Completed;
                    m_bPendingGetThumbnail = false;
                    break;
                case 0xFFFD:
                    m_i32DownlaodStatus = DownloadFlag_Completed;
                    m_bPendingGetThumbnail = false;
                    break;
                case 0xFFFC:
                    finish();
                    break;
                case 0xFFFB:
                    m_i32DownlaodStatus = DownloadFlag_Completed;
                    m_bPendingGetThumbnail = false;
                    mHandler.removeMessages(HANDEL_LOADDIALOG);
                    mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                    finish();
                    break;
                case 0xFFFA:
                    m_i32DownlaodStatus = DownloadFlag_Completed;
                    m_bPendingGetThumbnail = false;
                    break;
                case 0xFFF9:
                    finish();
                    break;
                // Both codes drop the camera connection and its status before closing the screen.
                case 0xFFC0:
                case 0xFFC1:
                    CamWrapper.getComWrapperInstance().GPCamDisconnect();
                    CamWrapper.getComWrapperInstance().clearStatus();
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStatus(int i32CmdIndex, int i32CmdType, int i32CmdMode, int i32CmdID, int i32DataSize, byte[] data_buff) {
        Message msg = new Message();
        msg.what = HANDEL_GET_FILE;
        Bundle data = new Bundle();
        data.putInt("CmdIndex", i32CmdIndex);
        data.putInt("CmdType", i32CmdType);
        data.putInt("CmdMode", i32CmdMode);
        data.putInt("CmdID", i32CmdID);
        data.putInt("DataSize", i32DataSize);
        data.putByteArray("Data", data_buff);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    /**
     * The no-argument Handler binds to the thread that builds the activity, the main thread. All
     * reply parsing and UI updates therefore happen there in arrival order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDEL_GET_FILE:
                    Bundle data = msg.getData();
                    parsegetFiles(data);
                    break;
                case HANDEL_LOADDIALOG:
                    // Shows the empty view or the list. The scroll to the last row is posted so
                    // that it runs after the list has laid out.
                    if (mFileAdapter.getCount() == 0) {
                        mFileListView.setVisibility(View.GONE);
                        findViewById(R.id.file_nofile).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.file_nofile).setVisibility(View.GONE);
                        mFileListView.setVisibility(View.VISIBLE);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mFileListView.setSelection(mFileAdapter.getCount() - 1);
                            }
                        });
                    }

                    // Spreads the timeline over the list height minus 30 dp, split by the entry
                    // count minus one and at least 60 dp. With 1200 px, density 3 and four
                    // entries: (1200 − 90) / 3 = 370 px.
                    int height = mFileListView.getMeasuredHeight() - (int) (30 * getResources().getDisplayMetrics().density);
                    if (mDateList.size() > 1) {
                        int minH = (int) (60 * getResources().getDisplayMetrics().density);
                        height = height / (mDateList.size() - 1); //最后一项单独处理
                        if (height < minH) {
                            height = minH;
                        }
                    }

                    // Entries without a matching count get an empty label. The last entry keeps
                    // its layout height because it is passed 0.
                    for (int i = 0; i < mDateList.size(); i++) {
                        String num = "";
                        if (i < mDateNumList.size()) {
                            num = mDateNumList.get(i);
                        }
                        // last dynamic
                        if (i == mDateList.size() - 1) {
                            addTimeItem(0, mDateList.get(i), num);
                        } else {
                            addTimeItem(height, mDateList.get(i), num);
                        }
                    }
                    break;
                case HANDEL_CHECK_PLAY_STATUS:
                    CamWrapper.getComWrapperInstance().GPCamSendGetPlaybackStatus();
                    break;
                // Phase 0 shows the save bar at 0, phase 1 moves it, and phase 2 hides it and ends
                // save mode. Phase 2 opens the share dialog when the save came from the share
                // button.
                case HANDEL_UPDATE_RECORD_SAVE:
                    if (msg.arg1 == 0) {
                        mDownProgress.setMax(100);
                        mDownProgress.setProgress(0);
                        findViewById(R.id.down_progress_rl).setVisibility(View.VISIBLE);
                    } else if (msg.arg1 == 1) {
                        mDownProgress.setProgress(msg.arg2);
                    } else if (msg.arg1 == 2) {
                        mDownProgress.setProgress(msg.arg2);
                        findViewById(R.id.down_progress_rl).setVisibility(View.GONE);
                        mbEditDown = false;
                        
                        if (mbShare) {
                            Message tmp = Message.obtain();
                            tmp.what = HANDEL_SHARE;
                            tmp.obj = mbShareFile;
                            mHandler.sendMessage(tmp);
                        }
                    }

                    break;
                case HANDEL_SHARE:
                    // The share dialog cannot be cancelled by touch, and closing it finishes this
                    // screen.
                    if (msg.obj == null) {
                        return;
                    }
                    ShareDialog sharedialog = new ShareDialog(GpCamFileAndPlayActivity.this);
                    sharedialog.setCancelable(false);
                    sharedialog.initVideoDialog((String) msg.obj);
                    sharedialog.show();
                    //关闭本界面
                    sharedialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            GpCamFileAndPlayActivity.this.finish();
                        }
                    });
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            // The four list buttons request list types 2, 1, 4 and 3, then highlight the matching
            // button through updateCtrlButton with the same number.
            case R.id.file_pic1:
                CamWrapper.getComWrapperInstance().GPCamSendGetFileList(2);

                updateCtrlButton(2);
                showOptDialog(getResources().getString(R.string.Getting_menu));
                break;
            case R.id.file_video1:
                CamWrapper.getComWrapperInstance().GPCamSendGetFileList(1);
                updateCtrlButton(1);
                showOptDialog(getResources().getString(R.string.Getting_menu));
                break;
            case R.id.file_pic2:
                CamWrapper.getComWrapperInstance().GPCamSendGetFileList(4);
                updateCtrlButton(4);
                showOptDialog(getResources().getString(R.string.Getting_menu));
                break;
            case R.id.file_video2:
                CamWrapper.getComWrapperInstance().GPCamSendGetFileList(3);
                updateCtrlButton(3);
                showOptDialog(getResources().getString(R.string.Getting_menu));
                break;
            case R.id.file_video_share:
                // Files under 5 units are too short to cut.
                if (mSeekBar.getMax() < 5) {
                    Toast.makeText(this, R.string.forum_edit_small_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                startEdit();
                break;
            case R.id.file_edit_share:
                // Share sets mbShare and falls through to the save code, so both buttons save the
                // clip and only share opens ShareDialog afterwards.
                mbShare = true;
            case R.id.file_edit_down:
                //设置保存区间
                msaveBegin = (short) mEditSeekBar.getProgress();

                if (CamWrapper.m_bH264) {
                    msaveEnd = (short) (msaveBegin + 18);
                } else {
                    msaveEnd = (short) (msaveBegin + 16);
                }

                if (msaveEnd > mSeekBar.getMax()) {
                    msaveEnd = (short) mSeekBar.getMax();
                }

                if (msaveEnd < 4) {
                    Toast.makeText(this, R.string.gpcam_videotosmall, Toast.LENGTH_SHORT).show();
                    return;
                }

                //重新播放当前文件
                if (!mbPlay) {
                    playCurFile(mCurPlayId, mCurName, mbPlayJpg);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (mbPlay) {
                    CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();
                }

                m_bPendingGetThumbnail = true;
                mbEditDown = true;
                mbCancle = false;
                CamWrapper.getComWrapperInstance().GPCamSendSeekToPlayback(msaveBegin);

                Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, 0).sendToTarget();
                break;
            case R.id.file_edit_cancle:
                endEdit();
                // Cancelling marks the save as cancelled before stopping it, so takeRecord deletes
                // the partial file.
                mbCancle = true;
                if (isRecord()) {
                    stopRecord();
                }
                break;

            case R.id.file_video_palypause:
                // Ignored when nothing plays or while editing. The button image changes only when
                // the status reply reports the new state.
                if (!mbPlay || mbEdit) {
                    break;
                }
                m_bPendingGetThumbnail = true;
                CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();
                break;
            default:
                break;
        }
    }

    /**
     * Background loop, about once a second. It walks the visible rows from bottom to top and
     * requests one missing thumbnail every 100 ms. A pass ends early when thumbnails are stopped
     * or another command raises m_bPendingGetThumbnail.
     */
    class ThumbThread extends Thread {
        private boolean mbExit = false;
        private boolean mbRunning = false;

        @Override
        public void run() {
            mbRunning = true;
            while (!mbExit) {
                int end = mFileListView.getLastVisiblePosition();
                //倒序从底到头更新
                for (int b = end; b >= mFileListView.getFirstVisiblePosition() && !bIsStopUpdateThumbnail && !m_bPendingGetThumbnail; b--) {
                    GPCamFileListItem item = (GPCamFileListItem) mFileAdapter.getItem(b);
                    if (item != null) {
                        if (TextUtils.isEmpty(item.getThumPath()) && !item.mbThumSend && !m_bPendingGetThumbnail) {
                            // Marked before the request so later passes skip this row while the
                            // reply is pending.
                            item.mbThumSend = true;

                            CamWrapper.getComWrapperInstance().GPCamSendGetFileThumbnail(b);
                            //每次取一个，取完睡眠
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mbRunning = false;
        }

        /**
         * Only sets the flag. The loop notices it after its current sleep, up to about a second
         * later, and nothing waits for it.
         */
        public void stopThread() {
            mbExit = true;
        }

        /**
         * A Thread can be started only once, so callers create a new ThumbThread for each restart.
         */
        public void startThread() {
            mbExit = false;
            start();
        }

        public boolean isRunning() {
            return mbRunning && !mbExit;
        }
    }


    /**
     * Selection is inverted: every button is marked selected, then the chosen one is cleared.
     * Index values match the list types sent in onClick.
     */
    public void updateCtrlButton(int index) {
        mBTFrontVideo.setSelected(true);
        mBTFrontPicture.setSelected(true);
        mBTRearVideo.setSelected(true);
        mBTRearPicture.setSelected(true);

        switch (index) {
            case 1:
                mBTFrontVideo.setSelected(false);
                break;
            case 2:
                mBTFrontPicture.setSelected(false);
                break;
            case 3:
                mBTRearVideo.setSelected(false);
                break;
            case 4:
                mBTRearPicture.setSelected(false);
                break;
        }
    }

    /**
     * Shows the cut bar, resets any earlier range and locks camera playback with the mutex
     * command. The player is also switched to silent download.
     */
    public void startEdit() {
        msaveBegin = -1;
        msaveEnd = -1;
        mbShare = false;
        findViewById(R.id.replay_progress_ctrl).setVisibility(View.GONE);
        findViewById(R.id.file_video_share).setVisibility(View.GONE);
        findViewById(R.id.video_cut_bar).setVisibility(View.VISIBLE);

        CamWrapper.getComWrapperInstance().GPCamSendMutexPlayback(true);

        mVideoPlayerView.SetSilentDownload(true);

        mEditSeekBar.setProgress(0);
        mbEdit = true;
        mbEditDown = false;
    }

    /**
     * Releases the mutex and silent mode only if edit mode was active. Playback controls come back
     * only for videos.
     */
    public void endEdit() {
        if (mbEdit) {
            CamWrapper.getComWrapperInstance().GPCamSendMutexPlayback(false);
            mVideoPlayerView.SetSilentDownload(false);
        }
        if (!mbPlayJpg) {
            findViewById(R.id.replay_progress_ctrl).setVisibility(View.VISIBLE);
            findViewById(R.id.file_video_share).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.video_cut_bar).setVisibility(View.GONE);
        mbEdit = false;
    }


    /**
     * Player callbacks. 1 means opened and playing. 2 means closed. 3 with RTSP means stopped
     * while keeping the playback state; without RTSP it falls through to 2. 0 means opening
     * failed.
     */
    @Override
    public void onStatus(int status, long arg1) {
        switch (status) {
            case 1:
                mbTouchPlay = false;
                _bReadPlaying = false;
                mbPlay = true;
                // Rotation follows the sensor while a file plays; the stop paths force portrait
                // again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                ((TextView) findViewById(R.id.app_title)).setText(mCurName);
                if (!mbPlayJpg) {
                    findViewById(R.id.replay_progress_ctrl).setVisibility(View.VISIBLE);
                    findViewById(R.id.file_video_share).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.playview_bg).setVisibility(View.GONE);
                break;
            case 3:
                mbTouchPlay = false;
                if (CamWrapper.m_bRtsp) {
                    _bReadPlaying = false;
                    endEdit();
                    findViewById(R.id.file_video_share).setVisibility(View.GONE);
                    findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
                    hideOptDialog();
                    break;
                }
                // without RTSP this is handled like case 2
            case 2:
                mbTouchPlay = false;
                _bReadPlaying = false;
                endEdit();
                findViewById(R.id.file_video_share).setVisibility(View.GONE);
                findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                if (mbPlay) {
                    mbPlay = false;
                    mCurPlayId = -1;
                }
                hideOptDialog();
                break;
            case 0:
                mbTouchPlay = false;
                _bReadPlaying = false;
                findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
                Toast.makeText(this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
                hideOptDialog();
                break;
        }
    }


    public boolean isVideoReady() {
        // True only when the mode reply has arrived, no restart is pending and no play request is
        // waiting on the player.
        boolean ready = !mbSetModeDone && !_bSetRestartStreamingDone && !_bReadPlaying;
        return ready;
    }

    public boolean isDownReady() {
        // Like isVideoReady but ignores a pending play request.
        boolean ready = !mbSetModeDone && !_bSetRestartStreamingDone;
        return ready;
    }

    /**
     * Init is not included, so a second downFile can start before the first data reply arrives.
     */
    private boolean IsDownloading() {
        return m_i32DownlaodStatus == DownloadFlag_Downloading
                || m_i32DownlaodStatus == DownloadFlag_Stopping;
    }

    /**
     * Download progress dialog. It is closed by completion, by id 8 in a type-3 reply, or by
     * Cancel.
     */
    private AlertDialog mDownDialog;

    /**
     * Starts a download of the row at id, with a progress dialog whose Cancel button stops it.
     * Replies then arrive as case 5 of mode 3.
     */
    public void downFile(final int id, String name) {
        if (IsDownloading() || this.isFinishing()) {
            return;
        } else {
            if (mDownDialog != null && mDownDialog.isShowing()) {
                mDownDialog.dismiss();
                mDownDialog = null;
            }

            View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            mDownDialogProgress = (ProgressBar) view.findViewById(R.id.dialog_progress);
            mDownDialogProgress.setMax(100);
            mDownDialogProgress.setProgress(0);

            TextView msgView = (TextView) view.findViewById(R.id.dialog_msg);
            msgView.setText(getResources().getString(R.string.file_downing));

            TextView btView1 = (TextView) view.findViewById(R.id.dialog_bt1);
            btView1.setText(getResources().getString(R.string.prompt_cancel));
            btView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel aborts on the camera side first. If no data has arrived yet, the
                    // state becomes Stopping and the dialog stays open. The next data reply or
                    // type-3 code then ends it.
                    CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                    CamWrapper.getComWrapperInstance().GPCamAbort(GpCamFileAndPlayActivity.this._i32CommandIndex);
                    CamWrapper.getComWrapperInstance().GPCamSendGetStatus();

                    if (m_i32DownlaodStatus == DownloadFlag_Init) {
                        m_i32DownlaodStatus = DownloadFlag_Stopping;
                        return;
                    } else if (m_i32DownlaodStatus == DownloadFlag_Downloading) {
                        m_i32DownlaodStatus = DownloadFlag_Stopping;
                    }

                    // The partial cache file is deleted only if no completion has moved it.
                    if (!bIsCopingFile && !TextUtils.isEmpty(mDownPath)) {
                        File file = new File(mDownPath);
                        file.delete();
                    }

                    mDownDialog.dismiss();
                    mDownDialog = null;
                }
            });

            mDownDialog = new AlertDialog.Builder(this).create();
            mDownDialog.setCanceledOnTouchOutside(false);
            mDownDialog.show();
            mDownDialog.setContentView(view);

            android.view.WindowManager.LayoutParams params = mDownDialog.getWindow().getAttributes();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            params.width = dm.widthPixels * 7 / 8;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mDownDialog.getWindow().setAttributes(params);

            // Thumbnails pause, the state goes to Init, and the queue is cleared so the raw-data
            // request is handled next.
            m_bPendingGetThumbnail = true;
            m_i32DownlaodStatus = DownloadFlag_Init;
            mDownPath = MainUtils.getCacheVideoPath(this) + File.separator + name;
            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
            CamWrapper.getComWrapperInstance().GPCamSendGetFileRawdata(id);
        }
    }

    /**
     * mbRecordRuuning is true while a takeRecord thread runs. stopRecord sets mbExitRecord to end
     * its frame loop.
     */
    public boolean mbRecordRuuning = false;
    public boolean mbExitRecord = false;

    private VideoRecorder.OnProcessListener mRecorderProcessListener = new VideoRecorder.OnProcessListener() {

        private int mMaxTime = 0;

        // Job 0 gives the total, job 1 maps progress onto 80–100% of the save bar, and job 2 is
        // passed on as phase 2. With a total of 50 and arg 25 it shows 80 + 20 × 25 / 50 = 90.
        @Override
        public void onProccess(int job, int arg) {
            if (job == 0) {
                mMaxTime = arg;
            } else if (job == 2) {
                Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, job, arg).sendToTarget();
            } else if (job == 1) {
                int percent = 80 + 20 * arg / mMaxTime;
                Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, job, percent).sendToTarget();
            }
        }

    };

    /**
     * Non-H264 clip save on a worker thread. Frames are copied from the player into a
     * VideoRecorder until stopRecord sets mbExitRecord.
     */
    public void takeRecord() {
        mbExitRecord = false;

        new Thread() {
            @Override
            public void run() {
                Log.e(TAG, "takeRecord thread begin");
                mbRecordRuuning = true;
                boolean bSave = true;

                long curtime = System.currentTimeMillis();
                String mLocalTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(curtime));

                // The output name is "fast" plus the part of the played name before its first dot,
                // an underscore, and a millisecond timestamp.
                if (!TextUtils.isEmpty(mCurName)) {
                    int index = mCurName.indexOf(".");
                    if (index > 0) {
                        mLocalTime = mCurName.substring(0, index) + "_" + mLocalTime;
                    }
                }

                mbShareFile = MainUtils.MEDIA_FOLDER + File.separator + "fast" + mLocalTime + ".mp4";
                // Nothing is saved unless the camera status is 2.
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    bSave = false;
                } else {
                    File file = new File(mbShareFile);
                    if (file.exists()) {
                        file.delete();
                    }
                    // Each getVideoData call fills this 307200-byte buffer. lenght receives three
                    // values: the first two are passed as the recorder's size arguments, and the
                    // third plus 2 000 000 is passed as each frame's timestamp.
                    byte[] buffer = new byte[307200];
                    int[] lenght = new int[3];
                    int len = mVideoPlayerView.getVideoData(buffer, lenght);
                    if (len > 0) {
                        VideoRecorder recorder = new VideoRecorder();
                        if (recorder.saveMp4Begin(
                                mbShareFile,
                                (int) (512 * 1000),
                                lenght[0], lenght[1], 0, (int) (32 * 1000), 1) == true) {

                            recorder.setProcessListener(mRecorderProcessListener);
                            int n = 0;
                            // When no new frame is ready, the previous buffer is written again
                            // with its last length. The 38 ms sleep gives about 26 writes a
                            // second.
                            while (!mbExitRecord) {
                                int l = mVideoPlayerView.getVideoData(buffer, lenght);
                                if (l > 0) {
                                    n = l;
                                    recorder.saveMp4Frame(buffer, n, lenght[2] + 2 * 1000 * 1000, lenght[0], lenght[1]);
                                } else {
                                    recorder.saveMp4Frame(buffer, n, lenght[2] + 2 * 1000 * 1000, lenght[0], lenght[1]);
                                }

                                try {
                                    Thread.sleep(38);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The cancel flag is passed to the recorder. A cancelled file is
                            // deleted and counted as not saved.
                            recorder.saveMp4Finish(mbCancle);
                        }
                        if (mbCancle) {
                            bSave = false;
                            file.delete();
                        }
                    } else {
                        bSave = false;
                    }
                }

                // On success a rescan broadcast and a toast follow. Only the failure path posts
                // phase 2 here to hide the save bar.
                if (bSave) {
                    //分享和下载都需要扫描
                    Intent intent = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                    sendBroadcast(intent);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GpCamFileAndPlayActivity.this, R.string.ucam_saveto_photo, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {

                    Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, 2, 100).sendToTarget();
                }

                mbRecordRuuning = false;
            }
        }.start();
    }

    /**
     * With H264 the player itself writes an MP4 named after the played file and a timestamp, into
     * the media folder without the fast prefix. Otherwise a takeRecord thread starts unless one is
     * running. Both paths block the calling thread for 500 ms.
     */
    public void startRecord() {
        if (CamWrapper.m_bH264) {
            long curtime = System.currentTimeMillis();
            String mLocalTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(curtime));

            if (!TextUtils.isEmpty(mCurName)) {
                int index = mCurName.indexOf(".");
                if (index > 0) {
                    mLocalTime = mCurName.substring(0, index) + "_" + mLocalTime;
                }
            }

            mbShareFile = MainUtils.MEDIA_FOLDER + File.separator + mLocalTime + ".mp4";

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mVideoPlayerView.SaveMp4(mbShareFile,
                    (int) (512 * 1000),
                    1280, 720, (int) (32 * 1000), (int) (16 * 1000), 1, false);
        } else {
            if (!mbRecordRuuning) {
                takeRecord();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopRecord() {
        // H264 stops the player's save and hides the bar at once. The frame-copy path only asks
        // the running thread to leave its loop, once.
        if (CamWrapper.m_bH264) {
            mVideoPlayerView.StopSaveMp4(10);
            Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, 2, 100).sendToTarget();
        } else {
            if (!mbRecordRuuning) {
                return;
            }

            if (mbExitRecord) {
                return;
            }

            mbExitRecord = true;
        }
    }

    //录像中
    public boolean isRecord() {
        // Reports the player's own save state for H264, otherwise whether the takeRecord thread is
        // alive.
        if (CamWrapper.m_bH264) {
            return mVideoPlayerView.IsSaveMp4();
        } else {
            return mbRecordRuuning;
        }
    }

    @Override
    public void onHeartStatus(int i32Status) {
        // Heart status 0 or 1 closes the screen.
        if (i32Status == 1 || i32Status == 0) {
            finish();
        }
    }

    /**
     * Adds one timeline entry, splitting "date time" at the first space into the two labels.
     * Tapping it selects and scrolls to the row the adapter finds for that time.
     */
    public void addTimeItem(int height, final String time, String num) {

        final View time_content = LayoutInflater.from(this).inflate(R.layout.device_gpcam_item_timeline, mTimelineLayout, false);
        TextView mTimeView = (TextView) time_content.findViewById(R.id.tv_action_time);
        TextView mDateView = (TextView) time_content.findViewById(R.id.tv_action_date);
        if (!TextUtils.isEmpty(time)) {
            mTimeView.setText(time.substring(time.indexOf(" ") + 1, time.length()));
            mDateView.setText(time.substring(0, time.indexOf(" ") + 1));
        } else {
            mTimeView.setText("");
            mDateView.setText("");
        }

        TextView mNumView = (TextView) time_content.findViewById(R.id.tv_action_num);
        if (TextUtils.isEmpty(num)) {
            mNumView.setVisibility(View.GONE);
        } else {
            mNumView.setVisibility(View.VISIBLE);
            mNumView.setText(num);
        }

        time_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == time_content) {
                    int position = mFileAdapter.getPositionFromTime(time);
                    if (position >= 0 && position < mFileAdapter.getCount()) {
                        mFileAdapter.setSelection(position);
                        mFileListView.setSelection(position);
                    }
                }
            }
        });

        mTimelineLayout.addView(time_content);
        // The height is set after addView so the entry already has its parent's LinearLayout
        // params.
        if (height > 0) {
            android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) time_content.getLayoutParams();
            lp.height = height;
            time_content.setLayoutParams(lp);
        }
    }

    /**
     * Decodes a resource, scales it to the given size and wraps it. A bitmap without density gets
     * the screen density so that it is not rescaled again.
     */
    public BitmapDrawable getNewDrawable(Activity context, int ResId, int width, int height) {
        Bitmap bt1 = BitmapFactory.decodeResource(context.getResources(), ResId);
        Bitmap btmap = Bitmap.createScaledBitmap(bt1, width, height, true);
        BitmapDrawable drawable = new BitmapDrawable(btmap);
        if (drawable.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
            drawable.setTargetDensity(context.getResources().getDisplayMetrics());
        }
        return drawable;
    }

    /**
     * Loading dialog shared by every request that waits for a camera reply. When m_bDismiss is
     * true, the delayed unlock below is skipped.
     */
    private AlertDialog m_Dialog;
    private boolean m_bDismiss = false;

    /**
     * Replaces any loading dialog with a new one that cannot be cancelled. After 10 seconds, if a
     * dialog is still showing, it becomes cancellable so the user can escape a reply that never
     * comes.
     */
    public void showOptDialog(final String strText) {
        if (m_Dialog != null && m_Dialog.isShowing()) {
            m_Dialog.dismiss();
            m_Dialog = null;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView msgView = (TextView) view.findViewById(R.id.dialog_msg);
        msgView.setText(strText);

        m_Dialog = new AlertDialog.Builder(this).create();
        m_Dialog.setCancelable(false);
        m_Dialog.show();
        m_Dialog.setContentView(view);

        WindowManager.LayoutParams params = m_Dialog.getWindow().getAttributes();
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels * 7 / 8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        m_Dialog.getWindow().setAttributes(params);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_bDismiss) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_Dialog != null && m_Dialog.isShowing()) {
                            m_Dialog.setCancelable(true);
                        }
                    }
                });
            }
        }, 10000);
    }

    /**
     * Safe to call when no dialog exists. It also drops the reference so a later show starts
     * fresh.
     */
    public void hideOptDialog() {
        if (m_Dialog != null) {
            if (m_Dialog.isShowing()) {
                m_Dialog.dismiss();
            }
            m_Dialog = null;
        }
    }
}
