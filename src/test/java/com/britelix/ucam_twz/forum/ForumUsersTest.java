/*
 * ForumUsersActivity shows one of three lists for user 1, picked by the "type" extra: 0 for
 * followers, 1 for following, 2 for notices. The test opens each list in turn and waits for it to
 * fill. It then follows each row button to its effect: a follower opens the user page, a followed
 * user toggles in place, and a notice opens the comments of the post it is about.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.forum.ForumLists.count;
import static com.britelix.ucam_twz.forum.ForumLists.row;
import static com.britelix.ucam_twz.forum.ForumRecommendTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.britelix.ucam_twz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Followers, following and notices of the logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ForumUsersTest {

    static ForumUsersActivity open(int type) {
        // The id is fixed to 1, the id the "tester" login uses on its own pages.
        Intent in = new Intent().putExtra("user_id", "1").putExtra("type", type);
        return Robolectric.buildActivity(ForumUsersActivity.class, in).setup().get();
    }

    @Test
    public void followersFollowingAndNotices() throws Exception {
        loginAs("tester");
        ForumUsersActivity act = open(0);
        final ListView fans = act.findViewById(R.id.user_listview);
        waitFor(() -> count(fans) == 1);
        assertEquals("粉丝", text(act.getWindow().getDecorView(), R.id.app_title));
        assertEquals("Alice", text(row(fans, 0), R.id.user_name));
        // A follower row's button only opens that user's page, so the started intent carries user
        // 2.
        assertEquals("查看", text(row(fans, 0), R.id.user_opt));
        row(fans, 0).findViewById(R.id.user_opt).performClick();
        assertEquals("2", shadowOf(act).getNextStartedActivity().getStringExtra("user_id"));

        act = open(1);
        final ListView follows = act.findViewById(R.id.user_listview);
        waitFor(() -> count(follows) == 2);
        assertEquals("已关注", text(row(follows, 1), R.id.user_opt));
        // The button toggles follow on the row itself. Its label flips to 关注 with a toast, then
        // back after the second click, without the list reloading.
        row(follows, 1).findViewById(R.id.user_opt).performClick();
        waitFor(() -> "关注".equals(text(row(follows, 1), R.id.user_opt)));
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
        row(follows, 1).findViewById(R.id.user_opt).performClick();
        waitFor(() -> "已关注".equals(text(row(follows, 1), R.id.user_opt)));

        // A like by user 2 on post 12 is made directly through the API, so the notices list has
        // exactly one entry to show.
        call("Ucam.user.like", "post_id", "12", "user_id", "2");
        act = open(2);
        final ListView notices = act.findViewById(R.id.user_listview);
        waitFor(() -> count(notices) == 1);
        assertEquals("Alice 赞了你的作品", text(row(notices, 0), R.id.user_name));
        // A notice's button opens ForumCommentsActivity for the liked post, not the page of the
        // user who liked it.
        row(notices, 0).findViewById(R.id.user_opt).performClick();
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(ForumCommentsActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("12", it.getStringExtra("post_id"));
    }
}
