package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.britelix.ucam_twz.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    @Test
    public void publishesAPhotoThatTheFeedThenLists() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        loginAs("tester");
        File photo = new File(act.getCacheDir(), "share.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        final ShareDialog dialog = new ShareDialog(act);
        dialog.setCancelable(false);
        dialog.initImageDialog(photo.getPath());
        dialog.show();
        ((EditText) dialog.findViewById(R.id.share_post_content)).setText("On the coast road");
        dialog.findViewById(R.id.share_post_submit).performClick();
        // published: the dialog turns to the share targets of the new post
        waitFor(() -> dialog.findViewById(R.id.share_wx_session) != null);

        JSONObject first = call("Ucam.post.get_posts",
                "page", "1", "number", "8", "type", "new").getJSONObject("0");
        assertEquals("On the coast road", first.getString("post_content"));
        assertEquals("1", first.getString("author_id"));
        assertEquals("image", first.getString("post_type"));

        // no WeChat on this phone: the dialog says so and stays open
        dialog.findViewById(R.id.share_wx_session).performClick();
        assertEquals(act.getString(R.string.share_wx_notinstalled), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.share_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
