package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.R;
import com.britelix.utils.HttpUtils;

import org.json.JSONObject;

/**
 * Saves a photo or video of the album to the user's private cloud space: the upload of
 * ShareDialog, as a private post. The callers make it not cancelable, so it closes itself: with
 * its close button, or once the file is saved.
 */
public class PersonalSpaceDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private String mFilePath;
    private boolean mbVideo;

    public PersonalSpaceDialog(Activity activity) {
        super(activity);
        mActivity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void initImageDialog(String path) {
        initDialog(path, false);
    }

    public void initVideoDialog(String path) {
        initDialog(path, true);
    }

    private void initDialog(String path, boolean video) {
        mFilePath = path;
        mbVideo = video;
        setContentView(R.layout.dialog_share_post);
        ((TextView) findViewById(R.id.share_post_title)).setText(R.string.personal_space_title);
        ((Button) findViewById(R.id.share_post_submit)).setText(R.string.personal_space_save);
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
                save();
                break;
            default:
                break;
        }
    }

    private void save() {
        final String content = ((EditText) findViewById(R.id.share_post_content)).getText().toString();
        findViewById(R.id.share_post_submit).setEnabled(false);
        ((TextView) findViewById(R.id.share_post_title)).setText(R.string.personal_space_saving);
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String text = ShareDialog.uploadPost(mFilePath, mbVideo, "private", content);
                boolean saved = false;
                String msg = null;
                try {
                    JSONObject json = new JSONObject(text);
                    msg = json.optString("msg");
                    saved = json.optInt("code") == 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean done = saved;
                final String failMsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            Toast.makeText(mActivity, R.string.personal_space_saved, Toast.LENGTH_SHORT).show();
                            dismiss();
                            return;
                        }
                        Toast.makeText(mActivity, TextUtils.isEmpty(failMsg)
                                ? mActivity.getString(R.string.personal_space_failed) : failMsg, Toast.LENGTH_SHORT).show();
                        ((TextView) findViewById(R.id.share_post_title)).setText(R.string.personal_space_title);
                        findViewById(R.id.share_post_submit).setEnabled(true);
                    }
                });
            }
        });
    }
}
