/*
 * Browses the camera's stored videos and pictures through the CamWrapper singleton, streams a
 * selected video while it downloads, and saves files to the media folder. Commands go out as
 * CamWrapper calls, and every reply comes back through onStatus. The reply is repackaged as a
 * Bundle message and handled by parsegetFiles on mHandler, which rebuilds the list and timeline,
 * fills in thumbnails and drives the player or the download dialog. The static m_i32DownlaodStatus
 * gates new transfers. ThumbThread polls the visible rows for missing thumbnails. onResume
 * registers the status callback before sending any command, and onPause aborts the last command
 * and unregisters.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.TimelineLayout;

import tortenia.com.GPCamLib.CamWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// Lists, plays and downloads the files stored on a GPCam device.
public class GpCamFileDownPlayActivity extends Activity implements View.OnClickListener, CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {

    private static final String TAG = "Hz-GpCamFileDownPlayActivity";
    /**
     * A compile-time false, so the per-byte reply logging in onStatus never runs in normal builds.
     */
    private static final boolean DEBUG = false;

    private ListView mFileListView;
    private GPCamFileListAdapter mFileAdapter;
    private TextView mBTFrontVideo, mBTFrontPicture, mBTRearVideo, mBTRearPicture;

	/**
	 * Total file count from the CmdID 2 reply, and -1 until that reply arrives. The list counts as
	 * complete only when the adapter's row count reaches this value.
	 */
	private int mFileCount = -1;
	/**
	 * Set in onPause. While true, ThumbThread sends no thumbnail requests, and thumbnail replies
	 * abort the command instead of being applied.
	 */
	private boolean bIsStopUpdateThumbnail = false;
	/**
	 * True from a raw-data request until it completes or fails. While true, ThumbThread holds back
	 * thumbnail requests.
	 */
	private boolean m_bPendingGetThumbnail = false;

    /**
     * Timeline entries hold the time text of each group's first file, plus a closing entry when
     * the last file falls inside a group. mDateNumList holds the group counts as strings and is
     * always one shorter, so the last entry shows no count.
     */
    private ArrayList<String> mDateList = new ArrayList<>();
    private ArrayList<String> mDateNumList = new ArrayList<>();
    /**
     * Time and ssly flag of the previously parsed file. They carry across CmdID 3 batches so that
     * grouping continues between batches, and CmdID 2 resets them.
     */
    private Date mLastDate = null;
    private boolean mbLastIsSsly = false;
    private ImageView mImagePreView;
    private VideoPlayerView mVideoPlayerView;
    private VideoPlayerView.OnVidePlayerListener mVidePlayerListener;
    private TimelineLayout mTimelineLayout;
    private ThumbThread mThumbThread;

    /**
     * Static, and set in onCreate. Only a CmdID 0 reply clears it, in mode 0 or in an error reply.
     * While it is set, back presses are ignored and isVideoReady and isDownReady return false.
     */
    private static boolean mbSetModeDone = false;

    private boolean _bSetRestartStreamingDone = false;
    private boolean _bReadPlaying = false;

    /**
     * True while the running transfer feeds the player rather than the download dialog. The
     * mCurPlay fields describe the file being streamed.
     */
    private boolean mbDownPlay = false;
    private int mCurPlayDuration = 0;
    private long mCurPlaySize = 0;
    /**
     * Estimated size of the part of the file that the player's duration covers, in the same unit
     * as item.mSize. It is 0 until the first computation after each new stream request.
     */
    private long mCurDownSize = 0;
    /**
     * List position of the file last requested for streaming, -1 before any request. The player's
     * download button also uses it.
     */
    private int mCurPlayId = -1;
    /**
     * Cache file that the stream is written to. stopPlayCurFile deletes it when a transfer is
     * abandoned before the camera reports it complete.
     */
    private String mDownPlayPath = null;
    private boolean mbPlayJpeg = false;
    /**
     * Set by onPause and onBackPressed so that late progress replies no longer open or drive the
     * player. playCurFile clears it for each new stream.
     */
    private boolean mbExitDownPlay = false;
    /**
     * Guards list taps. It is set when a tap starts playCurFile and cleared when that call ends or
     * its delayed request goes out, so a tap in between only shows a toast.
     */
    private boolean mbDoneSelect = false;
    /**
     * Set when the camera reports a transfer complete and cleared by the next progress reply.
     * While it is set, stopping a transfer leaves the cache file in place.
     */
    private boolean bIsCopingFile = false;

    /**
     * States for m_i32DownlaodStatus. Init follows a request, Downloading follows the first
     * progress reply, Stopping follows an abort, and Completed follows completion, an error or a
     * new file count.
     */
    public static final int DownloadFlag_Init = 0;
    public static final int DownloadFlag_Downloading = 1;
    public static final int DownloadFlag_Stopping = 2;
    public static final int DownloadFlag_Completed = 3;

    /**
     * Static, so the state is shared by every instance of this activity and outlives any one of
     * them. It starts as Completed, so the first download is not blocked.
     */
    private static int m_i32DownlaodStatus = DownloadFlag_Completed;
    /**
     * Cache path of a download shown in the progress dialog. The dialog's Cancel button deletes
     * this file.
     */
    private String mDownPath = null;
    private ProgressBar mDownDialogProgress;
    /**
     * Download progress dialog, or a plain ProgressDialog while a cached copy is being copied.
     * Progress replies update it only when it exists.
     */
    private AlertDialog mDownDialog;
    private AlertDialog mPopDialog = null;
    /**
     * True until the end of the first onResume. Only that first resume sets the mode and requests
     * the first list on its own.
     */
    private boolean mbFirstCreate = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title must be requested before setContentView adds content, and the screen is
        // kept on while browsing and playing.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_gpcam_filedownplay_activity);
		// The custom title layout can be applied only once the content view is set.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        // Registers with ActivityManager. onDestroy hands the activity back through
        // finishActivity.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this,getResources().getColor(R.color.app_style_bg));

        final TextView titletv = (TextView) findViewById(R.id.app_title);
        titletv.setText(R.string.ucam_file_title);
		findViewById(R.id.app_back).setOnClickListener(this);
        // The download button on the player is hidden until the player reports status 10000.
        findViewById(R.id.playview_dowanload).setOnClickListener(this);
        ((ImageView)findViewById(R.id.app_menu)).setVisibility(View.GONE);
		mBTFrontVideo = (TextView) findViewById(R.id.file_video1);
		mBTFrontVideo.setOnClickListener(this);
		mBTFrontPicture = (TextView) findViewById(R.id.file_pic1);
		mBTFrontPicture.setOnClickListener(this);
        mBTRearVideo = (TextView) findViewById(R.id.file_video2);
        mBTRearVideo.setOnClickListener(this);
        mBTRearPicture = (TextView) findViewById(R.id.file_pic2);
        mBTRearPicture.setOnClickListener(this);
        // Sizes the player bar for the starting orientation before the player views below are set
        // up.
        updateOrientation();

        mImagePreView = (ImageView) findViewById(R.id.file_image_view);
        mVideoPlayerView = (VideoPlayerView) findViewById(R.id.file_video_view);
        mVideoPlayerView.initVideoView(false);
        mVideoPlayerView.initCtrlView(true,true,true,true);
        // Player status codes. 10000 shows the download button and 10001 closes the player and
        // returns to portrait. 10002 does the same unless the player is set to replay.
        mVidePlayerListener = new VideoPlayerView.OnVidePlayerListener() {
            @Override
            public void onStatus(int cmd, long status) {
                switch (cmd){
                case 10000:
                    findViewById(R.id.playview_dowanload).setVisibility(View.VISIBLE);
                    break;
                case 10001:
                    mVideoPlayerView.close();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                    break;
                case 10002:
                    if(!mVideoPlayerView.isRePlay()){
                        mVideoPlayerView.close();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                    }
                    break;
                }
            }
        };
        mVideoPlayerView.setOnVidePlayerListener(mVidePlayerListener);
        // Play toggles between play and pause only when a file is open. The fullscreen button
        // switches between portrait and landscape, and the cancel button forces portrait.
        mVideoPlayerView.setOnCtrlListener(new View.OnClickListener() {
            @Override
            public void onClick(View ctrl) {
                switch (ctrl.getId()){
                case R.id.video_play:
                    if(mVideoPlayerView.isOpen()){
                        if(!mVideoPlayerView.isPlay()){
                            mVideoPlayerView.play();
                        }else{
                            mVideoPlayerView.pause();
                        }
                    }
                    break;
                case R.id.video_maxplay:{
                        int orientation = getResources().getConfiguration().orientation;
                        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
                        }
                    }
                    break;
                case R.id.video_maxcanale:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                    break;
                }
            }
        });

        mFileListView = (ListView) findViewById(R.id.file_listview);
        mFileAdapter = new GPCamFileListAdapter(this);
        mFileListView.setAdapter(mFileAdapter);
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only one tap is processed at a time. playCurFile clears mbDoneSelect on every
                // exit path.
                if (!mbDoneSelect) {
                    mbDoneSelect = true;
                    playCurFile(position);
                } else {
                    Toast.makeText(GpCamFileDownPlayActivity.this, R.string.gpcam_play_noopt, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Builds the long-press menu for the pressed row. Rows without a position or an adapter
        // item get no menu, and Lock is offered only for videos.
        mFileListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int idx = -1;
                if (info != null) {
                    idx = info.position;
                }
                if (idx == -1)
                    return;
                final GPCamFileListItem fileitem = (GPCamFileListItem) mFileAdapter.getItem(idx);
                if(fileitem == null)return;

                menu.add(0, MENU_OPEN, 0, R.string.file_open).setOnMenuItemClickListener(mListMenuItemClick);	//打开
                menu.add(0, MENU_DOWN, 0, R.string.file_down).setOnMenuItemClickListener(mListMenuItemClick);	//下载
                menu.add(0, MENU_DELETE, 0, R.string.file_delete).setOnMenuItemClickListener(mListMenuItemClick);	//删除
                if(fileitem.isVideo()){
                    menu.add(0, MENU_LOCK, 0, R.string.file_lock).setOnMenuItemClickListener(mListMenuItemClick);	//锁定
                }
            }

        });

        mFileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mTimelineLayout = (TimelineLayout) findViewById(R.id.timeline_layout);

        // Blocks back navigation and the ready checks until a CmdID 0 reply comes in after the
        // mode is set in the first onResume.
        mbSetModeDone = true;
        // The empty-list view stays hidden until HANDEL_LOADDIALOG decides between it and the
        // list.
        findViewById(R.id.file_nofile).setVisibility(View.GONE);

        mbFirstCreate = true;
    }

    /**
     * On API 25 and below, any font scale above 1 is written back as 1, so text ignores a larger
     * system font setting. Later versions are handled in attachBaseContext.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
            if(config.fontScale > 1){
                config.fontScale = 1;
                res.updateConfiguration(config,res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // From API 26 the base context is swapped for one created with font scale 1, which keeps
        // layouts at the default text size.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
            Configuration config = base.getResources().getConfiguration();
            config.fontScale = 1;
            Context newBase = base.createConfigurationContext(config);
            super.attachBaseContext(newBase);
        }else{
            super.attachBaseContext(base);
        }
    }

    private static final int MENU_OPEN = 1;
    private static final int MENU_DOWN = 2;
    private static final int MENU_LOCK = 3;
    private static final int MENU_DELETE = 4;

    /**
     * Handles the long-press menu. The row comes from the item's menu info, and a missing position
     * or item returns false so the event stays unhandled.
     */
    private MenuItem.OnMenuItemClickListener mListMenuItemClick = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int menucmd = item.getItemId();
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int idx = -1;
            if (info != null) {
                idx = info.position;
            }
            if (idx == -1)
                return false;
            final GPCamFileListItem fileitem = (GPCamFileListItem) mFileAdapter.getItem(idx);
            if(fileitem == null)return false;

            switch (menucmd) {
                case MENU_OPEN:
                    // Open works only when isVideoReady holds, so it does nothing before the mode
                    // acknowledgement.
                    if(isVideoReady()){
                        playCurFile(idx);
                    }
                    break;
                case MENU_DOWN:
                    menudownfile(idx,fileitem);
                    break;
                case MENU_LOCK:
                    // Stops playback, flips the lock against the current protected state, and
                    // sends it using the row id parsed as a decimal integer. getId must hold
                    // digits or parseInt throws. The row redraws at once without waiting for a
                    // reply.
                    stopPlayCurFile();
                    fileitem.mbLock = !fileitem.isProtected();
                    int fileindex = Integer.parseInt(fileitem.getId());
                    CamWrapper.getComWrapperInstance().GPCamSendVideoLock(fileindex,fileitem.mbLock);
                    mFileAdapter.notifyDataSetChanged();
                    break;
                case MENU_DELETE:
                    deletefile(idx,fileitem);
                    break;
            }
            return true;
        }
    };

    /**
     * Asks for confirmation before deleting an unprotected file, and protected files get a toast
     * instead. Any open pop-up is closed first, so only one mPopDialog exists at a time.
     */
    private void deletefile(final int pos, final GPCamFileListItem item) {
        if( pos < 0 || item == null)return;
        if(!item.isProtected()){
            if(mPopDialog != null && mPopDialog.isShowing()){
                mPopDialog.dismiss();
                mPopDialog = null;
            }

            View dialogview = LayoutInflater.from(this).inflate(R.layout.message_dialog,null);
            TextView searchtv = (TextView) dialogview.findViewById(R.id.dialog_title);
            TextView msg = (TextView) dialogview.findViewById(R.id.dialog_msg);
            TextView btcancel = (TextView) dialogview.findViewById(R.id.dialog_bt1);
            TextView btok = (TextView) dialogview.findViewById(R.id.dialog_bt2);
            btcancel.setText(R.string.prompt_cancel);
            btok.setText(R.string.prompt_ok);
            searchtv.setText(R.string.file_delete);
            // The prompt text is followed by the display name in full-width parentheses.
            msg.setText(getText(R.string.prompt_delfile)+"（" + item.getDisplayName() + "）");
            btcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopDialog.dismiss();
                }
            });
            btok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On OK, playback stops, the row leaves the adapter and the list position is
                    // sent as the camera's delete index. None of these steps waits for a reply.
                    stopPlayCurFile();
                    mFileAdapter.delFile(item);
                    CamWrapper.getComWrapperInstance().GPCamSendDeleteFile(pos);
                    mPopDialog.dismiss();
                }
            });
            // The dialog is shown before its window takes the custom content, and the width is set
            // last to 7/8 of the screen, for example 945 px on a 1080 px wide screen.
            mPopDialog = (new AlertDialog.Builder(this)).create();
            mPopDialog.show();
            mPopDialog.setContentView(dialogview);
            WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
            params.width=(getResources().getDisplayMetrics().widthPixels * 7)/8;
            params.height=WindowManager.LayoutParams.WRAP_CONTENT;
            mPopDialog.getWindow().setAttributes(params);
        }else{
            Toast.makeText(GpCamFileDownPlayActivity.this, R.string.gpcam_play_nodel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pauses the file if it is the one playing. Then, only when isDownReady holds, it asks the
     * user to confirm the download.
     */
    private void menudownfile(final int pos, final GPCamFileListItem item) {
        if( pos < 0 || item == null)return;

        if(pos == mCurPlayId && mVideoPlayerView.isPlay()) {
            mVideoPlayerView.pause();
        }

        if(isDownReady()){
            if(mPopDialog != null && mPopDialog.isShowing()){
                mPopDialog.dismiss();
                mPopDialog = null;
            }

            View dialogview = LayoutInflater.from(this).inflate(R.layout.message_dialog,null);
            TextView searchtv = (TextView) dialogview.findViewById(R.id.dialog_title);
            TextView msg = (TextView) dialogview.findViewById(R.id.dialog_msg);
            TextView btcancel = (TextView) dialogview.findViewById(R.id.dialog_bt1);
            TextView btok = (TextView) dialogview.findViewById(R.id.dialog_bt2);
            btcancel.setText(R.string.prompt_cancel);
            btok.setText(R.string.prompt_ok);
            searchtv.setText(R.string.file_down);
            msg.setText(getText(R.string.file_down_askdown)+"（" + item.getDisplayName() + "）");
        	btcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopDialog.dismiss();
                }
            });
        	btok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// OK stops playback and waits 500 ms on this thread before closing the dialog.
                	// The choice of download path runs afterwards as a posted task.
                	stopPlayCurFile();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                    mPopDialog.dismiss();
	            	mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// stopPlayCurFile leaves a streamed transfer in Stopping, and
							// IsDownloading still counts that state. So a video being streamed
							// goes to downPlayFile. Anything else goes to downFile, which returns
							// while a transfer is active.
							if(pos == mCurPlayId
									&& item.isVideo()
									&& IsDownloading())
							{
								downPlayFile(pos, item);
							}
							else
							{
								downFile(pos, item);
							}
						}
					});
                }
            });
			mPopDialog = (new AlertDialog.Builder(this)).create();
			mPopDialog.show();
			mPopDialog.setContentView(dialogview);
			WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
			params.width=(getResources().getDisplayMetrics().widthPixels * 7)/8;
			params.height=WindowManager.LayoutParams.WRAP_CONTENT;
			mPopDialog.getWindow().setAttributes(params);
        }
    }

    @Override
	protected void onDestroy() {
        super.onDestroy();

        // Portrait is requested again so the next screen does not inherit the landscape player
        // mode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mPopDialog != null && mPopDialog.isShowing()){
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        mFileAdapter.stopThumThread();

        if(mThumbThread != null){
            mThumbThread.stopThread();
            mThumbThread = null;
        }

        hideOptDialog();
        // Keeps late progress replies of an abandoned stream from reopening the player.
        mbExitDownPlay = true;


        bIsStopUpdateThumbnail = true;
        final TextView titletv = (TextView) findViewById(R.id.app_title);
        titletv.setText(R.string.ucam_file_title);

        mVideoPlayerView.onPauseView();
        mVideoPlayerView.close();
        mVideoPlayerView.setOnVidePlayerListener(null);

        // Clears the wrapper's queue, aborts the last command recorded from a reply, asks for
        // status and then removes this activity as the status receiver.
        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
        CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
		CamWrapper.getComWrapperInstance().setStatusCallback(null);

        // The placeholder over the player area comes back while paused.
        findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        // Registers for replies first, then leaves at once if the wrapper's status is anything but
        // 2.
        super.onResume();

        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
            finish();
            return;
        }
        mVideoPlayerView.onResumeView();
        mVideoPlayerView.setOnVidePlayerListener(mVidePlayerListener);
        // Restarts the adapter's thumbnail worker and re-allows the thumbnail requests that
        // onPause stopped.
        mFileAdapter.startThumThread();

        bIsStopUpdateThumbnail = false;
        m_bPendingGetThumbnail = false;

        // A Thread object can be started only once, so a fresh ThumbThread replaces any old one.
        // It starts here only when rows already exist; otherwise the completed list reply starts
        // it.
        if(mFileAdapter.getCount() > 0){
            if(mThumbThread != null){
                mThumbThread.stopThread();
                mThumbThread = null;
            }
            mThumbThread = new ThumbThread();
            mThumbThread.startThread();
        }

        // On the first resume only, the code waits 500 ms, sets mode 2 and requests list 1, the
        // same list as the first tab that updateCtrlButton(1) highlights. The 50 s delayed message
        // shows the list or the empty view even if the list never completes.
        if(mbFirstCreate){
            try{
                Thread.sleep(500);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            CamWrapper.getComWrapperInstance().GPCamSendSetMode(2);
            CamWrapper.getComWrapperInstance().GPCamSendGetFileList(1);
            updateCtrlButton(1);
            showOptDialog(getResources().getString(R.string.Getting_menu));
            mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG,50000);
        }

		mbFirstCreate = false;

        // With m_bSupportCamNum the tab labels gain front and rear suffixes and the rear tabs
        // appear. Otherwise only the plain front labels show and the rear tabs are removed.
        if(CamWrapper.m_bSupportCamNum){
            String videostr = this.getResources().getString(R.string.file_video) + "(" + getResources().getString(R.string.ucam_file_front) + ")";
            mBTFrontVideo.setText(videostr);
        }else{
            String videostr = this.getResources().getString(R.string.file_video);
            mBTFrontVideo.setText(videostr);
        }

        if(CamWrapper.m_bSupportCamNum){
            String picstr = this.getResources().getString(R.string.file_picture) + "(" + getResources().getString(R.string.ucam_file_front) + ")";
            mBTFrontPicture.setText(picstr);
        }else{
            String picstr = this.getResources().getString(R.string.file_picture);
            mBTFrontPicture.setText(picstr);
        }

        if(CamWrapper.m_bSupportCamNum){
            String videostr = this.getResources().getString(R.string.file_video) + "(" + getResources().getString(R.string.ucam_file_rear) + ")";
            mBTRearVideo.setText(videostr);
            mBTRearVideo.setVisibility(View.VISIBLE);

            String picstr = this.getResources().getString(R.string.file_picture) + "(" + getResources().getString(R.string.ucam_file_rear) + ")";
            mBTRearPicture.setText(picstr);
            mBTRearPicture.setVisibility(View.VISIBLE);
        }else{
            mBTRearVideo.setVisibility(View.GONE);
            mBTRearPicture.setVisibility(View.GONE);
        }
    }

    private static final int HANDEL_GET_FILE = 0x01;
    private static final int HANDEL_LOADDIALOG = 0x02;

    /**
     * Created with the activity, so every camera reply is parsed one at a time on this handler's
     * thread, in the same place as the UI changes.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDEL_GET_FILE:
                    Bundle b = msg.getData();
                    parsegetFiles(b);
                    break;
                // Switches between the list and the empty view and scrolls to the last row once
                // the list has laid out. It then adds one timeline view per mDateList entry.
                case HANDEL_LOADDIALOG:{
                    if(mFileAdapter.getCount() == 0){
                        mFileListView.setVisibility(View.GONE);
                        findViewById(R.id.file_nofile).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.file_nofile).setVisibility(View.GONE);
                        mFileListView.setVisibility(View.VISIBLE);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mFileListView.setSelection(mFileAdapter.getCount() - 1);
                            }
                        });
                    }

                    // Divides the list height minus 30 dp among all entries but the last, with at
                    // least 60 dp each. For example, 1500 px measured at density 3 leaves 1410 px,
                    // so with four entries each of the first three gets 470 px.
                    int listHeight = mFileListView.getMeasuredHeight() - (int) (30 * getResources().getDisplayMetrics().density);
                    if (mDateList.size() > 1) {
                        int minItemHeight = (int) (60 * getResources().getDisplayMetrics().density);
                        listHeight /= (mDateList.size() - 1);
                        if (listHeight < minItemHeight)
                            listHeight = minItemHeight;
                    }

                    for (int i = 0; i < mDateList.size(); i++) {
                        String numAndSize = "";

                        // mDateNumList is one entry shorter, so the last entry gets an empty count
                        // and addTimeItem hides its number.
                        if (i < mDateNumList.size())
                            numAndSize = mDateNumList.get(i) ;

                        // The closing entry gets height 0, which addTimeItem takes as keeping the
                        // layout's own height.
                        if(i == (mDateList.size() - 1)){
                            addTimeItem(0,mDateList.get(i), numAndSize);
                        }else{
                            addTimeItem(listHeight,mDateList.get(i), numAndSize);
                        }
                    }
                }
                    break;
            }

        }

    };

    @Override
    public void onBackPressed() {
        // In landscape, back only returns to portrait and leaves the screen open.
        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }

        // Back is ignored entirely until mbSetModeDone is cleared by a CmdID 0 reply.
        if(mbSetModeDone)return;

        mbExitDownPlay = true;
        mVideoPlayerView.close();
        super.onBackPressed();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }
    
    /**
     * Looks up the platform's internal title_container id by reflection and returns that view. It
     * returns null when the field is missing or unreadable; the exception is printed and otherwise
     * ignored.
     */
    private View getTitleContainerView(){
        View result = null;
        Object obj = null;
        Class<?> cls;

        try {
            cls = Class.forName("com.android.internal.R$id");
            Field field = cls.getField("title_container");
            obj = field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(obj != null) {
            int id = (Integer) obj;
            result = findViewById(id);
        }

        return result;
    }
    
    /**
     * Landscape stretches the player bar to full height, goes fullscreen and hides the title
     * container. Portrait gives the bar a 16:9 height from the shorter screen side, so 1080 px
     * gives 1080 × 9 / 16 = 607 px, and shows the title again.
     */
    public void updateOrientation(){
        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            RelativeLayout barLayout = (RelativeLayout)findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)barLayout.getLayoutParams();
            layoutparams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            barLayout.setLayoutParams(layoutparams);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View titlecontainer = getTitleContainerView();
            if(titlecontainer != null) {
                titlecontainer.setVisibility(View.GONE);
            }
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int w = Math.min(dm.heightPixels, dm.widthPixels);
            int h = w * 9 / 16;
            RelativeLayout barLayout = (RelativeLayout)findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)barLayout.getLayoutParams();
            layoutparams.height = h;
            barLayout.setLayoutParams(layoutparams);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View titlecontainer = getTitleContainerView();
            if(titlecontainer != null) {
                titlecontainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the player area to the list title and placeholder. If a transfer is Downloading or
     * Stopping, it aborts the transfer and returns 3000; otherwise it returns 10. playCurFile
     * delays its next raw-data request by this many milliseconds.
     */
    private int stopPlayCurFile() {
        int delay = 10;

        final TextView titletv = (TextView) findViewById(R.id.app_title);

        findViewById(R.id.playview_dowanload).setVisibility(View.GONE);
        findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
        titletv.setText(R.string.ucam_file_title);

        mbDownPlay = false;

        // Closes the player's current source before any transfer is aborted.
        mVideoPlayerView.preclose();

        if (IsDownloading()) {

            Toast.makeText(GpCamFileDownPlayActivity.this, R.string.video_play_stop, Toast.LENGTH_SHORT).show();

            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();

            // An active state moves to Stopping, and a later CmdID 5 or error reply sets
            // Completed.
            if(m_i32DownlaodStatus == DownloadFlag_Init) {
                m_i32DownlaodStatus = DownloadFlag_Stopping;
            }else if(m_i32DownlaodStatus == DownloadFlag_Downloading) {
                m_i32DownlaodStatus = DownloadFlag_Stopping;
            }

            // The cache file is deleted unless bIsCopingFile shows the camera already reported the
            // file complete.
            if(!bIsCopingFile) {
                if (!TextUtils.isEmpty(mDownPlayPath)) {
                    File f = new File(mDownPlayPath);
                    f.delete();
                }
            }

            delay = 3000;
        }

        return delay;
    }


    /**
     * Shows the row at position from its cached copy when that copy matches, or else requests the
     * row's raw data to stream it. A negative position or missing item only clears mbDoneSelect.
     */
    private void playCurFile(final int position) {

        if (position < 0) {
            mbDoneSelect = false;;
            return;
        }

        // Tapping the row that is already streaming and playing does nothing.
        if (mCurPlayId == position && IsDownloading() && mVideoPlayerView.isPlay()) {
            mbDoneSelect = false;
            return;
        }

        // Highlights the row before stopping the old file, so the selection changes at once.
        mFileAdapter.setSelection(position);

        final int delay = stopPlayCurFile();
		final GPCamFileListItem item = (GPCamFileListItem) mFileAdapter.getItem(position);
        if (item == null) {
			mbDoneSelect = false;
			return;
		}

		final TextView titletv = (TextView) findViewById(R.id.app_title);
        titletv.setText(item.mName);

		// Cache name comes from baseName, so camera folder parts never reach the local path.
		mDownPlayPath = MainUtils.getCacheVideoPath(this) + File.separator + baseName(item.mName);
        File f = new File(mDownPlayPath);
        SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String filetime = time_sdf.format(new Date(f.lastModified()));
        // The cached copy matches when its length in KiB equals mSize and its modification time,
        // formatted as yyyy-MM-dd HH:mm:ss, equals mTime. Case 5 of parsegetFiles stamps finished
        // files with that time. For example, a 2,048,000-byte file gives 2000 and matches an item
        // of size 2000 with the same time text.
        if (f.length() / 1024 == item.mSize && filetime.equals(item.mTime)) {
            // The image preview is visible only after a picture tab is chosen, which decides
            // between decoding a bitmap and opening the player.
            if(mImagePreView.getVisibility() == View.VISIBLE) {
                Bitmap bitmap = BitmapFactory.decodeFile(mDownPlayPath);
                mImagePreView.setImageBitmap(bitmap);
            }else {
                mVideoPlayerView.forceopen(mDownPlayPath, "video_hwaccel=" + AppPreference.get().getHwaccel());
                if (item.isVideo()) {
                    mVideoPlayerView.SetRePlay(true);
                }
            }
            findViewById(R.id.playview_bg).setVisibility(View.GONE);
            mbDoneSelect = false;
        }else{
            // A copy that does not match is deleted before a fresh transfer writes the same path.
            f.delete();

            mbDownPlay = true;
            mbExitDownPlay = false;
            findViewById(R.id.playview_bg).setVisibility(View.GONE);
            mVideoPlayerView.CleanCtrlStatus(true);
            // Waits the delay returned by stopPlayCurFile. It then copies the item details into
            // the mCurPlay fields and resets mCurDownSize so the size estimate is recomputed for
            // this file. The wrapper queue is cleared before the raw-data request is sent.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("Hz","---- start down load");
                    mbPlayJpeg = !item.isVideo();
                    mCurPlayId = position;
                    mCurPlaySize = item.mSize;
                    mCurPlayDuration = item.mDuration;
                    mCurDownSize = 0;

                    m_i32DownlaodStatus = DownloadFlag_Init;
                    // Marks a transfer as pending so ThumbThread stops sending thumbnail requests
                    // until it ends.
                    m_bPendingGetThumbnail = true;
                    CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                    CamWrapper.getComWrapperInstance().GPCamSendGetFileRawdata(position);
                    mbDoneSelect = false;

                    if (!mbPlayJpeg) {
                        Toast.makeText(GpCamFileDownPlayActivity.this, R.string.video_play_start, Toast.LENGTH_SHORT).show();
                    }
                }
            },delay);
        }
    }

    /**
     * CmdIndex of the latest list, thumbnail or raw-data reply; every abort call targets this
     * index. _i32ErrorCount counts 0xffff error replies.
     */
    private int _i32CommandIndex = 0;
    private int _i32ErrorCount = 0;

    /**
     * Decodes one camera reply. CmdType 2 replies are dispatched by CmdMode and CmdID, and CmdType
     * 3 replies read a code from the first two data bytes. Multi-byte values are little-endian, so
     * bytes 0x2C and 0x01 give 44 + 256 = 300.
     */
    private void parsegetFiles(Bundle b) {

        // Parsing Complete Data
        int i32CmdIndex = b.getInt("CmdIndex");
        int cam_status = b.getInt("CmdType");
        int i32CmdMode = b.getInt("CmdMode");
        int i32CmdID = b.getInt("CmdID");
        int i32DataSize = b.getInt("DataSize");
        byte data_buffer[] = b.getByteArray("Data");

        if (cam_status == 2) {
            if (i32CmdMode == 0) {
                switch (i32CmdID) {
                    case 0:
                        // CmdID 0 clears mbSetModeDone, which lifts the back block and the ready
                        // checks. CmdID 4 clears _bSetRestartStreamingDone.
                        mbSetModeDone = false;
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 4:
                        _bSetRestartStreamingDone = false;
                        break;
                    default:
                        break;
                }
            } else if (i32CmdMode == 1) {

            } else if (i32CmdMode == 2) {

            } else if (i32CmdMode == 3) {

                switch (i32CmdID) {
                    case 2: { // number of files in the list
                        int req_idx;
                        req_idx = ((data_buffer[0] & 0xff) + ((data_buffer[1] & 0xff) << 8));

                        // A new count starts a fresh list: the adapter, the grouping state and the
                        // timeline views are cleared, and the transfer state is forced to
                        // Completed.
                        mFileAdapter.clear();

                        mDateList.clear();
                        mDateNumList.clear();
                        mDateNumTmp = 0;
                        mLastDate = null;
                        mbLastIsSsly = false;
                        mTimelineLayout.removeAllViews();

                        m_i32DownlaodStatus = DownloadFlag_Completed;

                        mFileCount = req_idx;
						// With zero files the list-or-empty step runs and the loading dialog
						// closes here, since completion is otherwise detected only in CmdID 3.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(mFileCount == 0)
								{
									mHandler.removeMessages(HANDEL_LOADDIALOG);
									mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
									hideOptDialog();
								}
							}
						});

						break;
                    }
                    case 3: {

                        int req_idx, req_size;
                        // A batch of entries: byte 0-1 holds the start index and byte 2 the count,
                        // and the wrapper supplies each entry's details. For example, start 40
                        // with count 20 covers indexes 40 to 59.
                        req_idx = ((data_buffer[0] & 0xff) + ((data_buffer[1] & 0xff) << 8));
                        req_size = (data_buffer[2] & 0xff);

                        _i32CommandIndex = i32CmdIndex;

                        for(int i = req_idx; i < (req_size + req_idx); i++) {
                            byte[] b_time = new byte[6];

                            GPCamFileListItem item = new GPCamFileListItem();

                            item.mFileIndex = CamWrapper.getComWrapperInstance().GPCamGetFileIndex(i);
                            item.mName = CamWrapper.getComWrapperInstance().GPCamGetFileName(i);
                            item.mSize = CamWrapper.getComWrapperInstance().GPCamGetFileSize(i);
                            item.mDuration = CamWrapper.getComWrapperInstance().GPCamGetFileDuration(i);
                            CamWrapper.getComWrapperInstance().GPCamGetFileTime(i,b_time);

                            // Entries with an empty name are skipped. The adapter then stays below
                            // mFileCount, and only the 50 s message shows the list.
                            if(TextUtils.isEmpty(item.mName))continue;

                            // With m_bSICASDK, bit 0 of the file status sets the lock and bit 1
                            // sets ssly.
                            if (CamWrapper.m_bSICASDK) {
                                int file_status = CamWrapper.getComWrapperInstance().GPCamGetFileStatus(i);
                                item.mbLock = (file_status & 1) == 1;
                                item.mbSsly = (file_status & 2) == 2;
                            }

                            // Builds "20" followed by six two-digit fields laid out as yy-MM-dd
                            // HH:mm:ss. The sixth byte is printed as the seconds field and,
                            // without m_bSICASDK, also supplies the lock (bit 0) and ssly (bit 1)
                            // flags.
                            StringBuilder timeBuilder = new StringBuilder();
                            int bindex = 0;

                            timeBuilder.append("20");

                            for (byte bb : b_time) {
                                timeBuilder.append(String.format("%02d", bb));

                                if (bindex < 2) {
                                    timeBuilder.append("-");
                                } else if (bindex == 2) {
                                    timeBuilder.append(" ");
                                } else if (bindex < 5) {
                                    timeBuilder.append(":");
                                } else if (bindex == 5) {
                                    if (!CamWrapper.m_bSICASDK) {
                                        item.mbLock = (bb & 0x01) == 1;
                                        item.mbSsly = (bb & 0x02) == 2;
                                    }
                                }

                                bindex++;
                            }

                            item.mTime = timeBuilder.toString();
                            Date currentTime = MainUtils.parseServerTime(item.mTime, null);
                            // A file joins the previous group when within 8 minutes, or 30 minutes
                            // when both files are ssly. When the ssly flag changes the gap is 0,
                            // so any time difference starts a new group.
                            int timeGap = 8 * 60 * 1000;
                            if (mbLastIsSsly && item.mbSsly == mbLastIsSsly) {
                                timeGap = 30 * 60 * 1000;
                            } else if (item.mbSsly != mbLastIsSsly) {
                                timeGap = 0;
                            }

                            // A cached thumbnail is reused only if its modification time equals
                            // this file's time, as stamped in case 4. Otherwise it is deleted and
                            // ThumbThread requests a new one.
                            File thumbnail = new File(MainUtils.getCacheVideoPath(this)
                                                    + File.separator
                                                    + "Thumbnail"
                                                    + File.separator
                                                    + "Thumbnail_"
                                                    + baseName(item.mName));
                            if(thumbnail.exists()){
                                if(thumbnail.lastModified() == currentTime.getTime()){
                                    item.mThumPath = thumbnail.getAbsolutePath();
                                }else{
                                    thumbnail.delete();
                                }
                            }

                            mFileAdapter.addFile(item);

                            // A gap wider than timeGap opens a new group and records the count of
                            // the finished group. If the list has just become complete without a
                            // gap, the last file is added as a closing entry with the running
                            // count plus one. Files at 10:00, 10:05 and 10:20 give entries 10:00
                            // and 10:20 with count 2.
                            if (mLastDate == null) {
                                mDateList.add(item.mTime);
                                mDateNumTmp = 0;
                            } else {
                                if (Math.abs(currentTime.getTime() - mLastDate.getTime()) > timeGap) {
                                    mDateList.add(item.mTime);

                                    mDateNumList.add(mDateNumTmp + "");
                                    mDateNumTmp = 0;
                                } else if ((mFileCount == mFileAdapter.getCount())) {
                                    mDateList.add(item.mTime);
                                    mDateNumList.add((mDateNumTmp + 1) + "");
                                }
                            }

                            // mDateNumTmp counts the files in the open group, including the one
                            // just added.
                            mDateNumTmp++;
                            mLastDate = currentTime;
                            mbLastIsSsly = item.mbSsly;
                        }
                        mFileAdapter.notifyDataSetChanged();
                        Log.d("Hz","file name size "+mFileAdapter.getCount());
                        // Once the adapter reaches mFileCount, an immediate message replaces the
                        // pending 50 s one so the timeline is built only once. ThumbThread is
                        // started if none runs, and the loading dialog closes.
                        if (mFileCount == mFileAdapter.getCount()) {
							mHandler.removeMessages(HANDEL_LOADDIALOG);
                            mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                            if(mThumbThread == null){
                                mThumbThread = new ThumbThread();
                                mThumbThread.startThread();
                            }
                            hideOptDialog();
                        }
                        break;
                    }
                    case 4:{
                        // A thumbnail reply: the index is recorded first so it can be aborted.
                        _i32CommandIndex = i32CmdIndex;

						if(bIsStopUpdateThumbnail)
						{
							CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
							break;
						}

                        // Bytes 0-1 hold the row index and bytes 2-3 the path length. The path
                        // follows from byte 4, one byte per character.
                        int req_idx = ((data_buffer[0] & 0xff) + ((data_buffer[1] & 0xff) << 8));
                        int file_len = ((data_buffer[2] & 0xff) + ((data_buffer[3] & 0xff) << 8));

                        char file_buf[] = new char[file_len];
                        file_buf[0] = 0;

                        for (int i = 0; i < file_len; i++) {
                            file_buf[i] = (char) (data_buffer[(i + 4)] & 0xff);
                        }

                        String fileName = String.valueOf(file_buf);
                        if(!TextUtils.isEmpty(fileName)){
                            // Takes the text after the last slash and skips ten more characters,
                            // the length of the Thumbnail_ prefix used in case 3. So
                            // ".../Thumbnail_A.JPG" becomes "A.JPG".
                            fileName = fileName.substring(fileName.lastIndexOf("/")+11);
                            final GPCamFileListItem item = (GPCamFileListItem) mFileAdapter.getItem(req_idx);
                            // If the indexed row does not end with that name, every row is
                            // searched, and each match gets the thumbnail.
                            if(item != null && item.mName.endsWith(fileName)){
                                File file = new File(String.valueOf(file_buf));
                                try{
                                    SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date time = new Date();
                                    // Stamping the file with the item's time lets case 3 reuse it
                                    // after the next list load. Clearing mbThumSend ends the
                                    // in-flight mark set by ThumbThread.
                                    file.setLastModified(time_sdf.parse(item.mTime).getTime());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                item.mbThumSend = false;
                                item.mThumPath = String.valueOf(file_buf);
                            }else{
                                for (int i = 0; i < mFileAdapter.getCount(); i++) {
                                    final GPCamFileListItem tmpitem = (GPCamFileListItem) mFileAdapter.getItem(i);
                                    if(tmpitem.mName.endsWith(fileName)){
                                        File file = new File(String.valueOf(file_buf));
                                        try{
                                            SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date time = new Date();
                                            file.setLastModified(time_sdf.parse(tmpitem.mTime).getTime());
                                        }catch (ParseException e){
                                            e.printStackTrace();
                                        }
                                        tmpitem.mbThumSend = false;
                                        tmpitem.mThumPath = String.valueOf(file_buf);
                                    }
                                }
                            }
                            mFileAdapter.notifyDataSetChanged();
                        }
                    }
                        break;
                    case 5:
                        _i32CommandIndex = i32CmdIndex;
                        // A first byte of 1 marks completion: bytes 1-2 hold the row, bytes 3-4
                        // the path length, and the path follows from byte 5. Any other first byte
                        // is a progress reply, with the percentage in byte 1.
                        if ((data_buffer[0] & 0xff) == 0x01) {
                            int req_idx = ((data_buffer[1] & 0xff) + ((data_buffer[2] & 0xff) << 8));
                            int file_len = ((data_buffer[3] & 0xff) + ((data_buffer[4] & 0xff) << 8));
                            char file_buf[] = new char[file_len];
                            file_buf[0] = 0;

                            for (int i = 0; i < file_len; i++) {
                                file_buf[i] = (char) (data_buffer[(i + 5)] & 0xff);
                            }

                            File file = new File(String.valueOf(file_buf));
                            GPCamFileListItem item = (GPCamFileListItem) mFileAdapter.getItem(req_idx);
                            if(item != null) {
                                try {
                                    SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date time = new Date();
                                    // The finished file takes the item's time so the cache checks
                                    // in playCurFile and downFile match it later.
                                    file.setLastModified(time_sdf.parse(item.mTime).getTime());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Marks the file complete so stopping no longer deletes it, and frees
                            // ThumbThread to resume.
                            bIsCopingFile = true;
                            m_i32DownlaodStatus = DownloadFlag_Completed;
                            m_bPendingGetThumbnail = false;

                            // For a stream, a picture is shown now. For a video, the already-open
                            // player is told the cache is complete and resumed.
                            if(mbDownPlay){
                                if(mbPlayJpeg){
                                    if(mImagePreView.getVisibility() == View.VISIBLE) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(mDownPlayPath);
                                        mImagePreView.setImageBitmap(bitmap);
                                    }else {
                                        mVideoPlayerView.forceopen(mDownPlayPath,"video_hwaccel=" + AppPreference.get().getHwaccel());
                                    }
                                }else{
                                    if(mVideoPlayerView.isOpen()){
                                        mVideoPlayerView.ReadCacheFinish();
                                        if(!mVideoPlayerView.isPlay()){
                                            mVideoPlayerView.play();
                                        }
                                    }
                                }
                            }else{
                                // For a dialog download, the finished file is moved from the cache
                                // into MEDIA_FOLDER under the same name, the UPDATE_PHOTO
                                // broadcast is sent and the dialog closes.
                                File newfile = new File(MainUtils.MEDIA_FOLDER + File.separator + file.getName());
                                if(file.exists()) {
                                    file.renameTo(newfile);
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intentBroadcast = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                                        sendBroadcast(intentBroadcast);
                                        if(mDownDialog != null) {
                                            mDownDialog.dismiss();
                                            mDownDialog = null;
                                        }

                                        Toast.makeText(GpCamFileDownPlayActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            bIsCopingFile = false;
                            int progress = (data_buffer[1] & 0xff);
                            m_i32DownlaodStatus = DownloadFlag_Downloading;

                            if(mbDownPlay){
                                if(!mbPlayJpeg && !mbExitDownPlay){
                                    // Until the player opens, progress only fills the secondary
                                    // bar. Once the seek bar gap exceeds 6, the player opens the
                                    // growing cache file with open_datamode=2 and replay set.
                                    if(!mVideoPlayerView.isOpen()){
                                        mVideoPlayerView.setSecondaryProgress(progress);
                                        if(mVideoPlayerView.getSeekBarGap() > 6){
                                            mVideoPlayerView.downplay(mDownPlayPath, "video_hwaccel=" + AppPreference.get().getHwaccel()+";open_datamode=2");
                                            mVideoPlayerView.SetRePlay(true);
                                        }
                                    }else{
                                        float downProgress = progress;
                                        long curDuration = mVideoPlayerView.getDuration();
                                        // Computed once, after the player reports a duration above
                                        // 1000. The estimate is mCurPlaySize × curDuration /
                                        // (mCurPlayDuration × 1000), and it becomes the full size
                                        // when within 4096 of it or when mCurPlayDuration is 60 or
                                        // less. For example, size 60000, mCurPlayDuration 120 and
                                        // a player duration of 90000 give 45000.
                                        if(curDuration > 1000 && mCurDownSize == 0){
                                            if(mCurPlayDuration > 60){
                                                mCurDownSize = mCurPlaySize * curDuration / (mCurPlayDuration*1000);
                                                if(mCurDownSize > (mCurPlaySize-4096)){
                                                    mCurDownSize = mCurPlaySize;
                                                }
                                                Log.e("Hz","--- "+(mCurPlayDuration*1000)+" "+curDuration+"  "+mCurPlaySize+"  "+mCurDownSize);
                                            }else{
                                                mCurDownSize = mCurPlaySize;
                                            }
                                        }

                                        // Rescales the camera's percentage to that estimate,
                                        // subtracts 2 and caps the result at 100. With the numbers
                                        // above, a camera progress of 60 becomes 60000 × 60 /
                                        // 45000 − 2 = 78.
                                        if(mCurDownSize > 0){
                                            progress = (int)(mCurPlaySize * downProgress / mCurDownSize)-2;
                                            if(progress > 100){
                                                progress = 100;
                                            }
                                            mVideoPlayerView.setSecondaryProgress(progress);
                                        }

                                        // Below a gap of 2 a playing video pauses and shows
                                        // loading. Above 10 it resumes unless the user paused it
                                        // or the cache is being read. Gaps from 2 to 10 keep the
                                        // current state.
                                        int seekbargap = mVideoPlayerView.getSeekBarGap();
                                        if(seekbargap < 2 && mVideoPlayerView.isPlay()){
                                            mVideoPlayerView.autopause();
                                            mVideoPlayerView.showLoading();
                                        }else if(mVideoPlayerView.IsReadCache()){
                                            mVideoPlayerView.ReadCache();
                                            mVideoPlayerView.showLoading();
                                        }else if(seekbargap > 10 && !mVideoPlayerView.isReadCache() && !mVideoPlayerView.isPlay() && !mVideoPlayerView.isUserPause()){
                                            mVideoPlayerView.autoplay();
                                        }
                                        // When the scaled progress reaches 100, the transfer is
                                        // aborted and marked Stopping even though the camera has
                                        // not reported completion.
                                        if(progress == 100){
                                            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                                            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                                            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();

                                            if(m_i32DownlaodStatus == DownloadFlag_Init) {
                                                m_i32DownlaodStatus = DownloadFlag_Stopping;
                                            }else if(m_i32DownlaodStatus == DownloadFlag_Downloading) {
                                                m_i32DownlaodStatus = DownloadFlag_Stopping;
                                            }
                                        }
                                    }
                                }
                            }else{
                                // A dialog download shows the raw percentage.
                                if(mDownDialog != null){
                                    mDownDialogProgress.setProgress(progress);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (i32CmdMode == 4) {

            } else if (i32CmdMode == 255) {

                byte[] test_buffer = new byte[2];
                System.arraycopy(data_buffer, 0, test_buffer, 0, 2);
                CamWrapper.byteToShort(test_buffer);

            }
        } else if (cam_status == 3) {
            // An error reply in mode 3 always closes the loading dialog. For CmdID 8 it also frees
            // ThumbThread and closes the download dialog.
            if (i32CmdMode == 3) {
                hideOptDialog();
                if(i32CmdID == 8){
                    m_bPendingGetThumbnail = false;
                    if(mDownDialog != null){
                        if(mDownDialog.isShowing()) {
                            mDownDialog.dismiss();
                        }
                        mDownDialog = null;
                    }
                }
            }

            switch (i32CmdID) {
                case 0:
                    mbSetModeDone = false;
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 4:
                    _bSetRestartStreamingDone = false;
                    break;
                default:
                    break;
            }

            // Error code from the first two bytes, little-endian. 0xffc0 and 0xffc1 disconnect and
            // close the screen, and 0xfff9 and 0xfffc only close it.
            int erro = ((data_buffer[0] & 0xff) + ((data_buffer[1] & 0xff) << 8));

            switch (erro) {
                case 0xffc0:
                case 0xffc1:
                    CamWrapper.getComWrapperInstance().GPCamDisconnect();
                    finish();
                    break;
                case 0xfff9:
                    finish();
                    break;
                case 0xfffa:
                case 0xfffd:
                case 0xfffe:
                    // For CmdID 5 or 1 these codes end the transfer: the state becomes Completed,
                    // ThumbThread is freed and the download dialog closes.
                    if(i32CmdID == 5 || i32CmdID == 1){
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
						if(mDownDialog != null){
							if(mDownDialog.isShowing()) {
								mDownDialog.dismiss();
							}
							mDownDialog = null;
						}
                    }
                    break;
                case 0xfffb:
                    if(i32CmdID == 5 || i32CmdID == 1){
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
                        if(mDownDialog != null){
                            if(mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
					// 0xfffb also shows the list or empty view now and removes the pending 50 s
					// message.
					mHandler.removeMessages(HANDEL_LOADDIALOG);
					mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
					break;
                case 0xfffc:
                    finish();
                    break;
                case 0xffff:
                    // On the 21st such reply, the counter resets, the transfer is marked Completed
                    // and the last command is aborted.
                    _i32ErrorCount++;
                    if (_i32ErrorCount > 20) {
                        _i32ErrorCount = 0;
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                    }
                    break;
				default:
                    break;
            }

        }
    }

    /**
     * Packs the reply into a HANDEL_GET_FILE message for mHandler, so parsegetFiles always runs on
     * the handler's thread whatever thread calls this.
     */
    @Override
    public void onStatus(int i32CmdIndex, int i32CamStatus, int i32CmdMode,
                         int i32CmdID, int i32DataSize, byte[] data) {

        if (DEBUG) {
            Log.d(TAG, "GPCAMSDK Status ActIndex" + i32CmdIndex);
            Log.d(TAG, "GPCAMSDK Status ActStatus" + i32CamStatus);
            Log.d(TAG, "GPCAMSDK Status ActMode" + i32CmdMode);
            Log.d(TAG, "GPCAMSDK Status ActID" + i32CmdID);
            for (int j = 0; j < i32DataSize; j++) {
                Log.d(TAG, "GPCAMSDK Status Data" + j + ":" + String.format("0x%02X", data[j]));
            }
        }

        Message message = new Message();
        message.what = HANDEL_GET_FILE;
        Bundle b = new Bundle();
        b.putInt("CmdIndex", i32CmdIndex);
        b.putInt("CmdType", i32CamStatus);
        b.putInt("CmdMode", i32CmdMode);
        b.putInt("CmdID", i32CmdID);
        b.putInt("DataSize", i32DataSize);
        b.putByteArray("Data", data);
        message.setData(b);
        mHandler.sendMessage(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.file_video1:{
                    stopPlayCurFile();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CamWrapper.getComWrapperInstance().GPCamSendGetFileList(1);
                    updateCtrlButton(1);
					showOptDialog(getResources().getString(R.string.Getting_menu));
                    mImagePreView.setVisibility(View.GONE);
                }
                break;
            case R.id.file_pic1:{
                    stopPlayCurFile();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CamWrapper.getComWrapperInstance().GPCamSendGetFileList(2);
                    updateCtrlButton(2);
					showOptDialog(getResources().getString(R.string.Getting_menu));
                    mImagePreView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.file_video2:{
                    stopPlayCurFile();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CamWrapper.getComWrapperInstance().GPCamSendGetFileList(3);
                    updateCtrlButton(3);
					showOptDialog(getResources().getString(R.string.Getting_menu));
                    mImagePreView.setVisibility(View.GONE);
                }
                break;
            case R.id.file_pic2:{
                    stopPlayCurFile();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CamWrapper.getComWrapperInstance().GPCamSendGetFileList(4);
                    updateCtrlButton(4);
					showOptDialog(getResources().getString(R.string.Getting_menu));
                    mImagePreView.setVisibility(View.VISIBLE);
                    }
                break;
            // Downloads the file last chosen for streaming. With no stream yet, mCurPlayId is -1
            // and menudownfile returns at once.
            case R.id.playview_dowanload:{
                    final GPCamFileListItem item = (GPCamFileListItem) mFileAdapter.getItem(mCurPlayId);
                    menudownfile(mCurPlayId,item);
                }
                break;
        }
    }

    /**
     * Marks all four tabs selected, then unselects the chosen one, so the active tab is the
     * unselected one. Any value outside 1 to 4 leaves all tabs selected.
     */
    public void updateCtrlButton(int cmd) {
        mBTFrontVideo.setSelected(true);
        mBTFrontPicture.setSelected(true);
        mBTRearVideo.setSelected(true);
        mBTRearPicture.setSelected(true);

        switch (cmd) {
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
     * Playback needs the mode acknowledged, the restart flag clear and no read in progress.
     */
    public boolean isVideoReady() {
        return (!mbSetModeDone && !_bSetRestartStreamingDone && !_bReadPlaying);
    }
    
    /**
     * Downloading needs only the mode acknowledged and the restart flag clear.
     */
    public boolean isDownReady() {
        return (!mbSetModeDone && !_bSetRestartStreamingDone);
    }

    /**
     * Init is not counted, so a request that has not yet had a progress reply does not block
     * downFile.
     */
    private boolean IsDownloading() {
        return (m_i32DownlaodStatus == DownloadFlag_Downloading
                || m_i32DownlaodStatus == DownloadFlag_Stopping);
    }

    /**
     * Keeps only the last path segment of a camera file name and turns "." or ".." into "_". Cache
     * paths built from it therefore always name a file directly inside the cache folder.
     */
    private static String baseName(String name) {
        String base = new File(name).getName();
        if ("..".equals(base) || ".".equals(base)) {
            return "_";
        }
        return base;
    }

    /**
     * Turns a running stream into a dialog download. It does nothing with no item, with no
     * transfer Downloading or Stopping, or while finishing.
     */
    public void downPlayFile(int pos, GPCamFileListItem item) {
        if(item == null) {
            return;
        }

        if(!IsDownloading()) {
            return;
        }

        if(isFinishing())return;

        // The player is closed and the view reset. Clearing mbDownPlay sends later progress
        // replies to the dialog, and the completed file is then moved to MEDIA_FOLDER.
        mVideoPlayerView.preclose();

        findViewById(R.id.playview_dowanload).setVisibility(View.GONE);
        findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
        final TextView titletv = (TextView) findViewById(R.id.app_title);
        titletv.setText(R.string.ucam_file_title);

        mDownPath = MainUtils.getCacheVideoPath(this) + File.separator + baseName(item.mName);
        mbDownPlay = false;
        
        showDownDialog();
    }
    
    /**
     * Replaces any showing download dialog with a fresh progress dialog running from 0 to 100.
     */
    private void showDownDialog(){
        if(mDownDialog != null && mDownDialog.isShowing()){
            mDownDialog.dismiss();
            mDownDialog = null;
        }

        View dialogview = LayoutInflater.from(this).inflate(R.layout.dialog_progress,null);
        mDownDialogProgress = (ProgressBar) dialogview.findViewById(R.id.dialog_progress);
        mDownDialogProgress.setMax(100);
        mDownDialogProgress.setProgress(0);

        TextView msg = (TextView) dialogview.findViewById(R.id.dialog_msg);
        msg.setText(getResources().getString(R.string.file_downing));

        TextView bt1 = (TextView) dialogview.findViewById(R.id.dialog_bt1);
        bt1.setText(getResources().getString(R.string.prompt_cancel));

        // Cancel aborts the transfer. From Init it only marks Stopping and returns, leaving the
        // dialog open and the file untouched. Otherwise it deletes the cache file unless the file
        // is already complete, and closes the dialog.
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                CamWrapper.getComWrapperInstance().GPCamSendGetStatus();

                if(m_i32DownlaodStatus == DownloadFlag_Init) {
                    m_i32DownlaodStatus = DownloadFlag_Stopping;
                    return;
                }else if(m_i32DownlaodStatus == DownloadFlag_Downloading) {
                    m_i32DownlaodStatus = DownloadFlag_Stopping;
                }

                if(!bIsCopingFile) {
                    if (!TextUtils.isEmpty(mDownPath)) {
                        File f = new File(mDownPath);
                        f.delete();
                    }
                }
                mDownDialog.dismiss();
                mDownDialog = null;
            }
        });

        mDownDialog = (new AlertDialog.Builder(this)).create();
        // Outside taps cannot close the dialog, so it ends only through Cancel or a reply.
        mDownDialog.setCanceledOnTouchOutside(false);
        mDownDialog.show();
        mDownDialog.setContentView(dialogview);
        WindowManager.LayoutParams params = mDownDialog.getWindow().getAttributes();
        params.width=(getResources().getDisplayMetrics().widthPixels * 7)/8;
        params.height=WindowManager.LayoutParams.WRAP_CONTENT;
        mDownDialog.getWindow().setAttributes(params);
    }

    /**
     * Saves a file to MEDIA_FOLDER. A cached copy with matching KiB size and time is copied on a
     * worker thread; otherwise the progress dialog opens and raw data is requested, which case 5
     * of parsegetFiles completes. It returns while a transfer is Downloading or Stopping.
     */
    public void downFile(int pos,GPCamFileListItem item) {
        if( item == null) {
            return;
        }

        if(IsDownloading()) {
            return;
        }

        if(isFinishing())return;

        mDownPath = MainUtils.getCacheVideoPath(this) + File.separator + baseName(item.mName);
        File f = new File(mDownPath);
        SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String filetime = time_sdf.format(new Date(f.lastModified()));
        if(f.length()/1024 == item.mSize && filetime.equals(item.mTime)){
            if(mDownDialog != null){
                if(mDownDialog.isShowing()){
                    mDownDialog.dismiss();
                }
                mDownDialog = null;
            }

            if(mDownDialog == null){
                // A plain loading dialog covers the copy, which gives no progress.
                mDownDialog = new ProgressDialog(this);
                mDownDialog.setMessage(getText(R.string.prompt_loading));
            }

            mDownDialog.setCancelable(false);
            mDownDialog.show();
            // The copy runs off the UI thread, and its results are posted back to mHandler. The
            // loading dialog closes even when the copy fails, with no message.
            new Thread(){
                public void run(){
                    File src = new File(mDownPath);
                    File dest = new File(MainUtils.MEDIA_FOLDER + File.separator + src.getName());
                    boolean bOk = false;
                    if(src.exists()){
                        bOk = MainUtils.copyFile(src.getAbsolutePath(),dest.getAbsolutePath());
                        if(bOk){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intentBroadcast = new Intent("com.britelix.carcamera.ucam_twz.UPDATE_PHOTO");
                                    sendBroadcast(intentBroadcast);
                                    Toast.makeText(GpCamFileDownPlayActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDownDialog == null)return;
                            if(mDownDialog.isShowing()){
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    });
                }
            }.start();
        }else{
            showDownDialog();

            // Pauses ThumbThread and sets Init before the request; case 5 moves the state on.
            m_bPendingGetThumbnail = true;
            m_i32DownlaodStatus = DownloadFlag_Init;
            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
            CamWrapper.getComWrapperInstance().GPCamSendGetFileRawdata(pos);
        }
    }

    @Override
    public void onHeartStatus(int i32CamStatus) {
        // Heartbeat status 0 or 1 closes the screen.
        if (i32CamStatus == 1 || i32CamStatus == 0) {
            finish();
        }
    }

    /**
     * Once a second, scans the visible rows from last to first and asks for a thumbnail for each
     * row with no path and no request in flight, 100 ms apart. The scan breaks off while
     * thumbnails are stopped or a raw-data transfer is pending.
     */
    class ThumbThread extends Thread {

        private boolean mbExit = false;
        private boolean mbRunning = false;

        @Override
        public void run() {
            mbRunning = true;
            while(!mbExit){
                int last = mFileListView.getLastVisiblePosition();

                while(last >= mFileListView.getFirstVisiblePosition()
					&& !bIsStopUpdateThumbnail
					&& !m_bPendingGetThumbnail){

                    final GPCamFileListItem item = (GPCamFileListItem) mFileAdapter.getItem(last);
                    if(item != null && TextUtils.isEmpty(item.getThumPath()) && !item.mbThumSend && !m_bPendingGetThumbnail){
                        // The row is marked before the request so later scans skip it; case 4
                        // clears the mark when the path arrives.
                        item.mbThumSend = true;
                        CamWrapper.getComWrapperInstance().GPCamSendGetFileThumbnail(last);
                        try{
                            Thread.sleep(100);
                        }catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }

                    last--;
                }

                try{
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            mbRunning = false;
        }

        /**
         * Only sets the flag. The loop ends after its current scan and one-second sleep, so the
         * thread may outlive this call briefly.
         */
        public void stopThread(){
            mbExit = true;
        }

        /**
         * A Thread can be started only once, so this is called once per new ThumbThread.
         */
        public void startThread(){
            mbExit = false;
            start();
        }

        public boolean isRunning(){
            return mbRunning && !mbExit;
        }
    }

    /**
     * Running file count of the open timeline group, used by the grouping in CmdID 3.
     */
    private int mDateNumTmp = 0;

    /**
     * Adds one timeline row. The text after the first space goes to the time view, and the part up
     * to and including that space goes to the date view. An empty count hides the number view.
     */
    public void addTimeItem(int h, final String time, final String num)
    {
        final View view = LayoutInflater.from(this).inflate(R.layout.device_gpcam_item_timeline, mTimelineLayout, false);
        TextView tv = (TextView) view.findViewById(R.id.tv_action_time);
        TextView tv2 = (TextView) view.findViewById(R.id.tv_action_date);
        if (!TextUtils.isEmpty(time)) {
            tv.setText(time.substring(0, time.length()).substring(time.indexOf(" ") + 1, time.length()));
            tv2.setText(time.substring(0, time.length()).substring(0, time.indexOf(" ") + 1));
        } else {
            tv.setText("");
            tv2.setText("");
        }

        final TextView numtv = (TextView) view.findViewById(R.id.tv_action_num);
        if(TextUtils.isEmpty(num)){
            numtv.setVisibility(View.GONE);
        }else{
            numtv.setVisibility(View.VISIBLE);
            numtv.setText(num);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == view){
                    // Tapping a timeline row looks up the adapter row for that time and selects
                    // and scrolls to it when the index is in range.
                    int pos = mFileAdapter.getPositionFromTime(time);
                    if(pos >=0 && pos < mFileAdapter.getCount()) {
                        mFileAdapter.setSelection(pos);
                        mFileListView.setSelection(pos);
                    }
                }
            }
        });

        mTimelineLayout.addView(view);

        // A positive h fixes the row height, using the layout params the row took from the
        // timeline layout.
        if(h>0){
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
            lp.height = h;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Loading dialog shared by list requests. m_bDismiss stops the delayed step from making it
     * cancelable.
     */
    private AlertDialog m_Dialog;
    private boolean m_bDismiss = false;

    /**
     * Replaces any showing loading dialog with a non-cancelable one. After 10 s it becomes
     * cancelable if still showing, unless m_bDismiss is set.
     */
    public void showOptDialog(String msg) {
        if (m_Dialog != null && m_Dialog.isShowing()) {
            m_Dialog.dismiss();
            m_Dialog = null;
        }

        View dialogview = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView infotv = (TextView) dialogview.findViewById(R.id.dialog_msg);
        infotv.setText(msg);
        m_Dialog = (new AlertDialog.Builder(this)).create();
        m_Dialog.setCancelable(false);
        m_Dialog.show();
        m_Dialog.setContentView(dialogview);
        WindowManager.LayoutParams params = m_Dialog.getWindow().getAttributes();
        params.width = (getResources().getDisplayMetrics().widthPixels * 7) / 8;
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
                        if(m_Dialog != null && m_Dialog.isShowing()){
                            m_Dialog.setCancelable(true);
                        }
                    }
                });
            }
        },1000*10);
    }

    /**
     * Closes the loading dialog if it is showing and drops the reference, so later calls do
     * nothing.
     */
    public void hideOptDialog(){
        if(m_Dialog != null) {
            if(m_Dialog.isShowing()){
				m_Dialog.dismiss();
			}
            m_Dialog = null;
        }
    }
}
