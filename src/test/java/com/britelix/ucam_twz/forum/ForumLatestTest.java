/*
 * Tests the forum's latest and following lists on the main tab, first as tester, then as admin.
 * showPage opens a page and waits for its first rows, and pull reloads through the refresh layout:
 * true refreshes from the top, back to 8 rows, false loads the next page. status changes a post's
 * status directly on the backend so paging meets a changing set of posts, and menuItem picks an
 * entry in the most recent popup menu. The admin test waits for the rights the main screen
 * fetches, then follows, recommends and deletes, and checks that a video playing in the list stops
 * when its rows move or are replaced.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.forum.ForumLists.count;
import static com.britelix.ucam_twz.forum.ForumLists.pull;
import static com.britelix.ucam_twz.forum.ForumLists.row;
import static com.britelix.ucam_twz.forum.ForumLists.showPage;
import static com.britelix.ucam_twz.forum.ForumRecommendTest.forumTab;
import static com.britelix.ucam_twz.forum.ForumRecommendTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.MainTabActivity;
import com.britelix.ucam_twz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

/** The latest and following pages: paging, the ad banner, follow, and the admin's recommend and delete. */
@RunWith(RobolectricTestRunner.class)
public class ForumLatestTest {

    /**
     * Callers must open a row's menu first, since this acts on the latest popup created.
     */
    static void menuItem(int index) {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(index));
    }

    /**
     * Uses the stored user name and token, so it works only after loginAs.
     */
    static void status(String postId, String status) throws Exception {
        call("Ucam.post.update_post", "username", AppPreference.get().getUserName(), "usertoken",
                AppPreference.get().getUserToken(), "post_id", postId, "post_status", status);
    }

    @Test
    public void latestAndFollowingPagesLoadMoreAndRefresh() throws Exception {
        loginAs("tester");
        MainTabActivity act = forumTab();
        final ListView list = act.findViewById(R.id.uptodate_listview);
        showPage(act, R.id.forum_zuixin, list, 8);
        assertTrue(act.findViewById(R.id.forum_zuixin).isSelected());
        ViewGroup refresh = act.findViewById(R.id.uptodate_refresh);
        // Row 0 is liked and then unliked, so its counts end as they began.
        ForumRecommendTest.likeAndUnlike(list, 0);
        // scrolling reuses row views: only the user's own posts have no follow button
        for (int k = 0; k < 40 && list.canScrollVertically(1); k++) {
            list.scrollListBy(150);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (int i = 0; i < list.getChildCount(); i++) {
                ForumDataInfo post = (ForumDataInfo) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                assertEquals(post.mFollow == -1 ? View.GONE : View.VISIBLE,
                        list.getChildAt(i).findViewById(R.id.user_opt_ll).getVisibility());
            }
        }
        final WebView ad = act.findViewById(R.id.ad_webview);
        waitFor(() -> shadowOf(ad).getLastLoadDataWithBaseURL() != null);
        // The ad banner is filled through loadDataWithBaseURL; its markup must mention the cloud
        // space.
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("Cloud space"));

        // 17 public posts, 8 a page; a page past the end steps back, so the next pull asks it again
        pull(refresh, false);
        // 16 rows are two full pages of 8.
        waitFor(() -> count(list) == 16);
        // With post 3 private, 16 public posts remain, exactly the two pages already shown, so the
        // third page is empty: the toast appears and the list stays at 16.
        status("3", "private");
        pull(refresh, false);
        waitFor(() -> "无数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(16, count(list));
        // Restoring post 3 and publishing post 9 gives 18 public posts; the next pull asks for
        // page 3 again and gets the last 2, making 18 rows.
        status("3", "publish");
        status("9", "publish");
        pull(refresh, false);
        waitFor(() -> count(list) == 18);
        assertEquals("Sunset over the coast highway", text(row(list, 17), R.id.user_context));
        pull(refresh, true);
        // A top refresh drops the later pages and keeps only the first 8.
        waitFor(() -> count(list) == 8);

        // following: the 12 posts of alice and the admin
        final ListView follow = act.findViewById(R.id.attention_listview);
        showPage(act, R.id.forum_guanzhu, follow, 8);
        ForumRecommendTest.likeAndUnlike(follow, 0);
        pull((ViewGroup) act.findViewById(R.id.attention_refresh), false);
        // The 12 followed posts take one pull beyond the first 8.
        waitFor(() -> count(follow) == 12);
    }

    @Test
    public void adminFollowsRecommendsAndDeletes() throws Exception {
        loginAs("admin");
        MainTabActivity act = forumTab();
        final ListView list = act.findViewById(R.id.uptodate_listview);
        showPage(act, R.id.forum_zuixin, list, 8);
        // the main screen fetches the admin's rights
        waitFor(() -> AppPreference.get().getCommendpost() && AppPreference.get().getDeletepost());

        // posts 20 and 15 are alice's; the admin follows nobody
        assertEquals("关注", text(row(list, 0), R.id.user_opt));
        row(list, 0).findViewById(R.id.user_opt_ll).performClick();
        // Following an author updates every row of that author, so row 4 is awaited though row 0
        // was clicked.
        waitFor(() -> "已关注".equals(text(row(list, 4), R.id.user_opt)));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertTrue(row(list, 0).findViewById(R.id.user_opt_ll).isSelected());
        // A second click on the same control unfollows.
        row(list, 0).findViewById(R.id.user_opt_ll).performClick();
        waitFor(() -> "关注".equals(text(row(list, 0), R.id.user_opt)));

        row(list, 0).findViewById(R.id.user_extend_down).performClick();
        // The admin's row menu has three items: item 1 recommends and item 2 deletes, as used
        // below.
        assertEquals(3, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        menuItem(1);
        waitFor(() -> "推荐成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the recommendation, post 20, the one in row 0, heads the recommend list.
        assertEquals("20", call("Ucam.post.get_posts", "type", "commend", "page", "1", "number", "8")
                .getJSONObject("0").getString("post_id"));

        assertEquals("Morning commute in the snow", text(row(list, 1), R.id.user_context));
        // a video plays below the post deleted next: its row moves up, so the playback stops
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        final ForumDataListAdapter adapter = (ForumDataListAdapter) list.getAdapter();
        assertEquals("Bridge crossing in heavy rain", text(row(list, 6), R.id.user_context));
        row(list, 6).findViewById(R.id.user_forum_ll).performClick();
        // The adapter tracks the playing row by list position.
        assertEquals(6, adapter.getPlayPosition());
        row(list, 1).findViewById(R.id.user_extend_down).performClick();
        menuItem(2);
        waitFor(() -> count(list) == 7);
        // -1 means no row is playing: the delete shifted the playing row, so its playback stopped.
        assertEquals(-1, adapter.getPlayPosition());
        assertEquals("https", BackendServer.schemeOf("Ucam.post.delete_post"));
        assertEquals("Tunnel lights at speed", text(row(list, 1), R.id.user_context));
        // Code 0 for post 19 shows the deleted row's post is gone on the backend.
        assertEquals(0, call("Ucam.post.get_postdata", "post_id", "19").getInt("code"));

        // a refresh replaces the rows: the video playing in one of them stops
        row(list, 5).findViewById(R.id.user_forum_ll).performClick();
        assertEquals(5, adapter.getPlayPosition());
        pull((ViewGroup) act.findViewById(R.id.uptodate_refresh), true);
        // The stop comes with the refreshed data, so the position is awaited rather than checked
        // at once.
        waitFor(() -> adapter.getPlayPosition() == -1);
    }
}
