/*
 * Holds one forum post parsed from the server's JSON and maps its remote media URLs to local cache
 * files. The two static parsers read the same post fields: getDataListFormJson walks a response
 * whose posts sit under the keys "0", "1", … and appends them to a caller's list, while
 * getDataInfoFormJson reads a single post from the response's top level. Each URL setter stores
 * the URL and derives a file path under the app cache directory, keeping that path only when
 * isInsideFolder confirms it resolves within the intended subfolder. The isExist methods then test
 * whether that file is already on disk, so a URL must be set before they can return true.
 */
package com.britelix.ucam_twz.forum;

import android.content.Context;
import android.text.TextUtils;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumDataInfo implements Serializable {

    /**
     * Page size: the official list sends this value as its "number" request parameter.
     */
    public final static int DEF_NUM = 8;

    public String mID;

    public boolean mbCheck;
    public int mViewType;

    public String mUserID;
    public String mUserName;

    /**
     * Set only through setThumbUrl, which also derives mThumbPath; it holds post_thum for image
     * posts and video_img for video posts.
     */
    private String mThumbUrl;
    public String mThumbPath;

    /**
     * Set only through setDataUrl; it holds video_url for a video post or the full-size post_img
     * for an image post, and isVideoMov tests it.
     */
    private String mDataUrl;
    public String mDataPath;

    public String mUserImageUrl;
    public String mUserImagePath;

    public String mPubTime;
    public String mCity;
    public String mContent;

    /**
     * Kept as the raw post_views string, unlike the comment and like counts, which are parsed to
     * int.
     */
    public String mLookNum;
    public int mPostNum;
    public int mLikeNum;

    public boolean mbVideo;

    public String mShareUrl;
    /**
     * Taken from is_follow; the list parser forces -1 for the current user's own posts or when the
     * value cannot be read, while the single-post parser falls back to 0.
     */
    public int mFollow;
    public String is_like;
    public int mVideoDataType;
    public int mVipType;
    public String mPostStatus;

    public void setThumbUrl(Context context, String url) {

        if (TextUtils.isEmpty(url)) {
            return;
        }

        mThumbUrl = url;
        try {
            String folder = MainUtils.getCachePath(context) + "/thumb";
            String path = folder + mThumbUrl.substring(mThumbUrl.lastIndexOf("/")) + "s";
            if (isInsideFolder(folder, path)) {
                mThumbPath = path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    /**
     * True only when a cache path was accepted and that file already exists; nothing is fetched
     * here.
     */
    public boolean isExistThumb() {

        if (TextUtils.isEmpty(mThumbPath)) {
            return false;
        }

        File file = new File(mThumbPath);
        return file.exists();
    }

    public String getThumbPath() {
        return mThumbPath;
    }

    public boolean isVideo() {
        return mbVideo;
    }

    /**
     * Expects setDataUrl to have stored a URL first; the extension test is case-sensitive, so
     * ".MOV" yields false.
     */
    public boolean isVideoMov() {

        if (mDataUrl.endsWith(".mov")) {
            return true;
        }

        return false;
    }

    public void setDataUrl(Context context, String url) {

        if (TextUtils.isEmpty(url)) {
            return;
        }

        mDataUrl = url;
        try {
            String folder = MainUtils.getCachePath(context) + "/video";
            String path = folder + mDataUrl.substring(mDataUrl.lastIndexOf("/"));
            if (isInsideFolder(folder, path)) {
                mDataPath = path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isExistData() {

        if (TextUtils.isEmpty(mDataPath)) {
            return false;
        }

        File file = new File(mDataPath);
        return file.exists();
    }

    public String getDataUrl() {
        return mDataUrl;
    }

    public String getDataPath() {
        return mDataPath;
    }

    /**
     * The cache file is named from mUserID rather than from the URL, so mUserID must be filled
     * before this call, as both parsers do. An ID such as "../x" resolves to "<cache>/x.jpgs" and
     * is rejected. Each author gets one icon path, so a changed avatar URL maps to the same file.
     */
    public void setUserImageUrl(Context context, String url) {

        if (TextUtils.isEmpty(url)) {
            return;
        }

        mUserImageUrl = url;
        try {
            String folder = MainUtils.getCachePath(context) + "/icon";
            String path = folder + "/" + mUserID + ".jpgs";
            if (isInsideFolder(folder, path)) {
                mUserImagePath = path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths so that "." and ".." are resolved before the prefix test. Appending
     * the separator stops a sibling such as "<cache>/thumbx/a" from matching the base
     * "<cache>/thumb", and the folder itself never counts as inside. getCanonicalPath may throw
     * IOException, which the setters catch.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    public boolean isExistUserImage() {

        if (TextUtils.isEmpty(mUserImagePath)) {
            return false;
        }

        File file = new File(mUserImagePath);
        return file.exists();
    }

    public String getUserImageUrl() {
        return mUserImageUrl;
    }

    public String getUserImagePath() {
        return mUserImagePath;
    }

    /**
     * Returns the response's "code", or 0 for empty input, input under 5 characters or a null
     * list; posts are parsed only when the code is 1. Any JSONException, such as a missing post_id
     * or media URL, ends the whole loop: posts added earlier stay in the list and 1 is still
     * returned.
     */
    public static int getDataListFormJson(Context context, String jsonText, List<ForumDataInfo> forumList) {


        if (TextUtils.isEmpty(jsonText)) {
            return 0;
        }


        if (jsonText.length() < 5) {
            return 0;
        }

        if (forumList == null) {
            return 0;
        }

        int res = 0;

        try {


            // Read once so the loop can mark the user's own posts; if it is null, the equals call
            // in the is_follow block throws and its catch also yields -1.
            String strToken = AppPreference.get().getUserId();

            JSONObject jsonObject = new JSONObject(jsonText);

            // optInt yields 0 when "code" is absent or not numeric, so such responses return 0
            // with nothing parsed.
            res = jsonObject.optInt("code");
            if (res != 1) {
                return res;
            }

            // Posts are numbered object keys rather than an array, and the loop stops at the first
            // missing index, so the keys "0", "1", "3" yield only two posts.
            for (int index = 0; jsonObject.has("" + index); ++index) {

                JSONObject jsonObj = jsonObject.getJSONObject("" + index);
                if (jsonObj == null) {
                    continue;
                }

                ForumDataInfo informationInfo = new ForumDataInfo();
                // ID
                informationInfo.mID = jsonObj.getString("post_id");
                // user
                informationInfo.mUserID = jsonObj.getString("author_id");
                // Each optional text field has its own try, so a missing field falls back to a
                // default instead of dropping the post.
                try {
                    informationInfo.mUserName = jsonObj.getString("author_name");
                } catch (Exception e) {
                    informationInfo.mUserName = "";
                }
                try {
                    String userIcon = jsonObj.getString("author_avatar");
                    if (!userIcon.isEmpty()) {
                        if (userIcon.startsWith("https")) {
                            userIcon = userIcon.replace("https", "http");
                        }

                        informationInfo.setUserImageUrl(context, userIcon);
                    }
                } catch (Exception e) {

                }

                // post_type is required, because a missing value throws and stops parsing of the
                // remaining posts. Any value other than "video", including an empty string, is
                // treated as an image post.
                String postType = jsonObj.getString("post_type");
                if ("video".equals(postType)) {
                    informationInfo.mbVideo = true;
                } else {
                    informationInfo.mbVideo = false;
                }

                try {
                    informationInfo.mContent = jsonObj.getString("post_content");
                } catch (Exception e) {
                    informationInfo.mContent = "";
                }
                // 数量
                try {
                    // getString returns numeric JSON values as text, so both 12 and "12" parse;
                    // anything non-numeric becomes 0.
                    informationInfo.mPostNum = Integer.valueOf(jsonObj.getString("comment_num"));
                } catch (Exception e) {
                    informationInfo.mPostNum = 0;
                }
                try {
                    informationInfo.mLikeNum = Integer.valueOf(jsonObj.getString("like_num"));
                } catch (Exception e) {
                    informationInfo.mLikeNum = 0;
                }
                try {
                    informationInfo.mLookNum = jsonObj.getString("post_views");
                } catch (Exception e) {
                    informationInfo.mLookNum = "0";
                }

                try {
                    informationInfo.mCity = jsonObj.getString("city");
                } catch (Exception e) {
                    informationInfo.mCity = "中国";
                }
                // 时间
                try {
                    informationInfo.mPubTime = jsonObj.getString("post_time");
                } catch (Exception e) {
                    informationInfo.mPubTime = "0";
                }


                // A post with either media URL empty is skipped by continue and never added, so
                // the list only holds posts whose data and thumbnail URLs are both non-empty.
                if (informationInfo.mbVideo) {
                    String videoUrl = jsonObj.getString("video_url");
                    if (videoUrl.isEmpty()) {
                        continue;
                    }

                    if (videoUrl.startsWith("https")) {
                        videoUrl = videoUrl.replace("https", "http");
                    }

                    //download_video
                    informationInfo.setDataUrl(context, videoUrl);

                    //video_img
                    String imgUrl = jsonObj.getString("video_img");
                    if (imgUrl.isEmpty()) {
                        continue;
                    }

                    if (imgUrl.startsWith("https")) {
                        imgUrl = imgUrl.replace("https", "http");
                    }

                    informationInfo.setThumbUrl(context, imgUrl);
                } else {
                    // post_img is the full picture, post_thum its thumbnail
                    String downThumb = jsonObj.getString("post_img");
                    if (downThumb.isEmpty()) {
                        continue;
                    }

                    if (downThumb.startsWith("https")) {
                        downThumb = downThumb.replace("https", "http");
                    }

                    // For image posts the full picture goes into the data fields, which the image
                    // browser opens, and the thumbnail into the thumb fields, mirroring video_url
                    // and video_img.
                    informationInfo.setDataUrl(context, downThumb);

                    String downData = jsonObj.getString("post_thum");
                    if (downData.isEmpty()) {
                        continue;
                    }

                    if (downData.startsWith("https")) {
                        downData = downData.replace("https", "http");
                    }

                    informationInfo.setThumbUrl(context, downData);
                }

                try {
                    informationInfo.mFollow = jsonObj.getInt("is_follow");
                    // Own posts get -1 even when is_follow is present.
                    if (strToken.equals(informationInfo.mUserID)) { // 自己
                        informationInfo.mFollow = -1;
                    }
                } catch (Exception e) {
                    informationInfo.mFollow = -1;
                }

                try {
                    informationInfo.mShareUrl = jsonObj.getString("url");
                } catch (Exception e) {
                    informationInfo.mShareUrl = "";
                }

                try {
                    informationInfo.is_like = jsonObj.getString("is_like");
                } catch (Exception e) {
                    informationInfo.is_like = "";
                }

                try {
                    informationInfo.mVideoDataType = jsonObj.getInt("video_data_type");
                } catch (Exception e) {
                    informationInfo.mVideoDataType = 0;
                }

                // post_status stays null and mVipType stays 0 when absent; a vip_grade that is not
                // an integer throws and ends the loop.
                if (jsonObj.has("post_status")) {
                    informationInfo.mPostStatus = jsonObj.getString("post_status");
                }

                if (jsonObj.has("vip_grade")) {
                    informationInfo.mVipType = jsonObj.getInt("vip_grade");
                }


                // Reached only after every required field and both media URLs were read.
                forumList.add(informationInfo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;

    }


    /**
     * Reads one post from the response's top level rather than from numbered keys. Returns null
     * for empty or short input, for a code other than 1, or when parsing fails before the object
     * is created. A JSONException after that point, for example a missing author_name or
     * author_avatar (both required here), returns the object as filled so far. Unlike the list
     * parser, an empty media URL does not drop the post, is_follow falls back to 0 with no
     * own-post check, and is_like falls back to "false".
     */
    public static ForumDataInfo getDataInfoFormJson(Context context, String jsonText) {


        if (TextUtils.isEmpty(jsonText)) {
            return null;
        }

        if (jsonText.length() < 5) {
            return null;
        }

        ForumDataInfo informationInfo = null;

        try {

            JSONObject jsonObject = new JSONObject(jsonText);

            int  res = jsonObject.optInt("code");
            if (res == 1) {

                 informationInfo = new ForumDataInfo();
                // ID
                informationInfo.mID = jsonObject.getString("post_id");
                // user
                informationInfo.mUserID = jsonObject.getString("author_id");
                informationInfo.mUserName = jsonObject.getString("author_name");

                String userIcon = jsonObject.getString("author_avatar");
                if (!userIcon.isEmpty()) {
                    if (userIcon.startsWith("https")) {
                        userIcon = userIcon.replace("https", "http");
                    }

                    informationInfo.setUserImageUrl(context, userIcon);
                }

                String postType = jsonObject.getString("post_type");
                if ("video".equals(postType)) {
                    informationInfo.mbVideo = true;
                } else {
                    informationInfo.mbVideo = false;
                }

                try {
                    informationInfo.mContent = jsonObject.getString("post_content");
                } catch (Exception e) {
                    informationInfo.mContent = "";
                }
                // 数量
                try {
                    informationInfo.mPostNum = Integer.valueOf(jsonObject.getString("comment_num"));
                } catch (Exception e) {
                    informationInfo.mPostNum = 0;
                }
                try {
                    informationInfo.mLikeNum = Integer.valueOf(jsonObject.getString("like_num"));
                } catch (Exception e) {
                    informationInfo.mLikeNum = 0;
                }
                try {
                    informationInfo.mLookNum = jsonObject.getString("post_views");
                } catch (Exception e) {
                    informationInfo.mLookNum = "0";
                }

                try {
                    informationInfo.mCity = jsonObject.getString("city");
                } catch (Exception e) {
                    informationInfo.mCity = "中国";
                }
                // 时间
                try {
                    informationInfo.mPubTime = jsonObject.getString("post_time");
                } catch (Exception e) {
                    informationInfo.mPubTime = "0";
                }


                // Empty URLs here just leave the matching URL and path fields unset.
                if (informationInfo.mbVideo) {
                    String videoUrl = jsonObject.getString("video_url");
                    if (!videoUrl.isEmpty()) {

                        if (videoUrl.startsWith("https")) {
                            videoUrl = videoUrl.replace("https", "http");
                        }

                        //download_video
                        informationInfo.setDataUrl(context, videoUrl);
                    }

                    //video_img
                    informationInfo.setThumbUrl(context, jsonObject.getString("video_img"));
                    String imgUrl = jsonObject.getString("video_img");
                    if (!imgUrl.isEmpty()) {
                        if (imgUrl.startsWith("https")) {
                            imgUrl = imgUrl.replace("https", "http");
                        }

                        informationInfo.setThumbUrl(context, imgUrl);
                    }
                } else {
                    // post_img is the full picture, post_thum its thumbnail
                    String downThumb = jsonObject.getString("post_img");
                    if (!downThumb.isEmpty()) {

                        if (downThumb.startsWith("https")) {
                            downThumb = downThumb.replace("https", "http");
                        }

                        informationInfo.setDataUrl(context, downThumb);
                    }

                    String downData = jsonObject.getString("post_thum");
                    if (!downData.isEmpty()) {

                        if (downData.startsWith("https")) {
                            downData = downData.replace("https", "http");
                        }

                        informationInfo.setThumbUrl(context, downData);
                    }
                }

                try {
                    informationInfo.mFollow = jsonObject.getInt("is_follow");
                } catch (Exception e) {
                    informationInfo.mFollow = 0;
                }

                try {
                    informationInfo.mShareUrl = jsonObject.getString("url");
                } catch (Exception e) {
                    informationInfo.mShareUrl = "";
                }

                if (jsonObject.has("post_status")) {
                    informationInfo.mPostStatus = jsonObject.getString("post_status");
                }

                try {
                    informationInfo.is_like = jsonObject.getString("is_like");
                } catch (Exception e) {
                    informationInfo.is_like = "false";
                }

                try {
                    informationInfo.mVideoDataType = jsonObject.getInt("video_data_type");
                } catch (Exception e) {
                    informationInfo.mVideoDataType = 0;
                }

                try {
                    informationInfo.mLookNum = jsonObject.getString("post_views");
                } catch (Exception e) {
                    informationInfo.mLookNum = "0";
                }

                if (jsonObject.has("vip_grade")) {
                    informationInfo.mVipType = jsonObject.getInt("vip_grade");
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return informationInfo;

    }
}
