/*
 * Holds one camera file's data and its list-row state: name, index, time, lock and Ssly flags,
 * check mark and thumbnail path. The id, the video test and the display name are all derived from
 * the name string.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.text.TextUtils;

class GPCamFileListItem {
    public String mName;
    public int mFileIndex;
    public int mDuration;
    public String mTime;
    public int mSize;
    public boolean mbLock = false;
    public boolean mbSsly = false;

    private boolean mbCheck = false;

    public String mThumPath;
    public boolean mbThumSend = false;

    public String getId() {
        if (!TextUtils.isEmpty(mName)) {
            // Takes the four characters before the first dot, e.g. "MOVI0123.mp4" gives "0123"; a
            // name with no dot or fewer than four leading characters throws
            // StringIndexOutOfBoundsException.
            return mName.substring(mName.indexOf(".") - 4, mName.indexOf("."));
        }
        return null;
    }

    public boolean isVideo() {
        return !mName.endsWith(".jpg");
    }

    public String getDisplayName() {
        if (mbLock) {
            return mName.replace("MOVI", "LOCK"); // 锁定的视频文件显示LOCK
        } else {
            return mName.replace("LOCK", "MOVI"); // 未锁定的视频文件显示MOVI
        }
    }

    public String getThumPath() {
        return mThumPath;
    }

    public void setCheck(boolean bCheck) {
        mbCheck = bCheck;
    }

    public boolean isChecked() {
        return mbCheck;
    }

    public boolean isProtected() {
        return mbLock;
    }

    public boolean isSsly() {
        return mbSsly && isVideo();
    }
}
