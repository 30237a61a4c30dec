package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.forum.ForumLists.count;
import static com.britelix.ucam_twz.forum.ForumLists.row;
import static com.britelix.ucam_twz.forum.ForumRecommendTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackendServer;

/** My works / my likes: the grid, a tile's heart, edit mode and deleting or unliking several. */
@RunWith(RobolectricTestRunner.class)
public class ForumWorksTest {

    /**
     * The user id comes from the logged-in preference, so loginAs must run before this. setup()
     * carries the activity through create, start and resume, so its first load has begun on
     * return.
     */
    static ForumWorksActivity open(int type) {
        Intent in = new Intent().putExtra("user_id", AppPreference.get().getUserId()).putExtra("type", type);
        return Robolectric.buildActivity(ForumWorksActivity.class, in).setup().get();
    }

    @Test
    public void myWorksLikeATileThenDeleteTwo() throws Exception {
        loginAs("tester");
        ForumWorksActivity act = open(0);
        final GridView grid = act.findViewById(R.id.user_gridview);
        waitFor(() -> count(grid) == 7);
        assertEquals("我的作品", text(act.getWindow().getDecorView(), R.id.app_title));

        // post 19 has no likes yet
        row(grid, 1).findViewById(R.id.user_like_ll).performClick();
        // The heart count changes at once, before the server answers. Only the next line proves
        // the like reached post 19.
        assertEquals("1", text(row(grid, 1), R.id.user_like_text));
        waitFor(() -> "1".equals(call("Ucam.post.get_postdata", "post_id", "19").getString("like_num")));

        // The menu button switches the grid to edit mode, shown by the opt_video bar.
        act.findViewById(R.id.app_menu).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.opt_video).getVisibility());
        // In edit mode an item click selects the tile instead of opening the post.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals(R.drawable.ic_check_yes,
                shadowOf(((ImageView) row(grid, 1).findViewById(R.id.user_check)).getDrawable()).getCreatedFromResId());
        act.findViewById(R.id.opt_video_del).performClick();
        // dialog_bt2 confirms the delete. Without this click nothing is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt2).performClick();
        // Seven tiles less the two selected leaves five.
        waitFor(() -> count(grid) == 5);
        assertEquals("https", BackendServer.schemeOf("Ucam.post.delete_post"));
        assertEquals(View.GONE, act.findViewById(R.id.opt_video).getVisibility());
        // With tiles 0 and 1 gone, the post that followed them now sits at position 1.
        assertEquals("Frost on the mirror", text(row(grid, 1), R.id.user_content));
        // The server's post count for the tester agrees with the five tiles left.
        assertEquals(5, call("Ucam.user.info", "author_id", "1").getInt("post_number"));
    }

    @Test
    public void myLikesDropUnlikedPosts() throws Exception {
        loginAs("tester");
        ForumWorksActivity act = open(1);
        final GridView grid = act.findViewById(R.id.user_gridview);
        waitFor(() -> count(grid) == 4);
        assertEquals("我的喜欢", text(act.getWindow().getDecorView(), R.id.app_title));

        // unliked on the post page: the tile goes when that page closes
        grid.performItemClick(row(grid, 0), 0, 0);
        // Outside edit mode a tile opens the post page for a result, with type 2.
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(2, started.intent.getIntExtra("type", 0));
        // The result is faked with like=false, so the post page never runs and never tells the
        // server.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("postid", started.intent.getStringExtra("post_id")).putExtra("type", 2).putExtra("like", "false"));
        // No waitFor here: the tile goes as soon as the result arrives, 4 - 1 = 3.
        assertEquals(3, count(grid));

        act.findViewById(R.id.app_menu).performClick();
        // Selects all three remaining tiles, and delete on the likes list unlikes them without a
        // confirm dialog.
        act.findViewById(R.id.opt_video_select).performClick();
        act.findViewById(R.id.opt_video_del).performClick();
        waitFor(() -> count(grid) == 0);
        assertEquals(View.VISIBLE, act.findViewById(R.id.works_no_video).getVisibility());
        // Four likes less the three dropped through the menu leaves one. That one is post 11,
        // whose unlike only the skipped post page would have sent.
        assertEquals(1, call("Ucam.user.info", "author_id", "1").getInt("like_number")); // post 11, left to the post page
    }
}
