/*
 * Holds one forum user's profile, avatar and notice data, and builds instances from server JSON.
 * getDataListFormJson fills a list from numbered entry keys, and the list type decides which
 * fields are read. getDataInfoFormJson builds a single profile from a flat object. Both parsers
 * turn avatar URLs from https to http and map them, through setUserImageUrl, to a cache file named
 * after the user ID. isExistUserImage checks that file so callers know whether to download it.
 */
package com.britelix.ucam_twz.forum;

import android.content.Context;
import android.text.TextUtils;

import com.britelix.utils.MainUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUserInfo implements Serializable {
    /**
     * The list parser sets 0 for follow and fan entries and 3 for notice and type-3 entries.
     */
    public int mViewType = 0;       // view type: where to show
    /**
     * user info
     */

    public String mUserID;         // 用户ID
    public String mUserName;       // 用户名

    public int    mVIPLevel = 0;   // VIP等级

    public String mUserImageUrl;   // 头像图片URL
    public String mUserImagePath;  // 头像图片本地路径

    public int    mWorksNum;       // 作品数量
    public int    mCloudNum;       // 云盘数量
    public int    mFollowerNum;    // 关注者数量
    public int    mFollowingNum;   // 关注的人数量
    public int    mLikeNum;        // 被赞数量
    public int    mTipNum;         // 打赏数
    public int    mPostNum;        // 帖子数量

    /**
     * In notice lists this field holds the notice kind instead: reg is 0, like is 1, comment is 2,
     * delete_post is 3, and anything else is -1.
     */
    public int    mFollowStatus = -1; // 关注状态 0 没有关注 1 关注 -1 没有状态

    public String mVolumeTime;    // 开通/续费 时间
    public String mVolumeSize;    // 开通/续费 文件容量
    public String mTotalSize;     // 可用空间大小
    public String mUsedSize;      // 已用空间大小
    public String mVolumeID;      // 开通/续费 订单号

    public String mNoticeTime;
    public String mNoticeType;
    public String mNoticeContent;
    public String mPostid;

    /**
     * An empty URL leaves both fields unchanged. The path uses the current mUserID, so the parsers
     * set the ID first; for example, ID "42" gives "<cache>/icon/42.jpgs".
     */
    public void setUserImageUrl(Context context, String strUrl) {
        if (TextUtils.isEmpty(strUrl)) {
            return;
        }
        mUserImageUrl = strUrl;
        mUserImagePath = MainUtils.getCachePath(context);
        mUserImagePath += "/icon/" + mUserID + ".jpgs";
    }

    public boolean isExistUserImage() {
        // Returns false when no avatar URL was ever set, because the path then stays null.
        if (TextUtils.isEmpty(mUserImagePath)) {
            return false;
        }

        File iconFile = new File(mUserImagePath);
        if (iconFile.exists()) {
            return true;
        }

        return false;
    }

    public String getUserImageUrl() {
        return mUserImageUrl;
    }

    public String getUserImagePath() {
        return mUserImagePath;
    }

    /**
     * 0 follow 1 fans 2 notice
     */
    public static int getDataListFormJson(Context context, String result, int nType, List<ForumUserInfo> dataList) {
        // Returns 0 without touching the list when the response is empty, shorter than five
        // characters, or the list is null. A code other than 1 is returned before any entry is
        // read.
        if (TextUtils.isEmpty(result) || result.length() < 5) {
            return 0;
        }

        if (dataList == null) {
            return 0;
        }

        int nReturnCode = 0;
        try {
            JSONObject jsonRet = new JSONObject(result);
            nReturnCode = jsonRet.optInt("code");
            if (nReturnCode != 1) {
                return nReturnCode;
            }

            int i = 0;
            // Entries sit under the keys "0", "1" and so on, and scanning stops at the first
            // missing index: with keys 0, 1 and 3, only 0 and 1 are read.
            while (jsonRet.has("" + i)) {
                JSONObject json = jsonRet.getJSONObject("" + i);
                if (json != null) {
                    // Types 0 and 1 read the author_* fields, type 2 reads notice fields, and type
                    // 3 reads only ID, name and avatar. Any other type adds nothing but still
                    // returns the code.
                    if (nType == 0 || nType == 1) {
                        ForumUserInfo info = new ForumUserInfo();
                        info.mViewType = 0;
                        info.mUserID = json.getString("author_id");
                        info.mUserName = json.getString("author_name");
                        String strTempIcon = json.getString("author_avatar");
                        // An empty avatar skips setUserImageUrl, so the entry has neither a URL
                        // nor a cache path.
                        if (!strTempIcon.isEmpty()) {
                            if (strTempIcon.startsWith("https")) {
                                strTempIcon = strTempIcon.replace("https", "http");
                            }
                            info.setUserImageUrl(context, strTempIcon);
                        }
                        // Type 1 entries are marked as followed, while type 0 entries keep the
                        // default of -1.
                        if (nType == 1) {
                            info.mFollowStatus = 1;
                        }

                        dataList.add(info);
                    } else if (nType == 2) {
                        ForumUserInfo info = new ForumUserInfo();
                        info.mViewType = 3;
                        info.mUserID = json.getString("user_id");
                        info.mUserName = json.getString("name");
                        String strTempIcon = json.getString("avatar");
                        if (!strTempIcon.isEmpty()) {
                            if (strTempIcon.startsWith("https")) {
                                strTempIcon = strTempIcon.replace("https", "http");
                            }
                            info.setUserImageUrl(context, strTempIcon);
                        }
                        info.mNoticeTime = json.getString("notice_time");
                        info.mNoticeType = json.getString("notice_type");
                        if ("reg".equals(info.mNoticeType)) {
                            info.mFollowStatus = 0;
                        } else if ("like".equals(info.mNoticeType)) {
                            info.mFollowStatus = 1;
                        } else if ("comment".equals(info.mNoticeType)) {
                            info.mFollowStatus = 2;
                        } else if ("delete_post".equals(info.mNoticeType)) {
                            info.mFollowStatus = 3;
                        } else {
                            info.mFollowStatus = -1;
                        }
                        info.mNoticeContent = json.getString("notice_content");
                        info.mPostid = json.getString("post_id");
                        dataList.add(info);
                    } else if (nType == 3) {
                        ForumUserInfo info = new ForumUserInfo();
                        info.mViewType = 3;
                        info.mUserID = json.getString("user_id");
                        info.mUserName = json.getString("name");
                        String strTempIcon = json.getString("avatar");
                        if (!strTempIcon.isEmpty()) {
                            if (strTempIcon.startsWith("https")) {
                                strTempIcon = strTempIcon.replace("https", "http");
                            }
                            info.setUserImageUrl(context, strTempIcon);
                        }
                        dataList.add(info);
                    }
                }

                i++;
            }

            return nReturnCode;
        } catch (JSONException e) {
            e.printStackTrace();
            return nReturnCode;
        }
    }

    public static ForumUserInfo getDataInfoFormJson(Context context, String result, String strUserID) {
        // Returns null for an empty or short response, for a code other than 1, or for unparsable
        // JSON.
        if (TextUtils.isEmpty(result) || result.length() < 5) {
            return null;
        }

        ForumUserInfo info = null;
        try {
            JSONObject jsonRet = new JSONObject(result);
            if (jsonRet.optInt("code") == 1) {
                info = new ForumUserInfo();
                info.mUserID = strUserID;
                // If author_name or author_avatar is missing, the exception jumps to the outer
                // catch and the partly filled info is returned rather than null.
                info.mUserName = jsonRet.getString("author_name");
                String strTempIcon = jsonRet.getString("author_avatar");
                if (!strTempIcon.isEmpty()) {
                    if (strTempIcon.startsWith("https")) {
                        strTempIcon = strTempIcon.replace("https", "http");
                    }
                    info.setUserImageUrl(context, strTempIcon);
                }

                // Each count is read as a string and parsed in its own try, so a missing key or a
                // value such as "12a" sets only that field to 0. A JSON number 12 also works,
                // because getString returns its text.
                try {
                    info.mPostNum = Integer.valueOf(jsonRet.getString("post_number"));
                } catch (Exception e) {
                    info.mPostNum = 0;
                }

                try {
                    info.mFollowerNum = Integer.valueOf(jsonRet.getString("follower_number"));
                } catch (Exception e) {
                    info.mFollowerNum = 0;
                }

                try {
                    info.mFollowingNum = Integer.valueOf(jsonRet.getString("following_number"));
                } catch (Exception e) {
                    info.mFollowingNum = 0;
                }

                try {
                    info.mLikeNum = Integer.valueOf(jsonRet.getString("like_number"));
                } catch (Exception e) {
                    info.mLikeNum = 0;
                }

                try {
                    info.mTipNum = Integer.valueOf(jsonRet.getString("tips_number"));
                } catch (Exception e) {
                    info.mTipNum = 0;
                }

                try {
                    info.mVolumeSize = jsonRet.getString("volume");
                } catch (Exception e) {
                    info.mVolumeSize = "";
                }

                try {
                    info.mTotalSize = jsonRet.getString("count_size");
                } catch (Exception e) {
                    info.mTotalSize = "";
                }

                try {
                    info.mVolumeID = jsonRet.getString("volume_id");
                } catch (Exception e) {
                    info.mVolumeID = "";
                }

                try {
                    info.mVolumeTime = jsonRet.getString("volume_time");
                } catch (Exception e) {
                    info.mVolumeTime = "";
                }

                try {
                    info.mUsedSize = jsonRet.getString("current_size");
                } catch (Exception e) {
                    // Used size defaults to "0", while the other string fields default to "".
                    info.mUsedSize = "0";
                }

                try {
                    // The public post count fills mWorksNum, which the header view shows as the
                    // post count; post_number goes separately into mPostNum.
                    info.mWorksNum = Integer.valueOf(jsonRet.getString("post_public_number"));
                } catch (Exception e) {
                    info.mWorksNum = 0;
                }

                try {
                    info.mCloudNum = Integer.valueOf(jsonRet.getString("post_private_number"));
                } catch (Exception e) {
                    info.mCloudNum = 0;
                }

                try {
                    info.mVIPLevel = Integer.valueOf(jsonRet.getString("vip_grade"));
                } catch (Exception e) {
                    info.mVIPLevel = 0;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

}
