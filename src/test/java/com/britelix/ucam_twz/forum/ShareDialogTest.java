package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.ListView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.TabPhotoActivity;
import com.britelix.ucam_twz.photo.AlbumFiles;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    @Test
    public void publishesAPhotoThatTheFeedThenLists() throws Exception {
        loginAs("tester");
        AlbumFiles.folder();
        AlbumFiles.jpeg("share.jpg", 64, 48, System.currentTimeMillis());
        TabPhotoActivity act = Robolectric.buildActivity(TabPhotoActivity.class).setup().get();
        ListView pictures = act.findViewById(R.id.picture_listview);
        // The list loads in the background, so the row is awaited before its share button is used.
        waitFor(() -> pictures.getChildCount() == 1);
        // the photo's own share button
        pictures.getChildAt(0).findViewById(R.id.video_share).performClick();
        final ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.share_post_content)).setText("On the coast road");
        dialog.findViewById(R.id.share_post_submit).performClick();
        // published: the dialog turns to the share targets of the new post
        waitFor(() -> dialog.findViewById(R.id.share_wx_session) != null);
        assertEquals("https", BackendServer.schemeOf("Ucam.post.upload"));

        // Asks for page 1 of 8 posts, newest first. The entry keyed "0" is the latest, which is
        // the post just made.
        JSONObject first = call("Ucam.post.get_posts",
                "page", "1", "number", "8", "type", "new").getJSONObject("0");
        assertEquals("On the coast road", first.getString("post_content"));
        // Author 1 is the tester, the same id the user-info checks of ForumWorksTest use.
        assertEquals("1", first.getString("author_id"));
        assertEquals("image", first.getString("post_type"));

        // no WeChat on this phone: the dialog says so and stays open
        dialog.findViewById(R.id.share_wx_session).performClick();
        // Robolectric has no WeChat installed, so the share button ends in this toast.
        assertEquals(act.getString(R.string.share_wx_notinstalled), ShadowToast.getTextOfLatestToast());
        // The WeChat attempt left the dialog open, so it is closed explicitly here.
        dialog.findViewById(R.id.share_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
