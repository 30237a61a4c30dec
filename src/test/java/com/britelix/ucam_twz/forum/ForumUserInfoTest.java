/*
 * Builds a ForumUserInfo from the raw answer of Ucam.user.info for user 2 and hands it to
 * ForumUserInfoActivity as the "user" extra. The screen does no loading of its own, so every label
 * can be checked right after setup. Each label is the field with a fixed prefix. The test then
 * checks that the screen joins the app's shared screen handling: it takes the app's status bar
 * colour, and ActivityManager can finish it.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.forum.ForumRecommendTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.britelix.ucam_twz.LoginActivity;
import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;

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
        // The profile is parsed from the JSON string of a direct API call, and the last argument
        // repeats the id asked for.
        ForumUserInfo info = ForumUserInfo.getDataInfoFormJson(RuntimeEnvironment.getApplication(),
                call("Ucam.user.info", "author_id", "2").toString(), "2");
        ForumUserInfoActivity act = Robolectric.buildActivity(ForumUserInfoActivity.class,
                new Intent().putExtra("user", info)).setup().get();
        View page = act.getWindow().getDecorView();
        assertEquals("个人资料", text(page, R.id.app_title));
        assertEquals("Alice", text(page, R.id.user_name));
        assertEquals("用户ID: 2", text(page, R.id.user_id));
        assertEquals("VIP会员", text(page, R.id.user_vip));
        assertEquals("作品: 7", text(page, R.id.user_postnum));
        assertEquals("私密作品: 2", text(page, R.id.user_privatenum));
        assertEquals("粉丝: 1", text(page, R.id.user_followernum));
        assertEquals("关注: 2", text(page, R.id.user_followingnum));
        assertEquals("获赞: 3", text(page, R.id.user_likenum));
        // The cloud line shows used and total space in megabytes, then the expiry date in
        // parentheses.
        assertEquals("云空间: 0.0M / 1024.0M(有效期至2030-12-31)", text(page, R.id.user_cloud));
        // it is one of the app's screens: its status bar, and log out (which finishes all other screens) closes it
        assertEquals(act.getResources().getColor(R.color.app_style_bg), act.getWindow().getStatusBarColor());
        // Finishing every screen except LoginActivity must also finish this one, which holds only
        // if the screen is tracked by ActivityManager.
        ActivityManager.get().finishOthersActivity(LoginActivity.class);
        assertTrue(act.isFinishing());
    }
}
