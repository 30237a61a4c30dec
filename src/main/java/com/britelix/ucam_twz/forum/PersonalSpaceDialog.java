/*
 * Reuses the whole upload flow of ShareDialog. It changes only the post status and the four texts
 * passed to the parent constructor, and replaces what happens after the server takes the upload.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.widget.Toast;

import com.britelix.ucam_twz.R;

import org.json.JSONObject;

/**
 * Saves a photo or video of the album to the user's private cloud space: the upload of
 * ShareDialog, as a private post. The callers make it not cancelable, so it closes itself: with
 * its close button, or once the file is saved.
 */
public class PersonalSpaceDialog extends ShareDialog {

    public PersonalSpaceDialog(Activity activity) {
        super(activity, "private", R.string.personal_space_title, R.string.personal_space_save,
                R.string.personal_space_saving, R.string.personal_space_failed);
    }

    @Override
    Runnable posted(JSONObject answer) {
        // Unlike the parent, it makes no follow-up request on the upload thread: the runnable only
        // confirms and closes the dialog on the UI thread.
        return new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, R.string.personal_space_saved, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        };
    }
}
