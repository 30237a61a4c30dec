/*
 * Exercises the post page against the seeded backend. open() builds the activity from a post id
 * and a type: type 0 shows the comment heading with an open comment input, type 1 the detail
 * heading with the input hidden. One test reads post 1, adds and deletes a comment, unlikes it and
 * checks the result intent set on finishing; two others switch a post's privacy from the owner's
 * menu; the last rotates a type 1 page and back. Row and text helpers come from the sibling forum
 * tests.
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

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.britelix.ucam_twz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;

/** The post page: the post, its likers and comments, like, and the owner's private switch. */
@RunWith(RobolectricTestRunner.class)
public class ForumCommentsTest {

    /**
     * The post id goes in as a string and the type as an int, the extras the tests below read back
     * from the result intent as well.
     */
    static ForumCommentsActivity open(String postId, int type) {
        Intent in = new Intent().putExtra("post_id", postId).putExtra("type", type);
        return Robolectric.buildActivity(ForumCommentsActivity.class, in).setup().get();
    }

    @Test
    public void postCommentsLikersAndLike() throws Exception {
        loginAs("tester");
        final ForumCommentsActivity act = open("1", 0);
        final View page = act.getWindow().getDecorView();
        // The author's name comes from the backend, so it is awaited before any other field is
        // checked.
        waitFor(() -> "Alice".equals(text(page, R.id.user_name)));
        assertEquals("评论", text(page, R.id.app_title));
        assertEquals("Sunset over the coast highway", text(page, R.id.user_context));
        assertEquals("120", text(page, R.id.user_look_text));
        assertEquals("2", text(page, R.id.user_like_text));
        // The filled heart means tester has already liked post 1 in the seed, which is why the
        // click further down lowers the count from 2 to 1.
        assertEquals(R.drawable.ic_forum_like_p, ForumRecommendTest.heart(page));
        final ListView comments = act.findViewById(R.id.user_comment_listview);
        final GridView likers = act.findViewById(R.id.user_likegridview);
        // Post 1 is seeded with three comments and two likers; both lists fill asynchronously.
        waitFor(() -> count(comments) == 3 && count(likers) == 2);
        assertEquals(View.VISIBLE, act.findViewById(R.id.user_comment_like_ll).getVisibility());
        // The delete control stays hidden on a comment the user did not write.
        assertEquals(View.GONE, row(comments, 0).findViewById(R.id.user_comment_del).getVisibility());

        ((EditText) act.findViewById(R.id.user_comment_edit)).setText("Lovely colours");
        act.findViewById(R.id.user_comment_send).performClick();
        waitFor(() -> count(comments) == 4);
        assertEquals("https", BackendServer.schemeOf("Ucam.post.comment"));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // A new comment is inserted at the top, so row 0 is the one just sent and the one whose
        // delete button is pressed next.
        assertEquals("Lovely colours", text(row(comments, 0), R.id.user_comment));
        row(comments, 0).findViewById(R.id.user_comment_del).performClick();
        waitFor(() -> count(comments) == 3);
        // The get_comment reply holds two keys besides the comments, so its length minus 2 counts
        // them: 4 after the add, back to 3 after the delete.
        assertEquals(3, call("Ucam.post.get_comment", "post_id", "1").length() - 2);

        act.findViewById(R.id.user_like_ll).performClick();
        waitFor(() -> "1".equals(text(page, R.id.user_like_text)));
        assertEquals(R.drawable.ic_forum_like_n, ForumRecommendTest.heart(page));

        row(comments, 0).findViewById(R.id.user_comment_icon).performClick();
        // The commenter's icon starts a user page carrying that commenter's id as a string extra.
        assertEquals("2", shadowOf(act).getNextStartedActivity().getStringExtra("user_id"));
        act.finish();
        // Finishing sets a result for the caller: the post id and the like state, both strings,
        // here "false" after the unlike.
        Intent result = shadowOf(act).getResultIntent();
        assertEquals("1", result.getStringExtra("postid"));
        assertEquals("false", result.getStringExtra("like"));
    }

    @Test
    public void ownerMakesAWorkPrivate() throws Exception {
        loginAs("tester");
        final ForumCommentsActivity act = open("3", 1);
        final View page = act.getWindow().getDecorView();
        waitFor(() -> "Tester".equals(text(page, R.id.user_name)));
        assertEquals("详情", text(page, R.id.app_title));
        assertEquals(View.GONE, act.findViewById(R.id.user_comment_edit_ll).getVisibility());

        act.findViewById(R.id.user_extend_down).performClick();
        // Item 1 of the owner's menu is the privacy switch, titled with the state it would switch
        // to, so post 3, still public, offers the private setting.
        assertEquals("设为私密", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getTitle().toString());
        menuItem(1);
        waitFor(() -> "已设为私密".equals(ShadowToast.getTextOfLatestToast()));
        // Once post 3 is private, the post data call with user_id 2 returns code 0.
        assertEquals(0, call("Ucam.post.get_postdata", "post_id", "3", "user_id", "2").getInt("code"));
        act.finish();
        // The result reports the new status and repeats the page type, 1.
        assertEquals("private", shadowOf(act).getResultIntent().getStringExtra("status"));
        assertEquals(1, shadowOf(act).getResultIntent().getIntExtra("type", 0));
    }

    @Test
    public void ownerMakesAPrivateWorkPublic() throws Exception {
        loginAs("tester");
        final ForumCommentsActivity act = open("9", 1);
        final View page = act.getWindow().getDecorView();
        waitFor(() -> "Tester".equals(text(page, R.id.user_name)));

        act.findViewById(R.id.user_extend_down).performClick();
        // Post 9 is seeded private, so the same menu item carries the opposite title.
        assertEquals("设为公开", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getTitle().toString());
        menuItem(1);
        // Success here is judged only from the backend's code for post 9 turning to 1.
        waitFor(() -> call("Ucam.post.get_postdata", "post_id", "9", "user_id", "2").optInt("code") == 1);
    }

    @Test
    public void aWorkTurnedAndBackKeepsItsCommentInputClosed() throws Exception {
        loginAs("tester");
        Intent in = new Intent().putExtra("post_id", "3").putExtra("type", 1);
        ActivityController<ForumCommentsActivity> page = Robolectric.buildActivity(ForumCommentsActivity.class, in).setup();
        // Two configuration changes go through the controller, landscape then portrait; the
        // comment input of a type 1 page must still be hidden after both.
        for (String turn : new String[] {"+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(turn);
            page.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        }
        // page.get() gives the activity as it stands after the changes.
        assertEquals(View.GONE, page.get().findViewById(R.id.user_comment_edit_ll).getVisibility());
    }
}
