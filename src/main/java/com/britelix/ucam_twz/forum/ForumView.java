/*
 * Hosts three forum pages in a horizontally paging view, with tab labels above them plus search
 * and share buttons. createFrame must be called after the layout is inflated and before any other
 * method: it finds the child views, gives each page the host activity, selects page 0 and
 * registers a broadcast receiver that destoryFrame later unregisters. Page index 0 is the
 * recommend view, 1 the up-to-date view and 2 the attention view. updateTab keeps the tab styling
 * and the resumed page in step with the current page. Sharing starts an image pick through the
 * host fragment, which must pass its onActivityResult back here so the picked file can be resolved
 * and opened in a ShareDialog.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.R;
import com.britelix.view.HzScrollPageView;

import java.io.File;

public class ForumView extends LinearLayout implements View.OnClickListener, HzScrollPageView.PageSwitchListener {

    private HzScrollPageView mPageView;
    private TextView mbtUptodate, mbtRecommend, mbtAttention;
    private ForumUptodateView mForumUptodateView;
    private ForumRecommendView mForumRecommendView;
    private ForumAttentionView mForumAttentionView;

    /**
     * The share dialog now on screen, kept so that a new pick or destoryFrame can dismiss it;
     * reset to null once it is dismissed.
     */
    private ShareDialog mShareDialog;
    /**
     * Host fragment that supplies the activity context and starts the search and pick activities;
     * it stays null until createFrame runs, so the click and result handlers depend on createFrame
     * having been called first.
     */
    private Fragment mPFragment;

    public ForumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createFrame(Fragment fragment) {
        mPFragment = fragment;

        mPageView = (HzScrollPageView) findViewById(R.id.forum_scrollpageview);
        mPageView.setPageSwitchListener(this);
        mPageView.setHitsEdge(0);
        mPageView.setScrollCycle(false);

        getResources().getDisplayMetrics();

        mForumRecommendView = (ForumRecommendView) findViewById(R.id.forum_recommendview);
        mForumRecommendView.createFrame(mPFragment.getActivity());

        mForumUptodateView = (ForumUptodateView) findViewById(R.id.forum_uptodateview);
        mForumUptodateView.createFrame(mPFragment.getActivity());

        mForumAttentionView = (ForumAttentionView) findViewById(R.id.forum_attentionview);
        mForumAttentionView.createFrame(mPFragment.getActivity());

        mbtUptodate = (TextView) findViewById(R.id.forum_zuixin);
        mbtUptodate.setOnClickListener(this);

        mbtRecommend = (TextView) findViewById(R.id.forum_tuijian);
        mbtRecommend.setOnClickListener(this);

        mbtAttention = (TextView) findViewById(R.id.forum_guanzhu);
        mbtAttention.setOnClickListener(this);

        findViewById(R.id.forum_search).setOnClickListener(this);
        findViewById(R.id.forum_share).setOnClickListener(this);

        // Selecting page 0 and then calling updateTab makes the recommend tab the highlighted one
        // at start and leaves only the recommend page resumed.
        mPageView.setCurrentPage(0);
        updateTab();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW");
        // Registered on the view's context, so every createFrame must be paired with a
        // destoryFrame; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getContext().registerReceiver(mReceiver, filter);
    }

    /**
     * The dialog is dismissed and cleared only while it is showing; a dialog that is not showing
     * keeps its reference. Each page view tears itself down, then the receiver is unregistered.
     */
    public void destoryFrame() {
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }

        if (mForumUptodateView != null) {
            mForumUptodateView.destoryFrame();
        }

        if (mForumRecommendView != null) {
            mForumRecommendView.destoryFrame();
        }

        if (mForumAttentionView != null) {
            mForumAttentionView.destoryFrame();
        }

        getContext().unregisterReceiver(mReceiver);
    }

    /**
     * Pauses all three pages, whatever page is on screen.
     */
    public void pauseFrame() {
        if (mForumUptodateView != null) {
            mForumUptodateView.pauseFrame();
        }

        if (mForumRecommendView != null) {
            mForumRecommendView.pauseFrame();
        }

        if (mForumAttentionView != null) {
            mForumAttentionView.pauseFrame();
        }
    }

    /**
     * Resumes all three pages, including the ones not on screen; updateTab is the method that
     * leaves only the visible page running.
     */
    public void resumeFrame() {
        if (mForumUptodateView != null) {
            mForumUptodateView.resumeFrame();
        }

        if (mForumRecommendView != null) {
            mForumRecommendView.resumeFrame();
        }

        if (mForumAttentionView != null) {
            mForumAttentionView.resumeFrame();
        }
    }

    /**
     * In landscape the tab bar is hidden and swiping is locked, so the page cannot change until
     * portrait restores both. Any other orientation value leaves the bar and the lock unchanged.
     */
    public void updateOrientation() {
        int oritation = getResources().getConfiguration().orientation;
        if (oritation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.forum_bar).setVisibility(View.GONE);
            mPageView.setLockScroll(true);
        } else if (oritation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.forum_bar).setVisibility(View.VISIBLE);
            mPageView.setLockScroll(false);
        }

        // Only the page on screen is told about the new orientation, using the same index mapping
        // as updateTab.
        int curpage = mPageView.getCurrentPage();
        if (curpage == 0) {
            if (mForumRecommendView != null) {
                mForumRecommendView.updateOrientation();
            }
        } else if (curpage == 1) {
            if (mForumUptodateView != null) {
                mForumUptodateView.updateOrientation();
            }
        } else if (curpage == 2) {
            if (mForumAttentionView != null) {
                mForumAttentionView.updateOrientation();
            }
        }
    }

    @Override
    public void onPageSwitchBefore(View page, int num) {
    }

    @Override
    public void onPageSwitchAfter(View page, int num) {
        // After a swipe, the tab highlight and the paused and resumed pages follow the new page.
        updateTab();
    }

    @Override
    public void onClick(View v) {
        // Each tab click refreshes that page's data before switching to it: forum_tuijian goes to
        // page 0, forum_zuixin to page 1 and forum_guanzhu to page 2.
        switch (v.getId()) {
            case R.id.forum_zuixin: {
                if (mForumUptodateView != null) {
                    mForumUptodateView.updateData();
                }
                mPageView.setCurrentPage(1);
                updateTab();
                break;
            }
            case R.id.forum_tuijian: {
                if (mForumRecommendView != null) {
                    mForumRecommendView.updateData();
                }
                mPageView.setCurrentPage(0);
                updateTab();
                break;
            }
            case R.id.forum_guanzhu: {
                if (mForumAttentionView != null) {
                    mForumAttentionView.updateData();
                }
                mPageView.setCurrentPage(2);
                updateTab();
                break;
            }
            case R.id.forum_search: {
                Intent intent = new Intent();
                intent.setClass(mPFragment.getActivity(), ForumSearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mPFragment.startActivity(intent);
                break;
            }
            case R.id.forum_share: {
                // Request code 1 must match the check in onActivityResult. Starting the pick
                // through the fragment sends the result to the fragment, not to this view.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/jpeg|image/png");
                mPFragment.startActivityForResult(intent, 1);
                break;
            }
        }
    }

    /**
     * Queries the resolver and reads the DATA column of the first row. It returns null when the
     * query yields no cursor or no rows. The selection is null when the uri already names a single
     * item.
     */
    private String getPath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContext().getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code or a non-OK result are ignored, as is a missing
        // intent.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
            // A dialog still showing from an earlier pick is closed before a new one is built for
            // this result.
            if (mShareDialog != null && mShareDialog.isShowing()) {
                mShareDialog.dismiss();
                mShareDialog = null;
            }
            String imagePath = null;
            Uri uri = data.getData();

            // Three uri shapes are resolved to a file path: document-provider uris from the media
            // or downloads providers, plain content uris, and file uris. Any other shape leaves
            // the path null.
            if (DocumentsContract.isDocumentUri(getContext(), uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // The document id has the form type:id, and the part after the first colon
                    // becomes the row id; for example "image:42" gives the selection "_id=42"
                    // against external images.
                    String id = docId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    imagePath = getPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // A "raw:" document id carries the file path itself; otherwise the whole id
                    // must parse as a long, and a non-numeric id leaves the path unresolved.
                    if (docId.startsWith("raw:")) {
                        imagePath = docId.substring(4);
                    } else {
                        try {
                            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                            imagePath = getPath(contentUri, null);
                        } catch (NumberFormatException e) {
                            imagePath = null;
                        }
                    }
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                imagePath = getPath(uri, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                imagePath = uri.getPath();
            }

            // the path could not be resolved from the picked uri
            if (imagePath == null) {
                Toast.makeText(mPFragment.getActivity(), R.string.file_noexist, Toast.LENGTH_SHORT).show();
                return;
            }
            // A path can be resolved for a file that has since been deleted, so its existence is
            // checked before any dialog is shown.
            File file = new File(imagePath);
            if (!file.exists()) {
                Toast.makeText(mPFragment.getActivity(), R.string.file_noexist, Toast.LENGTH_SHORT).show();
                return;
            }
            String filename = file.getName();
            // The extension is the text after the last dot, and the check for an index above 0
            // skips names that start with a dot or have none. Such names get neither a dialog nor
            // a toast. For example, "clip.MP4" gives "mp4" and opens the video dialog, while
            // "photo.png" gives "png" and shows the unsupported-file toast.
            if (!TextUtils.isEmpty(filename) && filename.lastIndexOf(".") > 0) {
                String extension = filename.substring(filename.lastIndexOf(".") + 1);
                String type = !TextUtils.isEmpty(extension) ? extension.toLowerCase() : "";
                if (type.equals("jpg") || type.equals("jpeg")) {
                    mShareDialog = new ShareDialog(mPFragment.getActivity());
                    // The dialog cannot be closed with the back key, so it closes only through its
                    // own controls or through the dismiss calls in this class.
                    mShareDialog.setCancelable(false);
                    mShareDialog.initImageDialog(imagePath);
                    mShareDialog.show();
                } else if (type.equals("mp4")) {
                    mShareDialog = new ShareDialog(mPFragment.getActivity());
                    mShareDialog.setCancelable(false);
                    mShareDialog.initVideoDialog(imagePath);
                    mShareDialog.show();
                } else {
                    Toast.makeText(mPFragment.getActivity(), R.string.file_nosupport, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * All three tabs are first reset to unselected, 16sp and plain text. The tab for the current
     * page is then raised to 23sp in fake bold, its page is resumed and the other two are paused.
     * A page index outside 0 to 2 leaves every tab unselected and changes no page's state.
     */
    public void updateTab() {
        mbtUptodate.setSelected(false);
        mbtUptodate.setTextSize(16);
        mbtUptodate.getPaint().setFakeBoldText(false);

        mbtRecommend.setSelected(false);
        mbtRecommend.setTextSize(16);
        mbtRecommend.getPaint().setFakeBoldText(false);

        mbtAttention.setSelected(false);
        mbtAttention.setTextSize(16);
        mbtAttention.getPaint().setFakeBoldText(false);

        if (mPageView.getCurrentPage() == 0) {
            mbtRecommend.setSelected(true);
            mbtRecommend.setTextSize(23);
            mbtRecommend.getPaint().setFakeBoldText(true);

            if (mForumUptodateView != null) {
                mForumUptodateView.pauseFrame();
            }
            if (mForumRecommendView != null) {
                mForumRecommendView.resumeFrame();
            }
            if (mForumAttentionView != null) {
                mForumAttentionView.pauseFrame();
            }
        } else if (mPageView.getCurrentPage() == 1) {
            mbtUptodate.setSelected(true);
            mbtUptodate.setTextSize(23);
            mbtUptodate.getPaint().setFakeBoldText(true);

            if (mForumUptodateView != null) {
                mForumUptodateView.resumeFrame();
            }
            if (mForumRecommendView != null) {
                mForumRecommendView.pauseFrame();
            }
            if (mForumAttentionView != null) {
                mForumAttentionView.pauseFrame();
            }
        } else if (mPageView.getCurrentPage() == 2) {
            mbtAttention.setSelected(true);
            mbtAttention.setTextSize(23);
            mbtAttention.getPaint().setFakeBoldText(true);

            if (mForumUptodateView != null) {
                mForumUptodateView.pauseFrame();
            }
            if (mForumRecommendView != null) {
                mForumRecommendView.pauseFrame();
            }
            if (mForumAttentionView != null) {
                mForumAttentionView.resumeFrame();
            }
        }
    }

    /**
     * The "type" extra picks which page reloads its data: 1 is the recommend page at index 0, 2
     * the up-to-date page at index 1 and 3 the attention page at index 2. A missing extra reads as
     * -1 and is ignored, as is any other value. Unlike a tab click, the page on screen does not
     * change.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW".equals(intent.getAction())) {
                int type = intent.getIntExtra("type", -1);
                if (type == 1) {
                    if (mForumRecommendView != null) {
                        mForumRecommendView.updateData();
                    }
                } else if (type == 2) {
                    if (mForumUptodateView != null) {
                        mForumUptodateView.updateData();
                    }
                } else if (type == 3) {
                    if (mForumAttentionView != null) {
                        mForumAttentionView.updateData();
                    }
                }
            }
        }
    };

}
