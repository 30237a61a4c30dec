/*
 * Shows the media files found under MainUtils.MEDIA_FOLDER as two paged lists, pictures on page 0
 * and videos on page 1, and lets the user open, share, move to a personal space or delete them.
 * createFrame must run first: it finds the child views, builds both adapters, wires every
 * listener, registers the update receiver and queues the first load through mHandler. getFiles
 * rebuilds both adapters, and updateListView and updateEdit then sync the placeholders, tab
 * highlight and option bars with the adapters' contents and edit flags. A PHOTO_UPDATE broadcast
 * only marks the lists stale, and resumeFrame turns that mark into a reload. pauseFrame and
 * destoryFrame stop thumbnails and playback, dismiss dialogs and unregister the receiver.
 */
package com.britelix.ucam_twz.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.forum.PersonalSpaceDialog;
import com.britelix.ucam_twz.forum.ShareDialog;
import com.britelix.utils.MainUtils;
import com.britelix.view.HzScrollPageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Page index 0 means the picture list and 1 the video list everywhere below; the view pager
 * reports it through getCurrentPage and the tab buttons set it through setCurrentPage.
 */
public class TabPhotoFrame extends FrameLayout implements View.OnClickListener, HzScrollPageView.PageSwitchListener {
    /**
     * Item ids for the long-press PopupMenu; onMenuItemClick switches on these values, so each one
     * must stay distinct.
     */
    private static final int MENU_OPEN = 1;
    private static final int MENU_SHARE = 2;
    private static final int MENU_SHAREMORE = 3;
    private static final int MENU_PRIVATE = 4;
    private static final int MENU_DELETE = 5;
    private static final int MENU_INFO = 6;
    private static final int MENU_EDIT = 7;

    /**
     * The only message code mHandler acts on; resumeFrame also passes it to removeMessages to drop
     * a reload that is still queued.
     */
    private static final int HANDEL_UPDATE_FILE = 1;

    public static final int VIDEOSIZE = 8000;

    /**
     * Broadcast action that marks the media lists stale; registered in createFrame and matched in
     * mReceiver.
     */
    public static final String PHOTO_UPDATE = "com.britelix.carcamera.ucam_twz.UPDATE_PHOTO";

    /**
     * Set by mReceiver and cleared by resumeFrame, so a broadcast received while the frame is in
     * the background causes one reload on the next resume instead of one per broadcast.
     */
    private boolean mbUpdateFile = false;
    private Activity mActivity;
    private HzScrollPageView mPageView;
    private ListView mPictureListView, mVideoListView;
    private MediaFileListAdapter mPictureAdapter, mVideoAdapter;
    private ShareDialog mShareDialog;
    private PersonalSpaceDialog mPersonalSpaceDialog;
    /**
     * One slot shared by every delete confirmation: the picture bar, the video bar and the popup
     * menu. Each of them dismisses a dialog still showing before it stores a new one, and
     * pauseFrame dismisses it too.
     */
    private AlertDialog mPopDialog;
    private TextView mbtPicture, mbtVideo;
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that creates this
     * view, so getFiles and its adapter and view updates run on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDEL_UPDATE_FILE) {
                getFiles(MainUtils.MEDIA_FOLDER);
            }
        }
    };
    /**
     * Does no file work itself; it only raises mbUpdateFile for resumeFrame to act on.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PHOTO_UPDATE.equals(intent.getAction())) {
                mbUpdateFile = true;
            }
        }
    };

    /**
     * Returns null until createFrame has stored the activity.
     */
    public Activity getActivity() {
        return mActivity;
    }

    public TabPhotoFrame(Context context) {
        super(context);
    }

    public TabPhotoFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TabPhotoFrame(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Must be called after this frame's layout is inflated, because it looks up children by id,
     * and before any other method here, because mPageView and both adapters stay null until this
     * runs.
     */
    public void createFrame(final Activity activity) {
        mActivity = activity;
        mPageView = (HzScrollPageView) this.findViewById(R.id.hzScrollPageView);
        mPageView.setPageSwitchListener(this);
        mPageView.setHitsEdge(0);
        mPageView.setScrollCycle(false);

        mPictureListView = (ListView) this.findViewById(R.id.picture_listview);
        // Both adapters get this frame as their argument; the two lists differ only in which
        // MediaFileInfo entries getFiles adds to each.
        mPictureAdapter = new MediaFileListAdapter(this);
        mPictureListView.setAdapter(mPictureAdapter);
        mPictureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // getItem can return null for a position, so every handler below checks for it
                // before use.
                MediaFileInfo fileinfo = (MediaFileInfo) mPictureAdapter.getItem(position);
                if (fileinfo != null) {
                    // In edit mode a tap toggles the row's check mark and redraws the list;
                    // outside edit mode it opens the image viewer with the file path under the
                    // extra key "path".
                    if (mPictureAdapter.isEdit()) {
                        fileinfo.setCheck(!fileinfo.isChecked());
                        mPictureAdapter.notifyDataSetChanged();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), ImageBrowseActivity.class);
                        intent.putExtra("path", fileinfo.getPath());
                        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        getContext().startActivity(intent);
                    }
                }
            }
        });
        // Returning true consumes the long press, so the list does not also deliver an item click
        // for the same touch.
        mPictureListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                MediaFileInfo fileinfo = (MediaFileInfo) mPictureAdapter.getItem(position);
                if (fileinfo != null) {
                    showListViewItemMenu(fileinfo);
                }
                return true;
            }
        });

        mVideoListView = (ListView) this.findViewById(R.id.video_listview);
        mVideoAdapter = new MediaFileListAdapter(this);
        mVideoListView.setAdapter(mVideoAdapter);
        mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                MediaFileInfo fileinfo = (MediaFileInfo) mVideoAdapter.getItem(position);
                if (fileinfo != null) {
                    // Same toggle as the picture list, but after every change the video select-all
                    // button is set to match, for example selected once the last unchecked row is
                    // ticked.
                    if (mVideoAdapter.isEdit()) {
                        fileinfo.setCheck(!fileinfo.isChecked());
                        mVideoAdapter.notifyDataSetChanged();
                        if (mVideoAdapter.isSelectAll()) {
                            findViewById(R.id.opt_video_select).setSelected(true);
                        } else {
                            findViewById(R.id.opt_video_select).setSelected(false);
                        }
                    } else {
                        // Outside edit mode a tap asks the adapter to play the clip at this row
                        // inside the list.
                        mVideoAdapter.startPaly(mVideoListView, position);
                    }
                }
            }
        });
        mVideoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                MediaFileInfo fileinfo = (MediaFileInfo) mVideoAdapter.getItem(position);
                if (fileinfo != null) {
                    showListViewItemMenu(fileinfo);
                }
                return true;
            }
        });
        mVideoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Runs only when scrolling stops and the video list is not in edit mode.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (!mVideoAdapter.isEdit()) {
                        // listCount holds the last visible position, not a count. When it equals
                        // getCount() - 1 the final row is on screen, and listCount - position
                        // turns that adapter position into a child index: first visible 5 and last
                        // visible 9 give child 4.
                        int position = view.getFirstVisiblePosition();
                        int listCount = view.getLastVisiblePosition();
                        if (listCount == view.getCount() - 1) {
                            View v = view.getChildAt(listCount - position);
                            if (view.getHeight() >= v.getBottom()) {
                            }
                        }

                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        // Any touch that starts on the video list pauses a clip that is playing. Returning false
        // leaves the event to the list, so scrolling and item clicks still work.
        mVideoListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mVideoAdapter.isPlay()) {
                        mVideoAdapter.pausePlay();
                    }
                }
                return false;
            }
        });

        // The two tab labels switch pages in onClick, and updateEdit marks the label of the
        // current page as selected.
        mbtPicture = (TextView) this.findViewById(R.id.file_picture);
        mbtPicture.setOnClickListener(this);
        mbtVideo = (TextView) this.findViewById(R.id.file_video);
        mbtVideo.setOnClickListener(this);

        // The six option buttons all go to onClick; updateEdit shows their bars only while the
        // matching adapter is in edit mode.
        this.findViewById(R.id.opt_picture_select).setOnClickListener(this);
        this.findViewById(R.id.opt_picture_del).setOnClickListener(this);
        this.findViewById(R.id.opt_picture_share).setOnClickListener(this);
        this.findViewById(R.id.opt_video_select).setOnClickListener(this);
        this.findViewById(R.id.opt_video_del).setOnClickListener(this);
        this.findViewById(R.id.opt_video_share).setOnClickListener(this);

        // The first scan runs about 100 ms later on the handler rather than here, so createFrame
        // returns before any file is listed.
        mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_FILE, 100);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PHOTO_UPDATE);
        // Registered on getContext() and unregistered in destoryFrame, so each createFrame call
        // needs exactly one matching destoryFrame.
        getContext().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Closes the share and personal-space dialogs if they are showing, then unregisters the
     * receiver that createFrame registered.
     */
    public void destoryFrame() {
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }
        if (mPersonalSpaceDialog != null && mPersonalSpaceDialog.isShowing()) {
            mPersonalSpaceDialog.dismiss();
            mPersonalSpaceDialog = null;
        }
        getContext().unregisterReceiver(mReceiver);
    }

    /**
     * Stops the thumbnail work of both adapters and any video playback, redraws the video list,
     * and closes a pending delete confirmation.
     */
    public void pauseFrame() {
        mPictureAdapter.stopThumThread();
        mVideoAdapter.stopThumThread();
        mVideoAdapter.stopPlay();
        mVideoAdapter.notifyDataSetChanged();
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
    }

    /**
     * Reloads only when a PHOTO_UPDATE broadcast arrived since the last resume. It removes any
     * queued load before adding a new one, so at most one reload is waiting, and that one runs
     * about 10 ms later.
     */
    public void resumeFrame() {
        if (mbUpdateFile) {
            mbUpdateFile = false;
            mHandler.removeMessages(HANDEL_UPDATE_FILE);
            mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_FILE, 10);
        }
    }

    @Override
    public void onPageSwitchBefore(View view, int curPage) {
    }

    /**
     * After any page change the tab highlight and option bar are refreshed, and a clip is stopped
     * when the user leaves the video page, so playback never continues off screen.
     */
    @Override
    public void onPageSwitchAfter(View view, int curPage) {
        updateEdit();
        if (mPageView.getCurrentPage() != 1) {
            mVideoAdapter.stopPlay();
            mVideoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // One handler for the tab labels and all six option buttons, dispatched on the clicked
        // view's id.
        switch (v.getId()) {
            case R.id.file_picture:
                mPageView.setCurrentPage(0);
                break;
            case R.id.file_video:
                mPageView.setCurrentPage(1);
                break;
            case R.id.opt_picture_select:
                mPictureAdapter.selectAll();
                break;
            case R.id.opt_picture_del:
                // Does nothing when no picture is checked, so no confirmation appears for an empty
                // selection.
                if (mPictureAdapter.getCheckList().size() < 1) {
                    break;
                }
                if (mPopDialog != null && mPopDialog.isShowing()) {
                    mPopDialog.dismiss();
                    mPopDialog = null;
                }

                // The confirmation uses the message_dialog layout; dialog_bt2 serves as OK and
                // dialog_bt1 as Cancel.
                View view = LayoutInflater.from(mActivity).inflate(R.layout.message_dialog, null);
                TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
                TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
                TextView btOK = (TextView) view.findViewById(R.id.dialog_bt2);
                TextView btCancel = (TextView) view.findViewById(R.id.dialog_bt1);

                btCancel.setText(R.string.prompt_cancel);
                btOK.setText(R.string.prompt_ok);
                tvTitle.setText(R.string.file_delete);
                tvMsg.setText(getContext().getString(R.string.prompt_delfile));

                btCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopDialog.dismiss();
                    }
                });
                btOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Order matters: the checked files leave the adapter first, then the empty
                        // placeholder is updated, then switchEdit leaves edit mode, and the dialog
                        // closes last.
                        mPictureAdapter.delSelect();
                        updateListView();
                        switchEdit();
                        mPopDialog.dismiss();
                    }
                });
                // The custom view is set after show(). The window then gets 7/8 of the screen
                // width in integer pixels (1080 wide gives 7560 / 8 = 945) and only the height its
                // content needs.
                mPopDialog = new AlertDialog.Builder(mActivity).create();
                mPopDialog.show();
                mPopDialog.setContentView(view);
                WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
                params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mPopDialog.getWindow().setAttributes(params);
                break;
            case R.id.opt_picture_share:
                // Sharing needs both a stored user token and a user id; without them a login
                // prompt is shown. In both cases switchEdit runs afterwards and toggles the page's
                // edit mode.
                if (!TextUtils.isEmpty(AppPreference.get().getUserToken()) &&
                        !TextUtils.isEmpty(AppPreference.get().getUserId())) {
                    ArrayList<String> filelist = mPictureAdapter.getCheckList();
                    // Exactly one checked file opens the forum share dialog. Any other count goes
                    // to shareFile, which starts nothing when the list is empty.
                    if (filelist.size() == 1) {
                        openImageShareDialog(filelist.get(0));
                    } else {
                        shareFile(filelist, "image/*");
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
                }
                switchEdit();
                break;
            case R.id.opt_video_select:
                // After select-all, the button's selected state follows what the adapter reports,
                // the same as in the per-row toggle.
                mVideoAdapter.selectAll();
                if (mVideoAdapter.isSelectAll()) {
                    findViewById(R.id.opt_video_select).setSelected(true);
                } else {
                    findViewById(R.id.opt_video_select).setSelected(false);
                }
                break;
            case R.id.opt_video_share:
                if (!TextUtils.isEmpty(AppPreference.get().getUserToken()) &&
                        !TextUtils.isEmpty(AppPreference.get().getUserId())) {
                    ArrayList<String> filelist = mVideoAdapter.getCheckList();
                    // Same branching as the picture share: one checked file opens the forum video
                    // dialog, and other counts go to the system share sheet with a video MIME
                    // type.
                    if (filelist.size() == 1) {
                        openVideoShareDialog(filelist.get(0));
                    } else {
                        shareFile(filelist, "video/*");
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
                }
                switchEdit();
                break;
            case R.id.opt_video_del:
                // Same flow as the picture delete above, applied to the video adapter's checked
                // entries.
                if (mVideoAdapter.getCheckList().size() < 1) {
                    break;
                }
                if (mPopDialog != null && mPopDialog.isShowing()) {
                    mPopDialog.dismiss();
                    mPopDialog = null;
                }

                View view2 = LayoutInflater.from(mActivity).inflate(R.layout.message_dialog, null);
                TextView tvTitle2 = (TextView) view2.findViewById(R.id.dialog_title);
                TextView tvMsg2 = (TextView) view2.findViewById(R.id.dialog_msg);
                TextView btOK2 = (TextView) view2.findViewById(R.id.dialog_bt2);
                TextView btCancel2 = (TextView) view2.findViewById(R.id.dialog_bt1);

                btCancel2.setText(R.string.prompt_cancel);
                btOK2.setText(R.string.prompt_ok);
                tvTitle2.setText(R.string.file_delete);
                tvMsg2.setText(getContext().getString(R.string.prompt_delfile));

                btCancel2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopDialog.dismiss();
                    }
                });
                btOK2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVideoAdapter.delSelect();
                        updateListView();
                        switchEdit();
                        mPopDialog.dismiss();
                    }
                });
                mPopDialog = new AlertDialog.Builder(mActivity).create();
                mPopDialog.show();
                mPopDialog.setContentView(view2);
                WindowManager.LayoutParams params2 = mPopDialog.getWindow().getAttributes();
                params2.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mPopDialog.getWindow().setAttributes(params2);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any personal-space dialog that is showing. Unlike the video variant it does no path
     * or extension check before opening.
     */
    public void openImagePersonalSpaceDialog(String imagepath) {
        if (mPersonalSpaceDialog != null && mPersonalSpaceDialog.isShowing()) {
            mPersonalSpaceDialog.dismiss();
            mPersonalSpaceDialog = null;
        }
        mPersonalSpaceDialog = new PersonalSpaceDialog(mActivity);
        mPersonalSpaceDialog.setCancelable(false);
        mPersonalSpaceDialog.initImageDialog(imagepath);
        mPersonalSpaceDialog.show();
    }

    /**
     * The old dialog is closed even when the new path turns out empty or unsupported, so those
     * calls leave no dialog open.
     */
    public void openVideoPersonalSpaceDialog(String videopath) {
        if (mPersonalSpaceDialog != null && mPersonalSpaceDialog.isShowing()) {
            mPersonalSpaceDialog.dismiss();
            mPersonalSpaceDialog = null;
        }
        if (TextUtils.isEmpty(videopath)) {
            return;
        }
        // The extension is the text after the last dot, lowercased. With no dot, lastIndexOf gives
        // -1 and substring(0) is the whole path, so "clip" is rejected while "a/B.MOV" becomes
        // "mov" and is accepted.
        int iPos = videopath.lastIndexOf(".");
        String strExt = videopath.substring(iPos + 1);
        strExt = strExt.toLowerCase();
        if (!strExt.equals("jpg") && !strExt.equals("jpeg")
                && !strExt.equals("mp4") && !strExt.equals("mov")) {
            Toast.makeText(getActivity(), R.string.file_nosupport, Toast.LENGTH_SHORT).show();
            return;
        }
        mPersonalSpaceDialog = new PersonalSpaceDialog(mActivity);
        mPersonalSpaceDialog.setCancelable(false);
        mPersonalSpaceDialog.initVideoDialog(videopath);
        mPersonalSpaceDialog.show();
    }

    /**
     * Replaces any share dialog that is showing and opens a new one for the image, with no
     * extension check.
     */
    public void openImageShareDialog(String imagepath) {
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }
        mShareDialog = new ShareDialog(mActivity);
        mShareDialog.setCancelable(false);
        mShareDialog.initImageDialog(imagepath);
        mShareDialog.show();
    }

    /**
     * Same path checks as openVideoPersonalSpaceDialog: an empty path returns silently, and an
     * extension other than jpg, jpeg, mp4 or mov shows a toast instead of the dialog.
     */
    public void openVideoShareDialog(String videopath) {
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }
        if (TextUtils.isEmpty(videopath)) {
            return;
        }
        int iPos = videopath.lastIndexOf(".");
        String strExt = videopath.substring(iPos + 1);
        strExt = strExt.toLowerCase();
        if (!strExt.equals("jpg") && !strExt.equals("jpeg")
                && !strExt.equals("mp4") && !strExt.equals("mov")) {
            Toast.makeText(getActivity(), R.string.file_nosupport, Toast.LENGTH_SHORT).show();
            return;
        }
        mShareDialog = new ShareDialog(mActivity);
        mShareDialog.setCancelable(false);
        mShareDialog.initVideoDialog(videopath);
        mShareDialog.show();
    }

    /**
     * True when either page's adapter is in edit mode, not only the page that is showing.
     */
    public boolean isEdit() {
        return (mPictureAdapter.isEdit() || mVideoAdapter.isEdit());
    }

    /**
     * Toggles edit mode for the current page only. Entering it is refused while that list is
     * empty, but leaving it is always allowed, for example after every checked file was deleted.
     * The option bars are refreshed afterwards.
     */
    public void switchEdit() {
        int pos = mPageView.getCurrentPage();
        if (pos == 0) {
            if (!mPictureAdapter.isEdit()) {
                if (mPictureAdapter.getCount() == 0) {
                    return;
                }
            }
            mPictureAdapter.setEdit(!mPictureAdapter.isEdit());
        } else if (pos == 1) {
            if (!mVideoAdapter.isEdit()) {
                if (mVideoAdapter.getCount() == 0) {
                    return;
                }
            }
            mVideoAdapter.setEdit(!mVideoAdapter.isEdit());
        }
        updateEdit();
    }

    /**
     * Highlights the tab of the current page and shows that page's option bar only while its
     * adapter is in edit mode. Entering video edit mode also pauses playback. Pages other than 0
     * and 1 change nothing here.
     */
    public void updateEdit() {
        int pos = mPageView.getCurrentPage();
        if (pos == 0) {
            mbtPicture.setSelected(true);
            mbtVideo.setSelected(false);

            if (mPictureAdapter.isEdit()) {
                findViewById(R.id.opt_picture).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.opt_picture).setVisibility(View.GONE);
            }
        } else if (pos == 1) {
            mbtPicture.setSelected(false);
            mbtVideo.setSelected(true);

            if (mVideoAdapter.isEdit()) {
                mVideoAdapter.pausePlay();
                findViewById(R.id.opt_video).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.opt_video).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds one URI per path: a file URI, replaced on Android N and later by a FileProvider
     * content URI whose authority must match the provider declared in the manifest.
     */
    public void shareFile(ArrayList<String> filelist, String mimetype) {
        Uri uri;
        List<Uri> lstUri = new ArrayList<Uri>();
        for (int i = 0; i < filelist.size(); i++) {
            String filepath = filelist.get(i);
            uri = Uri.fromFile(new File(filepath));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mActivity, "com.britelix.ucam_twz.fileProvider", new File(filepath));
            }
            lstUri.add(uri);
        }
        if (lstUri.size() == 1) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, lstUri.get(0));
            shareIntent.setType(mimetype);
            getContext().startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.file_share)));
        } else if (lstUri.size() > 1) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("*/*");
            // The cast succeeds because lstUri was created as an ArrayList above.
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) lstUri);
            getContext().startActivity(shareIntent);
        }
    }

    /**
     * For each page, shows either its list or its "no file" placeholder, depending on whether that
     * adapter is empty.
     */
    public void updateListView() {
        if (mPictureAdapter.getCount() == 0) {
            mPictureListView.setVisibility(View.GONE);
            findViewById(R.id.picture_nofile).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.picture_nofile).setVisibility(View.GONE);
            mPictureListView.setVisibility(View.VISIBLE);
        }
        if (mVideoAdapter.getCount() == 0) {
            mVideoListView.setVisibility(View.GONE);
            findViewById(R.id.video_nofile).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.video_nofile).setVisibility(View.GONE);
            mVideoListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds both lists from every file that MainUtils.getAllFiles puts into lst for the given
     * path, ordered newest first by modification time.
     */
    public void getFiles(String filepath) {
        List<File> lst = new ArrayList<File>();
        MainUtils.getAllFiles(filepath, lst);
        // newest first
        Collections.sort(lst, new Comparator<File>() {
            // A file whose lastModified is 0 (missing or unreadable) sorts to the end. Example:
            // times 200 and 100 give compare(100-file, 200-file) = 1, which puts the 200 file first.
            public int compare(File file1, File file2) {
                return Long.compare(file2.lastModified(), file1.lastModified());
            }
        });
        // Both adapters are cleared before refilling, so a reload replaces the old entries instead
        // of appending to them.
        mPictureAdapter.clear();
        mVideoAdapter.clear();
        for (int i = 0; i < lst.size(); i++) {
            MediaFileInfo media = new MediaFileInfo();
            media.setFile(lst.get(i));
            // A file is classified by its MediaFileInfo. Files that are neither picture nor video
            // appear in neither list.
            if (media.isPicture()) {
                mPictureAdapter.addMedia(media);
            } else if (media.isVideo()) {
                mVideoAdapter.addMedia(media);
            }
        }
        // The placeholders are synced after the refill, and updateEdit then refreshes the tab
        // highlight and option bar for the page showing.
        updateListView();
        updateEdit();
    }

    /**
     * The picture page always uses the normal container. On the video page, landscape hides it and
     * hands the adapter the photovideo_ll container for its video layout, while portrait restores
     * photo_ll and hands back the list. Any other orientation value changes nothing.
     */
    public void updateOrientation() {
        int pos = mPageView.getCurrentPage();
        if (pos == 0) {
            findViewById(R.id.photo_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.photovideo_ll).setVisibility(View.GONE);
        } else if (pos == 1) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.photo_ll).setVisibility(View.GONE);
                findViewById(R.id.photovideo_ll).setVisibility(View.VISIBLE);
                mVideoAdapter.setVideoLayout(findViewById(R.id.photovideo_ll), false);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewById(R.id.photo_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.photovideo_ll).setVisibility(View.GONE);
                mVideoAdapter.setVideoLayout(mVideoListView, false);
            }
        }
    }

    /**
     * Anchors the menu on the current page's tab label, not on the pressed row. The extension test
     * is the same one the share and personal-space dialogs use.
     */
    private void showListViewItemMenu(final MediaFileInfo fileinfo) {
        PopupMenu pop;
        if (mPageView.getCurrentPage() == 0) {
            pop = new PopupMenu(mActivity, mbtPicture);
        } else {
            pop = new PopupMenu(mActivity, mbtVideo);
        }
        Menu menu = pop.getMenu();

        String strPath = fileinfo.getPath();
        int iPos = strPath.lastIndexOf(".");
        String strExt = strPath.substring(iPos + 1);
        strExt = strExt.toLowerCase();
        boolean bSupport = false;
        if (strExt.equals("jpg") || strExt.equals("jpeg")
                || strExt.equals("mp4") || strExt.equals("mov")) {
            bSupport = true;
        }

        // Entries appear in insertion order: open, then private space and forum share (only when
        // logged in and the extension is supported), share, edit (only on the video page) and
        // delete.
        menu.add(0, MENU_OPEN, 0, R.string.file_open_other);
        if (!TextUtils.isEmpty(AppPreference.get().getUserToken()) &&
                !TextUtils.isEmpty(AppPreference.get().getUserId())) {
            if (bSupport) {
                menu.add(0, MENU_PRIVATE, 0, R.string.file_private);
            }
            if (bSupport) {
                menu.add(0, MENU_SHARE, 0, R.string.file_shareforum);
            }
        }
        menu.add(0, MENU_SHAREMORE, 0, R.string.file_sharemore);
        if (mPageView.getCurrentPage() == 1)
            menu.add(0, MENU_EDIT, 0, R.string.opt_edit);
        menu.add(0, MENU_DELETE, 0, R.string.file_delete);
        pop.show();
        // The listener is attached after show(), which still works because item clicks only arrive
        // after the menu is displayed.
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_OPEN:
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        Uri uri = Uri.fromFile(new File(fileinfo.getPath()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(mActivity, "com.britelix.ucam_twz.fileProvider", new File(fileinfo.getPath()));
                        }
                        if (fileinfo.isPicture()) {
                            intent.setDataAndType(uri, "image/*");
                        } else if (fileinfo.isVideo()) {
                            intent.setDataAndType(uri, "video/*");
                        } else {
                            intent.setDataAndType(uri, "*/*");
                        }
                        getContext().startActivity(intent);
                        break;
                    case MENU_SHARE:
                        if (fileinfo.isPicture()) {
                            openImageShareDialog(fileinfo.getPath());
                        } else if (fileinfo.isVideo()) {
                            openVideoShareDialog(fileinfo.getPath());
                        }
                        break;
                    case MENU_PRIVATE:
                        if (fileinfo.isPicture()) {
                            openImagePersonalSpaceDialog(fileinfo.getPath());
                        } else if (fileinfo.isVideo()) {
                            openVideoPersonalSpaceDialog(fileinfo.getPath());
                        }
                        break;
                    case MENU_SHAREMORE:
                        // Sends the single file straight to ACTION_SEND without a chooser; a file
                        // that is neither picture nor video sends nothing.
                        if (fileinfo.isPicture()) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            Uri picuri = Uri.fromFile(new File(fileinfo.getPath()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                picuri = FileProvider.getUriForFile(mActivity, "com.britelix.ucam_twz.fileProvider", new File(fileinfo.getPath()));
                            }
                            shareIntent.putExtra(Intent.EXTRA_STREAM, picuri);
                            shareIntent.setType("image/*");
                            getContext().startActivity(shareIntent);
                        } else if (fileinfo.isVideo()) {
                            Intent shareIntent2 = new Intent(Intent.ACTION_SEND);
                            Uri viduri = Uri.fromFile(new File(fileinfo.getPath()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                viduri = FileProvider.getUriForFile(mActivity, "com.britelix.ucam_twz.fileProvider", new File(fileinfo.getPath()));
                            }
                            shareIntent2.putExtra(Intent.EXTRA_STREAM, viduri);
                            shareIntent2.setType("video/*");
                            getContext().startActivity(shareIntent2);
                        }
                        break;
                    case MENU_DELETE:
                        // Builds the same confirmation dialog as the bulk delete, but only for
                        // this one file.
                        if (mPopDialog != null && mPopDialog.isShowing()) {
                            mPopDialog.dismiss();
                            mPopDialog = null;
                        }

                        View view = LayoutInflater.from(mActivity).inflate(R.layout.message_dialog, null);
                        TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
                        TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
                        TextView btOK = (TextView) view.findViewById(R.id.dialog_bt2);
                        TextView btCancel = (TextView) view.findViewById(R.id.dialog_bt1);

                        btCancel.setText(R.string.prompt_cancel);
                        btOK.setText(R.string.prompt_ok);
                        tvTitle.setText(R.string.file_delete);

                        tvMsg.setText(getContext().getString(R.string.prompt_delfile));

                        btCancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPopDialog.dismiss();
                            }
                        });
                        btOK.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The file is removed from disk only if it exists, and the adapter
                                // entry is then removed either way. Unlike the bulk delete, edit
                                // mode is not toggled.
                                File f = new File(fileinfo.getPath());
                                if (f.exists()) {
                                    f.delete();
                                }
                                if (fileinfo.isPicture()) {
                                    mPictureAdapter.delMedia(fileinfo);
                                } else if (fileinfo.isVideo()) {
                                    mVideoAdapter.delMedia(fileinfo);
                                }
                                updateListView();
                                mPopDialog.dismiss();
                            }
                        });
                        // Same sizing as the other confirmations: 7/8 of the screen width and a
                        // content-fitted height.
                        mPopDialog = new AlertDialog.Builder(mActivity).create();
                        mPopDialog.show();
                        mPopDialog.setContentView(view);
                        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
                        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mPopDialog.getWindow().setAttributes(params);
                        break;
                    // The edit entry is only added on the video page, and the extra isVideo check
                    // keeps a picture from reaching the editor, which receives the path under
                    // "path".
                    case MENU_EDIT:
                        if (fileinfo.isVideo()) {
                            Intent intent1 = new Intent();
                            intent1.setClass(getContext(), VideoEditActivity.class);
                            intent1.putExtra("path", fileinfo.getPath());
                            intent1.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            getContext().startActivity(intent1);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        pop.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {

            }
        });
    }

}
