/*
 * Checks that publishing a private photo from its detail screen makes it public. The test fetches
 * tester's cloud-space posts straight from the backend and opens the first one, which must be a
 * photo. It then enters a caption in the publish dialog, confirms, and waits for the toast. Only
 * after finish() is the result intent checked for the new status, and the backend's newest public
 * post must be this one with the caption.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.britelix.ucam_twz.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudDetaileActivityTest {

    @Test
    public void makesAPrivatePhotoPublicAndTheFeedThenShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        loginAs("tester");
        List<ForumDataInfo> mine = new ArrayList<ForumDataInfo>();
        ForumDataInfo.getDataListFormJson(app, call("Ucam.post.post_user",
                "author_id", "1", "user_id", "1", "page", "1", "number", "8", "type", "cloudspace").toString(), mine);
        // The backend's cloud-space listing for user 1 puts a photo first; the assertion below
        // fails the test early if it holds a video.
        ForumDataInfo info = mine.get(0);
        assertFalse(info.isVideo());

        final CloudDetaileActivity act = Robolectric.buildActivity(CloudDetaileActivity.class,
                new Intent().putExtra("info", info)).setup().get();
        // the photo is downloaded and shown
        waitFor(() -> act.findViewById(R.id.logining).getVisibility() == View.GONE);

        // The publish button opens a dialog with a name field; dialog_bt2 is its confirm button.
        act.findViewById(R.id.opt_cloud_fabu).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.input_name)).setText("Sunset over the bay");
        ask.findViewById(R.id.dialog_bt2).performClick();
        // The toast marks the end of the backend call, so the feed is only read after it appears.
        waitFor(() -> ShadowToast.shownToastCount() > 0);

        // the cloud space learns the new status when the screen closes
        act.finish();
        // The result intent is read after finish() so that it holds what the screen returns to the
        // cloud space.
        assertEquals("publish", Shadows.shadowOf(act).getResultIntent().getStringExtra("status"));
        JSONObject first = call("Ucam.post.get_posts",
                "page", "1", "number", "8", "type", "new").getJSONObject("0");
        // The post leads the "new" feed with the entered caption as its content.
        assertEquals(info.mID, first.getString("post_id"));
        assertEquals("Sunset over the bay", first.getString("post_content"));
    }
}
