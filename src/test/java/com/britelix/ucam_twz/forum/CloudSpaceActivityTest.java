/*
 * Tests the cloud space screen, which lists the logged-in user's private posts. openCloudSpace
 * logs in as tester, reads user 1's record from the backend and parses it into the extra the
 * activity expects, then waits for the two seeded photos to be laid out. Each test removes the
 * first photo, one through edit mode and delete, the other by making it public from its long-press
 * menu. keepsOnly then checks that the second photo is the only one left, both in the grid and in
 * a fresh backend query.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.britelix.ucam_twz.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSpaceActivityTest {

    /** Opens tester's cloud space and waits for its grid: the seed gives the user two private photos. */
    private static CloudSpaceActivity openCloudSpace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        loginAs("tester");
        // The intent carries a parsed user object rather than an id, so the user's record is
        // fetched and parsed before the activity is built.
        ForumUserInfo user = ForumUserInfo.getDataInfoFormJson(app,
                call("Ucam.user.info", "author_id", "1").toString(), "1");

        CloudSpaceActivity act = Robolectric.buildActivity(CloudSpaceActivity.class,
                new Intent().putExtra("userinfo", user)).setup().get();
        final GridView grid = (GridView) act.findViewById(R.id.cloud_gridview);
        // Child views are counted rather than adapter items, so the wait ends only once rows exist
        // to click through getChildAt(0).
        waitFor(() -> grid.getChildCount() == 2);
        return act;
    }

    /** The grid and the backend's cloud space both hold just the kept post. */
    private static void keepsOnly(final GridView grid, ForumDataInfo kept) throws Exception {
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(kept, grid.getAdapter().getItem(0));
        // Asks the backend for page 1 of up to 8 cloud-space posts of user 1; the reply keys posts
        // by position as strings, so "0" must be the kept post and no "1" may exist.
        JSONObject left = call("Ucam.post.post_user", "author_id", "1",
                "user_id", "1", "page", "1", "number", "8", "type", "cloudspace");
        assertEquals(kept.mID, left.getJSONObject("0").getString("post_id"));
        assertFalse(left.has("1"));
    }

    @Test
    public void listsTheUsersPrivatePostsAndDeletesOne() throws Exception {
        final CloudSpaceActivity act = openCloudSpace();
        final GridView grid = (GridView) act.findViewById(R.id.cloud_gridview);
        assertEquals(View.GONE, act.findViewById(R.id.cloudview_logining).getVisibility());
        // Item 1 is taken as the survivor because both tests act on item 0.
        ForumDataInfo kept = (ForumDataInfo) grid.getAdapter().getItem(1);

        // edit mode: check the first one, delete, confirm
        act.findViewById(R.id.app_menu).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        act.findViewById(R.id.opt_video_del).performClick();
        // The second button of the dialog is the one these tests press to confirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt2).performClick();
        keepsOnly(grid, kept);
        assertEquals("https", BackendServer.schemeOf("Ucam.post.delete_post"));
    }

    @Test
    public void aPostMadePublicFromItsMenuLeavesTheGrid() throws Exception {
        final CloudSpaceActivity act = openCloudSpace();
        final GridView grid = (GridView) act.findViewById(R.id.cloud_gridview);
        ForumDataInfo kept = (ForumDataInfo) grid.getAdapter().getItem(1);

        // long-press the first photo, Make public, confirm
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem makePublic = null;
        // The item is found by its title rather than by a fixed index, so the test holds wherever
        // "Make public" sits in the menu; with no match makePublic stays null.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (act.getString(R.string.file_switch_public).equals(popup.getMenu().getItem(i).getTitle().toString())) {
                makePublic = popup.getMenu().getItem(i);
            }
        }
        // The click is handed straight to the popup's listener through its shadow, as a tap on
        // that item would deliver it.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(makePublic);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt2).performClick();

        keepsOnly(grid, kept);
    }
}
