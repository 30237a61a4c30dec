/*
 * Builds a read-only profile page from one serialized user object passed in the intent, writing
 * each value into its TextView as "label: value". Counts are turned into text by concatenation,
 * and the cloud sizes go through TabUserFragment.formatDataSize by way of formatSize. The avatar
 * is a 128 by 128 thumbnail of the file that the user object points to. Without the extra, the
 * activity closes before any view is filled.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.TabUserFragment;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.MainUtils;

/**
 * Profile details of the logged-in user, opened from the Me tab with the "user" extra (a
 * ForumUserInfo). Shows what that object holds; nothing here can be edited.
 */
public class ForumUserInfoActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_userinfo);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_info_title);

        ForumUserInfo info = (ForumUserInfo) getIntent().getSerializableExtra("user");
        if (info == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.user_name)).setText(info.mUserName);
        setLine(R.id.user_id, R.string.forum_info_id, info.mUserID);
        ((TextView) findViewById(R.id.user_vip)).setText(info.mVIPLevel == 1 ? R.string.forum_info_vip_yes : R.string.forum_info_vip_no);
        setLine(R.id.user_postnum, R.string.forum_label_works, "" + info.mWorksNum);
        setLine(R.id.user_privatenum, R.string.forum_info_private, "" + info.mCloudNum);
        setLine(R.id.user_followernum, R.string.forum_label_followers, "" + info.mFollowerNum);
        setLine(R.id.user_followingnum, R.string.forum_label_following, "" + info.mFollowingNum);
        setLine(R.id.user_likenum, R.string.forum_label_likes, "" + info.mLikeNum);

        // The used size comes first, then the volume. For example, used "1024" and volume "abc"
        // give the formatted 1024 bytes, " / ", then "abc" unchanged.
        String cloud = formatSize(info.mUsedSize) + " / " + formatSize(info.mVolumeSize);
        // The validity part is added only for a non-empty time, with the label directly before the
        // time.
        if (info.mVolumeTime != null && !info.mVolumeTime.isEmpty()) {
            cloud += "(" + getString(R.string.forum_info_valid) + info.mVolumeTime + ")";
        }
        setLine(R.id.user_cloud, R.string.forum_user_cloudspace, cloud);

        // When no thumbnail comes back, the icon view keeps what the layout set.
        Bitmap icon = BitmapUtils.createPictureThumbnail(info.getUserImagePath(), 128, 128);
        if (icon != null) {
            ((ImageView) findViewById(R.id.user_icon)).setImageBitmap(icon);
        }
    }

    /** A size in bytes as the Me tab shows it; a value that isn't a number is shown as it is. */
    private static String formatSize(String bytes) {
        try {
            // Double.parseDouble accepts forms such as "2048" or "2.5e3" and trims surrounding
            // whitespace before parsing.
            return TabUserFragment.formatDataSize(Double.parseDouble(bytes));
        } catch (NumberFormatException e) {
            return bytes;
        }
    }

    /**
     * Builds "label: value"; a null value shows as the text "null" through string concatenation.
     */
    private void setLine(int viewId, int labelId, String value) {
        ((TextView) findViewById(viewId)).setText(getString(labelId) + ": " + value);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_back) {
            finish();
        }
    }
}
