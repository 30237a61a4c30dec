/*
 * Opens ForumOfficialActivity, the official-videos list, and checks its three rows: the title, the
 * play icon shown only on videos, a photo opening in ImageBrowseActivity with its link, and the
 * share dialog. Everything is read from rows the adapter builds, after the list has loaded.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.forum.ForumLists.count;
import static com.britelix.ucam_twz.forum.ForumLists.row;
import static com.britelix.ucam_twz.forum.ForumRecommendTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.photo.ImageBrowseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Official videos: the list, a photo opened in the viewer, and sharing a post's page. */
@RunWith(RobolectricTestRunner.class)
public class ForumOfficialTest {

    @Test
    public void officialPostsOpenAndShare() throws Exception {
        loginAs("tester");
        ForumOfficialActivity act = Robolectric.buildActivity(ForumOfficialActivity.class).setup().get();
        final ListView list = act.findViewById(R.id.official_listview);
        // The list fills after setup returns, so the wait comes before any row is read.
        waitFor(() -> count(list) == 3);
        assertEquals("官方视频", text(act.getWindow().getDecorView(), R.id.app_title));
        assertEquals("Official: winter driving tips", text(row(list, 0), R.id.device_media_title));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.user_video_play).getVisibility());
        // Row 0 is a photo and has no play icon; row 1 is a video and shows one.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.user_video_play).getVisibility());

        row(list, 0).findViewById(R.id.user_forum_ll).performClick();
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(ImageBrowseActivity.class.getName(), it.getComponent().getClassName());
        // Tapping the photo starts the image viewer with the photo's link in the "url" extra.
        assertEquals("http://api.vendor.example/files/p5.jpg", it.getStringExtra("url"));

        row(list, 0).findViewById(R.id.user_share).performClick();
        // Sharing shows a ShareDialog, and it must be visible, not just created.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
