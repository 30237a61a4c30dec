/*
 * Checks ForumUserPostsActivity, the user page opened by a "user_id" extra. User 1 viewing user 2
 * sees the head counts and can toggle follow. The page's grid lists the public works newest first,
 * opens a post for a result, and updates a tile from that result. On the own page private works
 * appear too, and the long-press menu offers to make one public.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.forum.ForumLatestTest.menuItem;
import static com.britelix.ucam_twz.forum.ForumLists.count;
import static com.britelix.ucam_twz.forum.ForumLists.row;
import static com.britelix.ucam_twz.forum.ForumRecommendTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.britelix.ucam_twz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** A user's page: the head with counts and follow, and the grid of the user's works. */
@RunWith(RobolectricTestRunner.class)
public class ForumUserPostsTest {

    /**
     * Creates, starts and resumes the screen in one step. The page data still arrives later, so
     * callers wait on the views.
     */
    static ForumUserPostsActivity open(String userId) {
        return Robolectric.buildActivity(ForumUserPostsActivity.class, new Intent().putExtra("user_id", userId)).setup().get();
    }

    static void longPress(GridView grid, int position) {
        // Calls the grid's long-click listener directly, passing the tile view as the clicked view
        // and the position as both position and id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, position), position, position);
    }

    @Test
    public void anotherUsersPageFollowAndWorks() throws Exception {
        loginAs("tester");
        final ForumUserPostsActivity act = open("2");
        final View page = act.getWindow().getDecorView();
        final GridView grid = act.findViewById(R.id.user_gridview);
        // The name and the follow label come from separate loads, so the wait needs both before
        // any head count is read.
        waitFor(() -> "Alice".equals(text(page, R.id.user_name)) && "已关注".equals(text(page, R.id.user_opt)));
        assertEquals("用户主页", text(page, R.id.app_title));
        assertEquals("7", text(page, R.id.user_postnum));
        assertEquals("1", text(page, R.id.user_followernum));
        assertEquals("2", text(page, R.id.user_followingnum));
        assertEquals("3", text(page, R.id.user_likenum));

        act.findViewById(R.id.user_opt_ll).performClick();
        waitFor(() -> "关注".equals(text(page, R.id.user_opt)));
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
        // The unfollow is also confirmed on the server: the follow check for the pair 1 and 2
        // answers code 0.
        assertEquals(0, call("Ucam.user.is_follow", "author_id", "1", "user_id", "2").getInt("code"));
        act.findViewById(R.id.user_opt_ll).performClick();
        waitFor(() -> "已关注".equals(text(page, R.id.user_opt)));

        // the 7 public works, newest first; the post page's answer updates a tile
        waitFor(() -> count(grid) == 7);
        assertEquals("Mountain pass switchbacks", text(row(grid, 0), R.id.user_content));
        assertEquals("0", text(row(grid, 0), R.id.user_like_text));
        grid.performItemClick(row(grid, 0), 0, 0);
        // Tapping a tile starts the post screen for a result, carrying the tile's post id; post 20
        // is the newest public work.
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("20", started.intent.getStringExtra("post_id"));
        // The result names the post as "postid" and the like state as a string. The grid finds the
        // tile for post 20 and raises its count from 0 to 1 without reloading.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("postid", "20").putExtra("like", "true"));
        assertEquals("1", text(row(grid, 0), R.id.user_like_text));

        longPress(grid, 0);
        // On another user's page the long-press menu holds a single entry.
        assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }

    @Test
    public void ownPageSwitchesAPrivateWorkPublic() throws Exception {
        loginAs("tester");
        ForumUserPostsActivity act = open("1");
        final GridView grid = act.findViewById(R.id.user_gridview);
        waitFor(() -> count(grid) == 7);
        // On the own page the newest work is a private one, post 21 in the server check below.
        assertEquals("Private: garage door code note", text(row(grid, 0), R.id.user_content));
        longPress(grid, 0);
        assertEquals("设为公开", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
        // Picks the first menu entry through the helper shared with the latest-posts tests.
        menuItem(0);
        waitFor(() -> "已设为公开".equals(ShadowToast.getTextOfLatestToast()));
        // After the switch, post 21 read on behalf of user 2 answers code 1.
        assertEquals(1, call("Ucam.post.get_postdata", "post_id", "21", "user_id", "2").getInt("code"));
    }
}
