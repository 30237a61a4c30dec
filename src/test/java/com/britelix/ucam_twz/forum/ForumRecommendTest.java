/*
 * Covers the forum tab's recommend page and the publish button, and holds helpers the other forum
 * tests import: forumTab, text, heart and likeAndUnlike. The recommend list is checked row by row
 * once loaded: an own post without a follow control, liking, playing a video in place, opening the
 * image viewer, the comments page and a user page, the row menu, sharing, and the head's
 * shortcuts. The admin test cancels a recommendation and checks the reloaded page. The publish
 * test hands files back as the gallery's result and checks which are accepted: an existing jpg, a
 * text file, a missing file and a downloads document uri.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.openMain;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.forum.ForumLists.count;
import static com.britelix.ucam_twz.forum.ForumLists.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.AppWebViewActivity;
import com.britelix.ucam_twz.MainTabActivity;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.photo.ImageBrowseActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;

/** The forum tab's recommend page: head, hot post and recommended posts, and what a row offers. */
@RunWith(RobolectricTestRunner.class)
public class ForumRecommendTest {

    /** The main screen on its forum tab, as a logged-in user gets it (the app up to date: no update toast among the forum's). */
    static MainTabActivity forumTab() {
        Application app = RuntimeEnvironment.getApplication();
        // The version code is set before openMain so the main screen reads 11 when it starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 11;
        return openMain(false);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int heart(View row) {
        // Gives the resource id the like icon's drawable was created from, so a liked row compares
        // equal to ic_forum_like_p and an unliked one to ic_forum_like_n.
        return shadowOf(((ImageView) row.findViewById(R.id.user_like)).getDrawable()).getCreatedFromResId();
    }

    /** Likes a post that the user has not liked, then takes the like back; the row follows both. */
    static void likeAndUnlike(final AbsListView list, final int position) throws Exception {
        // The count is kept as text so the waits can compare against it; it is parsed as an
        // integer for the +1 check.
        final String likes = text(row(list, position), R.id.user_like_text);
        row(list, position).findViewById(R.id.user_like_ll).performClick();
        // The row is looked up again after each wait, since the list may have rebound its views.
        waitFor(() -> !likes.equals(text(row(list, position), R.id.user_like_text)));
        assertEquals(Integer.parseInt(likes) + 1, Integer.parseInt(text(row(list, position), R.id.user_like_text)));
        assertEquals(R.drawable.ic_forum_like_p, heart(row(list, position)));
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        row(list, position).findViewById(R.id.user_like_ll).performClick();
        waitFor(() -> likes.equals(text(row(list, position), R.id.user_like_text)));
        assertEquals(R.drawable.ic_forum_like_n, heart(row(list, position)));
        assertEquals("已取消点赞", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recommendFeedAndItsRows() throws Exception {
        loginAs("tester");
        final MainTabActivity act = forumTab();
        final ListView list = act.findViewById(R.id.recommend_listview);
        // the head, one hot post, then the first 8 of the 9 recommended posts, newest first
        waitFor(() -> count(list) == 10);
        assertEquals(View.GONE, act.findViewById(R.id.userview_logining).getVisibility());
        // The head row's advert bar is awaited, as it shows only once its data arrives.
        waitFor(() -> row(list, 0).findViewById(R.id.forum_advert_bar).getVisibility() == View.VISIBLE);
        assertEquals("Parking lot scrape, caught on camera", text(row(list, 2), R.id.user_context));
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.user_opt_ll).getVisibility()); // own post

        // post 14 by the admin, a photo liked by nobody: like, then unlike
        assertEquals("UCam Team", text(row(list, 3), R.id.user_name));
        assertEquals("Dunhuang", text(row(list, 3), R.id.user_city));
        assertEquals("已关注", text(row(list, 3), R.id.user_opt));
        likeAndUnlike(list, 3);

        // a video plays in its row
        row(list, 5).findViewById(R.id.user_forum_ll).performClick();
        // Playing swaps the row's thumbnail for the video frame in the same row.
        assertEquals(View.VISIBLE, row(list, 5).findViewById(R.id.user_video_frame_ll).getVisibility());
        assertEquals(View.GONE, row(list, 5).findViewById(R.id.user_thumb_ll).getVisibility());

        // the photo opens in the image viewer and counts as viewed
        row(list, 3).findViewById(R.id.user_forum_ll).performClick();
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(ImageBrowseActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("http://api.vendor.example/files/p3.jpg", it.getStringExtra("url"));
        // Opening the photo counts a view on the backend, taking post 14's post_views to 59.
        waitFor(() -> "59".equals(call("Ucam.post.get_postdata", "post_id", "14").getString("post_views")));

        row(list, 3).findViewById(R.id.user_post_ll).performClick();
        it = shadowOf(act).getNextStartedActivity();
        assertEquals(ForumCommentsActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("14", it.getStringExtra("post_id"));
        row(list, 3).findViewById(R.id.user_icon).performClick();
        // The icon opens the author's page; the admin, author of post 14, has user id 3.
        assertEquals("3", shadowOf(act).getNextStartedActivity().getStringExtra("user_id"));

        // a user without rights gets only "Download" in the row menu
        row(list, 3).findViewById(R.id.user_extend_down).performClick();
        // The share button opens the share dialog over the tab.
        assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

        // share: the dialog with the post's page
        row(list, 3).findViewById(R.id.user_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the head's shortcuts
        row(list, 0).findViewById(R.id.forum_head_ydsp).performClick();
        assertEquals(ForumOfficialActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        row(list, 0).findViewById(R.id.forum_head_jxpc).performClick();
        it = shadowOf(act).getNextStartedActivity();
        assertEquals(AppWebViewActivity.class.getName(), it.getComponent().getClassName());
        // This shortcut opens the web view activity with viewtype 8.
        assertEquals(8, it.getIntExtra("viewtype", 0));
    }

    @Test
    public void adminCancelsARecommendation() throws Exception {
        loginAs("admin");
        MainTabActivity act = forumTab();
        final ListView list = act.findViewById(R.id.recommend_listview);
        // the main screen fetches the admin's rights
        waitFor(() -> count(list) == 10 && AppPreference.get().getCommendpost());
        assertEquals("Parking lot scrape, caught on camera", text(row(list, 2), R.id.user_context));
        row(list, 2).findViewById(R.id.user_extend_down).performClick();
        ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // On another user's recommended row the admin's menu has two items, and item 1 cancels the
        // recommendation.
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1));
        // reloaded without it: the ninth recommended post moves up into the first page
        waitFor(() -> "Desert road, no one around".equals(text(row(list, 2), R.id.user_context)));
        assertEquals("已取消推荐", ShadowToast.getTextOfLatestToast());
        assertEquals("https", BackendServer.schemeOf("Ucam.post.commend"));
        // Row 9, the last of the reloaded page, is filled again because another recommended post
        // moved up.
        assertEquals("Sunset over the coast highway", text(row(list, 9), R.id.user_context));
    }

    /** The forum's publish button, then the file the phone's gallery hands back. */
    private static void pick(MainTabActivity act, File file) {
        // The file is wrapped as a file uri, the form the gallery result carries here.
        pick(act, Uri.fromFile(file));
    }

    private static void pick(MainTabActivity act, Uri uri) {
        act.findViewById(R.id.forum_share).performClick();
        // The publish button starts a pick activity for a result; the test takes that intent and
        // answers it with RESULT_OK and the uri, as a gallery would.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pickAPhotoToPublish() throws Exception {
        loginAs("tester");
        MainTabActivity act = forumTab();
        File jpg = new File(act.getCacheDir(), "pick.jpg");
        // An empty file is enough for the share dialog to open, as the next assertions show.
        new FileOutputStream(jpg).close();
        pick(act, jpg);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        File txt = new File(act.getCacheDir(), "pick.txt");
        new FileOutputStream(txt).close();
        pick(act, txt);
        assertEquals("不支持该文件类型", ShadowToast.getTextOfLatestToast());
        // gone.jpg is never written, so this pick must report the missing file.
        pick(act, new File(act.getCacheDir(), "gone.jpg"));
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());

        // from the phone's downloads, whose document id is "raw:" and the file's path
        ProviderInfo downloads = new ProviderInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "com.android.providers.downloads.DownloadStorageProvider";
        downloads.authority = "com.android.providers.downloads.documents";
        shadowOf(act.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(act.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The previous share dialog is dismissed so the isShowing check below concerns the dialog
        // this pick opens.
        ShadowDialog.getLatestDialog().dismiss();
        // The document id is "raw:" followed by the jpg's path, so resolving it leads back to the
        // file created above.
        pick(act, DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + jpg.getPath()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
