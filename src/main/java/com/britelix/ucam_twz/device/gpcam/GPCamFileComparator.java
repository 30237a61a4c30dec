package com.britelix.ucam_twz.device.gpcam;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * Orders items by the numeric id taken from the file name, highest first, so newer recordings
 * appear at the top.
 */
class GPCamFileComparator implements Comparator<GPCamFileListItem> {

    @Override
    public int compare(GPCamFileListItem lhs, GPCamFileListItem rhs) {
        // 倒序显示
        if (!TextUtils.isEmpty(rhs.getId()) && !TextUtils.isEmpty(lhs.getId())) {
            // Returns 0 when either id is empty, and Integer.valueOf throws on a non-numeric id.
            return Integer.valueOf(rhs.getId()) - Integer.valueOf(lhs.getId());
        }
        return 0;
    }
}
