package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.forum.ForumRecommendTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.britelix.ucam_twz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Profile details: what the Me tab's ForumUserInfo holds, read only. */
@RunWith(RobolectricTestRunner.class)
public class ForumUserInfoTest {

    @Test
    public void showsTheUsersDetails() throws Exception {
        loginAs("alice");
        ForumUserInfo info = ForumUserInfo.getDataInfoFormJson(RuntimeEnvironment.getApplication(),
                call("Ucam.user.info", "author_id", "2").toString(), "2");
        ForumUserInfoActivity act = Robolectric.buildActivity(ForumUserInfoActivity.class,
                new Intent().putExtra("user", info)).setup().get();
        View page = act.getWindow().getDecorView();
        assertEquals("Profile", text(page, R.id.app_title));
        assertEquals("Alice", text(page, R.id.user_name));
        assertEquals("User ID: 2", text(page, R.id.user_id));
        assertEquals("VIP member", text(page, R.id.user_vip));
        assertEquals("Works: 7", text(page, R.id.user_postnum));
        assertEquals("Private posts: 2", text(page, R.id.user_privatenum));
        assertEquals("Followers: 1", text(page, R.id.user_followernum));
        assertEquals("Following: 2", text(page, R.id.user_followingnum));
        assertEquals("Likes: 3", text(page, R.id.user_likenum));
        assertTrue(text(page, R.id.user_cloud).endsWith(" / 1073741824 (Valid until 2030-12-31)"));

        act.findViewById(R.id.app_back).performClick();
        assertTrue(act.isFinishing());
    }
}
