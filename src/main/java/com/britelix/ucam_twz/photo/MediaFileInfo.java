/*
 * A file record that a file list can check or select, holding the path, name, modified time,
 * formatted size and upper-case extension. The media type is taken from the extension alone, and
 * the is* methods test that type. setFile fills every field from one File and clears the check
 * mark, so it must run before any getter has values. Time and size are read only when the file
 * exists and stay null otherwise.
 */
package com.britelix.ucam_twz.photo;

import android.text.TextUtils;

import com.britelix.utils.MainUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaFileInfo {
    private String mPath;
    private String mName;
    private String mDateTime;
    private String mSize;
    private String mExt;
    private boolean mbExist;
    private boolean mbCheck;
    /**
     * Holds one of the MEDIA_TYPE values below; a fresh object starts at 0, which equals
     * MEDIA_TYPE_UNKNOW.
     */
    private int mType;
    public boolean mbGetThumb = false;

    public static int MEDIA_TYPE_UNKNOW = 0;
    public static int MEDIA_TYPE_PIC = 1;
    public static int MEDIA_TYPE_MP4 = 2;
    public static int MEDIA_TYPE_AVI = 3;
    public static int MEDIA_TYPE_MOV = 4;

    public void setFile(File file) {
        mPath = file.getAbsolutePath();
        mName = file.getName();

        // For a missing file, mDateTime and mSize are not touched and keep their earlier values,
        // null on a fresh object.
        mbExist = file.exists();
        if (mbExist) {
            mDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(file.lastModified()));
            mSize = MainUtils.formatDataSize(file.length());
        }

        // The extension is the text after the last dot, matched case-insensitively: "clip.MOV"
        // gives mExt "MOV" and type MOV. A name starting with its only dot, such as ".mp4", is
        // skipped, so mExt and mType are left unchanged. A name ending in a dot yields an empty
        // extension and type UNKNOW.
        if (!TextUtils.isEmpty(mName) && mName.lastIndexOf(".") > 0) {
            String ext = mName.substring(mName.lastIndexOf(".") + 1)
                    .toLowerCase(Locale.ROOT);
            if (TextUtils.isEmpty(ext)) {
                mExt = "";
                mType = MEDIA_TYPE_UNKNOW;
            } else {
                mExt = ext.toUpperCase();
                // Only jpg and jpeg count as pictures, so a png file is UNKNOW and isPicture
                // returns false for it.
                if (ext.equals("jpg") || ext.equals("jpeg")) {
                    mType = MEDIA_TYPE_PIC;
                } else if (ext.equals("mp4")) {
                    mType = MEDIA_TYPE_MP4;
                } else if (ext.equals("avi")) {
                    mType = MEDIA_TYPE_AVI;
                } else if (ext.equals("mov")) {
                    mType = MEDIA_TYPE_MOV;
                } else {
                    mType = MEDIA_TYPE_UNKNOW;
                }
            }
        }
        // The check mark is cleared on every setFile call, so reusing a record for another file
        // drops its selection.
        mbCheck = false;
    }

    public void setCheck(boolean bCheck) {
        mbCheck = bCheck;
    }

    public boolean isChecked() {
        return mbCheck;
    }

    public String getPath() {
        return mPath;
    }

    public String getName() {
        return mName;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public String getSize() {
        return mSize;
    }

    public String getSuffix() {
        return mExt;
    }

    public boolean isPicture() {
        return mType == MEDIA_TYPE_PIC;
    }

    /**
     * A file is a video only if its extension is mp4, avi or mov; any other extension falls
     * outside both isVideo and isPicture.
     */
    public boolean isVideo() {
        return mType == MEDIA_TYPE_MP4 || mType == MEDIA_TYPE_AVI
                || mType == MEDIA_TYPE_MOV;
    }

    public boolean isMp4() {
        return mType == MEDIA_TYPE_MP4;
    }

    public boolean isMov() {
        return mType == MEDIA_TYPE_MOV;
    }

    public boolean isAvi() {
        return mType == MEDIA_TYPE_AVI;
    }
}
