/*
 * Publishes a local photo or video as a forum post, then shares a post's page to WeChat (chat or
 * timeline), QQ or Qzone. initImageDialog and initVideoDialog show the post layout. Its submit
 * button runs publish(), which calls uploadPost on HttpUtils' thread pool and reads the JSON
 * answer. posted() then fetches the new post on that same worker thread and returns a Runnable,
 * which mHandler runs on the main thread. That Runnable switches this same dialog to the share
 * layout through initUrlDialog, whose buttons call into ShareUtils. The post status and the post
 * layout's texts come from the constructor.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.video.MediaMetadataRetriever;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Offers the targets of ShareUtils (WeChat session and timeline, QQ, Qzone) for a post's page.
 * Opened on a photo or video of the album, it first publishes the file to the forum as a public
 * post of the logged-in user, then offers the targets for that post. The callers make it not
 * cancelable, so it closes itself: with its close button, or after a share has been sent.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Endpoint that uploadPost sends its multipart body to. posted() reads the new post back from
     * another call on the same host.
     */
    private static final String UPLOAD_URL = "https://api.forum.example/?s=Ucam.post.upload";

    /**
     * Context for toasts, the reload broadcast and the share SDK calls.
     */
    Activity mActivity;
    /**
     * Bound to the main looper: publish() does its network work on a pool thread and posts the
     * outcome here, because views may only be touched on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance serves every share. regToWX or regToQQ is called on it just before each
     * share.
     */
    private ShareUtils mShareUtils = new ShareUtils();

    // the file to publish (initImageDialog / initVideoDialog)
    private String mFilePath;
    /**
     * Chooses the post_type field, the part's MIME type, and whether a thumb frame is pulled from
     * the file.
     */
    private boolean mbVideo;
    // the status it is posted with and the post dialog's texts (PersonalSpaceDialog's differ)
    private final String mStatus;
    /**
     * String resource ids. The title text shows at first and again after a failure. The posting
     * text shows while the upload runs. The failed text is used only when the server sends no msg.
     */
    private final int mTitleText;
    private final int mSubmitText;
    private final int mPostingText;
    private final int mFailedText;

    // the post page to share (initUrlDialog)
    private String mShareUrl;
    /**
     * The remote thumb URL goes to QQ and Qzone. mThumbPath, a local file, goes to WeChat.
     */
    private String mThumbUrl;
    private String mThumbPath;
    /**
     * True makes the WeChat buttons share the page as a link; false shares it as a video. posted()
     * passes the inverse of the post's isVideo().
     */
    private boolean mbImage;
    /**
     * Holds the poster's user name, which is sent as the share title.
     */
    private String mTitle;
    private String mContent;

    /**
     * Shared by the QQ and Qzone buttons. Success shows a toast and closes the dialog. An error
     * shows the SDK's message and leaves the dialog open for another try. Cancel and warning do
     * nothing, so the dialog stays open.
     */
    private IUiListener mQQListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            Toast.makeText(mActivity, R.string.share_done, Toast.LENGTH_SHORT).show();
            dismiss();
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(mActivity, uiError.errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWarning(int code) {
        }
    };

    /**
     * Posts with status publish and the default share_post texts.
     */
    public ShareDialog(Activity activity) {
        this(activity, "publish", R.string.share_post_title, R.string.share_post_submit, R.string.share_posting,
                R.string.share_post_failed);
    }

    /**
     * requestWindowFeature must come before any setContentView, so it is called here, ahead of
     * both init methods.
     */
    ShareDialog(Activity activity, String status, int titleText, int submitText, int postingText, int failedText) {
        super(activity);
        mActivity = activity;
        mStatus = status;
        mTitleText = titleText;
        mSubmitText = submitText;
        mPostingText = postingText;
        mFailedText = failedText;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * May run on a dialog that already shows the post layout, when posted() calls it.
     * setContentView inflates new views, so every listener is bound again.
     */
    public void initUrlDialog(String url, String thumbUrl, boolean isImage, String userName, String content) {
        mShareUrl = url;
        mThumbUrl = thumbUrl;
        mbImage = isImage;
        mTitle = userName;
        mContent = content;
        // WeChat wants the thumb as a local file: the one the forum lists cached for this url.
        ForumDataInfo info = new ForumDataInfo();
        info.setThumbUrl(mActivity, thumbUrl);
        mThumbPath = info.getThumbPath();

        // Replacing the content discards the post layout, including its submit button and text
        // field.
        setContentView(R.layout.dialog_share);
        findViewById(R.id.share_wx_session).setOnClickListener(this);
        findViewById(R.id.share_wx_timeline).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.share_qzone).setOnClickListener(this);
        findViewById(R.id.share_close).setOnClickListener(this);
    }

    public void initImageDialog(String path) {
        initPostDialog(path, false);
    }

    public void initVideoDialog(String path) {
        initPostDialog(path, true);
    }

    /**
     * Shared body of the image and video entry points. Only the submit and close buttons get
     * listeners in this layout.
     */
    private void initPostDialog(String path, boolean video) {
        mFilePath = path;
        mbVideo = video;
        setContentView(R.layout.dialog_share_post);
        ((TextView) findViewById(R.id.share_post_title)).setText(mTitleText);
        ((Button) findViewById(R.id.share_post_submit)).setText(mSubmitText);
        findViewById(R.id.share_post_submit).setOnClickListener(this);
        findViewById(R.id.share_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_close:
                dismiss();
                break;
            case R.id.share_post_submit:
                publish();
                break;
            case R.id.share_wx_session:
            case R.id.share_wx_timeline:
                // When regToWX returns false, the not-installed toast shows and nothing is sent.
                // The dialog stays open.
                if (!mShareUtils.regToWX(mActivity)) {
                    Toast.makeText(mActivity, R.string.share_wx_notinstalled, Toast.LENGTH_SHORT).show();
                    break;
                }
                boolean sent;
                // The clicked id picks chat or timeline; within each, mbImage picks the link share
                // or the video share. Only a true result closes the dialog.
                if (v.getId() == R.id.share_wx_session) {
                    sent = mbImage ? mShareUtils.shareUrlToWXSceneSession(mShareUrl, mThumbPath, mTitle, mContent)
                            : mShareUtils.shareVideoToWXSceneSession(mShareUrl, mThumbPath, mTitle, mContent);
                } else {
                    sent = mbImage ? mShareUtils.shareUrlToWXSceneTimeline(mShareUrl, mThumbPath, mTitle, mContent)
                            : mShareUtils.shareVideoToWXSceneTimeline(mShareUrl, mThumbPath, mTitle, mContent);
                }
                if (sent) {
                    dismiss();
                }
                break;
            case R.id.share_qq:
                // The dialog is not closed here. For QQ and Qzone, mQQListener.onComplete closes
                // it once the SDK reports success. No install check is made first.
                mShareUtils.regToQQ(mActivity);
                mShareUtils.shareImageToQQFromUrl(mActivity, mShareUrl, mThumbUrl, mTitle, mContent, mQQListener);
                break;
            case R.id.share_qzone:
                mShareUtils.regToQQ(mActivity);
                mShareUtils.shareToQzone(mActivity, mShareUrl, mThumbUrl, mTitle, mContent, mQQListener);
                break;
            default:
                break;
        }
    }

    private void publish() {
        // The typed text is read on the UI thread before the worker starts, because the worker
        // must not touch views.
        final String content = ((EditText) findViewById(R.id.share_post_content)).getText().toString();
        // Disabling the button and showing the posting text stops a second tap from starting a
        // second upload. Both are undone only on the failure path.
        findViewById(R.id.share_post_submit).setEnabled(false);
        ((TextView) findViewById(R.id.share_post_title)).setText(mPostingText);
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // A null or malformed answer throws inside the try and lands in the catch, leaving
                // answer and msg null.
                String text = uploadPost(mFilePath, mbVideo, mStatus, content);
                JSONObject answer = null;
                String msg = null;
                try {
                    JSONObject json = new JSONObject(text);
                    msg = json.optString("msg");
                    // Only code 1 counts as accepted. With any other code, the server's msg is
                    // kept for the failure toast.
                    if (json.optInt("code") == 1) {
                        answer = json;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // posted() runs here, still on the pool thread, because it makes another blocking
                // request. A null result from it also takes the failure path, using whatever msg
                // the upload answer carried.
                final Runnable done = answer == null ? null : posted(answer);
                final String failMsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done != null) {
                            done.run();
                            return;
                        }
                        // An empty or missing msg falls back to mFailedText. The title and button
                        // are then restored, so the user can retry with the same text.
                        Toast.makeText(mActivity, TextUtils.isEmpty(failMsg)
                                ? mActivity.getString(mFailedText) : failMsg, Toast.LENGTH_SHORT).show();
                        ((TextView) findViewById(R.id.share_post_title)).setText(mTitleText);
                        findViewById(R.id.share_post_submit).setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Called on the upload's thread with the answer of a taken upload: what the dialog then does on
     * the UI thread, or null when it failed after all. Here: the new post's share targets.
     */
    Runnable posted(JSONObject answer) {
        // Example: the answer {code:1, post_id:"57"} leads to a get_postdata request with the
        // stored user_id and post_id 57. An empty post_id returns null at once, so publish()
        // treats the upload as failed.
        String postId = answer.optString("post_id");
        if (TextUtils.isEmpty(postId)) {
            return null;
        }
        // The upload answers only the id: the page to share comes with the post.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", AppPreference.get().getUserId());
        params.put("post_id", postId);
        // The result may be null, which the Runnable checks. In that case the post only gets the
        // toast and the broadcast, and the dialog closes.
        final ForumDataInfo post = ForumDataInfo.getDataInfoFormJson(mActivity,
                HttpUtils.submitText("https://api.forum.example/?s=Ucam.post.get_postdata", params));
        return new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, R.string.share_posted, Toast.LENGTH_SHORT).show();
                // the forum's latest page reloads
                Intent intent = new Intent(ForumIntent.UPDATE_FORUMVIEW);
                // The broadcast goes out whether or not the post data came back, since the upload
                // itself was accepted.
                intent.putExtra("type", 2);
                mActivity.sendBroadcast(intent);
                if (post == null) {
                    dismiss();
                    return;
                }
                // The same dialog instance switches to the share layout, so the caller's reference
                // stays valid and it is still shown.
                initUrlDialog(post.mShareUrl, post.getThumbUrl(), !post.isVideo(), post.mUserName, post.mContent);
            }
        };
    }

    /**
     * Sends the file to the forum's upload call (multipart/form-data) as a post of the logged-in
     * user with the given status, "publish" or "private". A video also sends its first frame as
     * the thumb. Blocks; returns the answer, or null when the call failed.
     */
    static String uploadPost(final String path, final boolean video, final String status, final String content) {
        return HttpUtils.submitText(UPLOAD_URL, new HttpUtils.Request() {
            @Override
            public void send(HttpURLConnection conn) throws IOException {
                // The timestamp makes the boundary differ between uploads. Each part below starts
                // with two dashes plus the boundary, and the body ends with the boundary followed
                // by two dashes.
                String boundary = "----UCamUpload" + System.currentTimeMillis();
                File file = new File(path);
                byte[] thumb = null;
                // A failed frame grab is only logged. The upload then goes out without a thumb
                // part rather than failing.
                if (video) {
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(path);
                        Bitmap frame = retriever.getFrameAtTime();
                        if (frame != null) {
                            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                            // The frame is compressed to JPEG at quality 80 in memory and held as
                            // a byte array until it is written after the file.
                            frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                            thumb = jpeg.toByteArray();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A 60-second read timeout allows for a slow answer after a large body. Chunked
                // streaming in 64 KiB pieces sends the file without HttpURLConnection buffering it
                // whole to compute a Content-Length.
                conn.setReadTimeout(60000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setChunkedStreamingMode(64 * 1024);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Every request header is set above this call, because opening the output stream
                // commits the headers.
                OutputStream out = conn.getOutputStream();
                // Credentials are read from AppPreference when the request is sent. A null value
                // is written as an empty field.
                String[][] fields = {
                        {"username", AppPreference.get().getUserName()},
                        {"usertoken", AppPreference.get().getUserToken()},
                        {"post_type", video ? "video" : "image"},
                        {"post_status", status},
                        {"post_content", content}};
                for (String[] field : fields) {
                    // Each text part is a boundary line, a Content-Disposition naming the field, a
                    // blank line, the value and CRLF. All are UTF-8, so typed content keeps its
                    // non-ASCII text.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0]
                            + "\"\r\n\r\n" + (field[1] == null ? "" : field[1]) + "\r\n").getBytes("UTF-8"));
                }
                // The part takes the file's own name. Its type comes only from the video flag:
                // video/mp4 or image/jpeg.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: " + (video ? "video/mp4" : "image/jpeg")
                        + "\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                MainUtils.copy(in, out);
                in.close();
                // This CRLF ends the file part before the next boundary line.
                out.write("\r\n".getBytes("UTF-8"));
                if (thumb != null) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"thumb\"; filename=\"thumb.jpg\""
                            + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                    out.write(thumb);
                    out.write("\r\n".getBytes("UTF-8"));
                }
                // The closing boundary marks the end of the multipart body, and closing the stream
                // ends the request body.
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                out.close();
            }
        });
    }
}
