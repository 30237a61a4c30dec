/*
 * A profile header view for one forum user: it shows the name, counts, avatar and a follow button,
 * and keeps them current from the forum server. setUserInfo fills the views at once from a given
 * ForumUserInfo, then starts getUser and getFollowStatus, which run their requests on the
 * HttpUtils thread pool. Results come back to the views only through mHandler posts. mUserInfo and
 * mbFollow are shared between those worker threads and the UI runnables, and a tap on the follow
 * area runs setAttention. A static doBlur helper blurs a bitmap with RenderScript and has no tie
 * to the view's state.
 */
package com.britelix.ucam_twz.forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.view.RoundImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUserHeadView extends FrameLayout implements View.OnClickListener {

    private String mUserId;
    /**
     * Filled from a local 128x128 thumbnail when the avatar file exists, and otherwise from a
     * downloaded bitmap once getUser fetches it.
     */
    private RoundImageView mIconView;
    private TextView mNameView;
    private TextView mFollowerNumView;
    private TextView mFollowingNumView;
    private TextView mLikeNumView;
    private TextView mPostNumView;
    private TextView mOptTextView;
    private ImageView mOptImgView;

    public ForumUserHeadView(Context context) {
        this(context, null);
    }

    public ForumUserHeadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForumUserHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconView = (RoundImageView) findViewById(R.id.user_icon);
        mNameView = (TextView) findViewById(R.id.user_name);
        mPostNumView = (TextView) findViewById(R.id.user_postnum);
        mFollowerNumView = (TextView) findViewById(R.id.user_followernum);
        mFollowingNumView = (TextView) findViewById(R.id.user_followingnum);
        mLikeNumView = (TextView) findViewById(R.id.user_likenum);
        findViewById(R.id.user_opt_ll).setOnClickListener(this);
        mOptImgView = (ImageView) findViewById(R.id.user_opt_img);
        mOptTextView = (TextView) findViewById(R.id.user_opt);
        mOptImgView.setVisibility(VISIBLE);
        mOptTextView.setText(R.string.forum_weiguanzhu);
        mbFollow = false;
    }

    /**
     * The view shows the passed info right away, and the two server calls then overwrite it. A
     * null info skips the first step, so the views keep their old or layout text until getUser
     * answers.
     */
    public void setUserInfo(String userId, ForumUserInfo info) {

        mUserId = userId;
        mUserInfo = info;
        if (mUserInfo != null) {
            mNameView.setText(mUserInfo.mUserName);
            mPostNumView.setText("" + mUserInfo.mWorksNum);
            mFollowerNumView.setText("" + mUserInfo.mFollowerNum);
            mFollowingNumView.setText("" + mUserInfo.mFollowingNum);
            mLikeNumView.setText("" + mUserInfo.mLikeNum);
            // The avatar is read from the local path only, and a missing or unreadable file
            // returns null, which leaves the current image in place.
            Bitmap bmpIcon = BitmapUtils.createPictureThumbnail(mUserInfo.getUserImagePath(), 128, 128);
            if (null != bmpIcon) {
                mIconView.setImageBitmap(bmpIcon);
            }
        }

        getUser();
        getFollowStatus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_opt_ll:
                setAttention(mUserId);
                break;
        }
    }

    public void getUser() {
        // The flag is true while a fetch is running, so a call made then returns without a second
        // request.
        if (mbGetUserInfo) {
            return;
        }

        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The new info replaces mUserInfo from this worker thread, and the posted runnable
                // reads it back on the handler's thread.
                mbGetUserInfo = true;

                Map<String, String> params = new HashMap<String, String>();
                params.put("author_id", mUserId);

                String strResponse = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.info", params);
                mUserInfo = ForumUserInfo.getDataInfoFormJson(getContext(), strResponse, mUserId);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUserInfo == null) {
                            return;
                        }
                        mNameView.setText(mUserInfo.mUserName);
                        mPostNumView.setText("" + mUserInfo.mWorksNum);
                        mFollowerNumView.setText("" + mUserInfo.mFollowerNum);
                        mFollowingNumView.setText("" + mUserInfo.mFollowingNum);
                        mLikeNumView.setText("" + mUserInfo.mLikeNum);

                        // When no local avatar file exists, it is downloaded on its own thread and
                        // saved before it is shown, so later thumbnail loads can read it from
                        // disk.
                        if (!mUserInfo.isExistUserImage()) {
                            new Thread() {
                                public void run() {
                                    final Bitmap bmpIcon = HttpUtils.getBitmap(mUserInfo.getUserImageUrl());
                                    if (null != bmpIcon) {
                                        // The PNG choice tests only the last path segment, without
                                        // regard to case. For example, ".../a.png" becomes "A.PNG"
                                        // and saves as PNG, while ".../a.jpg" does not.
                                        final boolean bPng = mUserInfo.getUserImageUrl().substring(mUserInfo.getUserImageUrl().lastIndexOf("/") + 1)
                                                .toUpperCase()
                                                .contains("PNG");
                                        BitmapUtils.saveBitmap(mUserInfo.getUserImagePath(), bmpIcon, bPng);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mIconView.setImageBitmap(bmpIcon);
                                            }
                                        });
                                    }
                                }
                            }.start();
                        } else {
                            Bitmap bmpIcon = BitmapUtils.createPictureThumbnail(mUserInfo.getUserImagePath(), 128, 128);
                            if (null != bmpIcon) {
                                mIconView.setImageBitmap(bmpIcon);
                            }
                        }
                    }
                });

                // The flag is cleared once the UI update has been posted, not once it has run.
                mbGetUserInfo = false;
            }
        });
    }

    public void getFollowStatus() {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new HashMap<String, String>();
                // author_id is the signed-in user and user_id is the user shown, so the answer
                // tells whether the viewer follows this profile.
                params.put("author_id", AppPreference.get().getUserId());
                params.put("user_id", mUserId);
                String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.is_follow", params);
                int nReturnCode = 0;
                // An empty reply, one of four characters or fewer, or JSON that fails to parse all
                // leave the code at 0, which shows as not followed.
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject json = new JSONObject(result);
                        nReturnCode = json.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                if (nReturnCode == 1) {
                    // follow
                    mbFollow = true;
                } else {
                    // unfollow
                    mbFollow = false;
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mbFollow) {
                            mOptImgView.setVisibility(GONE);
                            mOptTextView.setText(R.string.forum_yiguanzhu);
                            findViewById(R.id.user_opt_ll).setSelected(true);
                        } else {
                            mOptImgView.setVisibility(VISIBLE);
                            mOptTextView.setText(R.string.forum_weiguanzhu);
                            findViewById(R.id.user_opt_ll).setSelected(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * The same endpoint adds or removes a follow. The reply code sets mbFollow, and the server's
     * message is shown as a toast.
     */
    public void setAttention(final String userid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("follow_user_id", userid);
                String result = HttpUtils.submitText("https://api.forum.example/?s=Ucam.user.follow", params);
                int nReturnCode = 0;
                // The failure text is the default message. If the reply parses but has no "msg",
                // getString throws after code is already read, so the new state is applied while
                // the toast still shows this text.
                String msgRet = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject json = new JSONObject(result);
                        nReturnCode = json.optInt("code");
                        msgRet = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Code 1 means the follow was added, 2 means it already existed and 3 means it was
                // removed. Any other code leaves mbFollow as it was, but the toast and the button
                // refresh still happen.
                if (nReturnCode == 1) {
                    // 添加关注
                    mbFollow = true;
                } else if (nReturnCode == 2) {
                    // 已经在关注列表了
                    mbFollow = true;
                } else if (nReturnCode == 3) {
                    // 取消关注成功
                    mbFollow = false;
                }

                final String fmsg = msgRet;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), fmsg, Toast.LENGTH_SHORT).show();

                        if (mbFollow) {
                            mOptImgView.setVisibility(GONE);
                            mOptTextView.setText(R.string.forum_yiguanzhu);
                            findViewById(R.id.user_opt_ll).setSelected(true);
                        } else {
                            mOptImgView.setVisibility(VISIBLE);
                            mOptTextView.setText(R.string.forum_weiguanzhu);
                            findViewById(R.id.user_opt_ll).setSelected(false);
                        }
                    }
                });
            }
        });
    }

    private ForumUserInfo mUserInfo;
    private boolean mbFollow;

    /**
     * A Handler built without a Looper binds to the thread that creates the view, so every posted
     * update runs there. handleMessage does nothing, because only post is used.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Set and cleared on the pool thread, this flag is read on the caller's thread to skip
     * overlapping fetches.
     */
    private boolean mbGetUserInfo = false;

    /**
     * The method blurs a bitmap and returns the result, or null when RenderScript fails. With
     * canReuseInBitmap true, the input's pixels are overwritten. Otherwise a mutable copy is
     * blurred and the input is left as it is.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap, Context context) {
        Bitmap bitmap;
        if (canReuseInBitmap) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        }

        // The blur element is four bytes per pixel, so a 16-bit RGB_565 bitmap is first widened to
        // ARGB_8888. That makes the result a new bitmap even when reuse was requested.
        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        try {
            RenderScript rs = RenderScript.create(context);

            Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
            script.setRadius(radius);
            script.setInput(input);
            script.forEach(output);
            // The blurred output allocation is copied back into the working bitmap, which is the
            // one returned.
            output.copyTo(bitmap);
        } catch (RSRuntimeException e) {
            // A RenderScript failure returns null instead of throwing, so callers must check the
            // result.
            bitmap = null;
        }
        return bitmap;
    }
}
