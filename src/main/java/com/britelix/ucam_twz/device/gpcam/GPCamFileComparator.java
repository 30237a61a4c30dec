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
        boolean lhsEmpty = TextUtils.isEmpty(lhs.getId());
        boolean rhsEmpty = TextUtils.isEmpty(rhs.getId());
        if (!rhsEmpty && !lhsEmpty) {
            // Items with an empty id sort after the rest, and Integer.valueOf throws on a non-numeric id.
            return Integer.valueOf(rhs.getId()) - Integer.valueOf(lhs.getId());
        }
        return lhsEmpty == rhsEmpty ? 0 : (lhsEmpty ? 1 : -1);
    }
}
