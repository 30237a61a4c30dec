/*
 * Holds one forum comment parsed from a server reply, along with where its author's avatar is
 * cached on disk. The static parser fills a caller-supplied list from a JSON object whose comments
 * sit under consecutive numeric keys, and setUserImageUrl derives the avatar cache path from the
 * commenter's id.
 */
package com.britelix.ucam_twz.forum;

import android.content.Context;
import android.text.TextUtils;

import com.britelix.utils.MainUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumCommentInfo {
	public String mID;
	public String mUserID;
	public String mUserName;
	public String mUserImageUrl;
	public String mUserImagePath;
	public String mContent;
	public String mPubTime;
	
	/**
	 * An empty URL leaves both fields unchanged; mUserID must already be set, since the path is
	 * built from it and a null id yields "null.jpgs".
	 */
	public void setUserImageUrl(Context context, String url){
		if(!TextUtils.isEmpty(url)){
			mUserImageUrl = url;
			// getName keeps only the last path segment of the id, so a slash in it doesn't add
			// subfolders under "icon".
			mUserImagePath = MainUtils.getCachePath(context)+ "/icon/" + new File(String.valueOf(mUserID)).getName() + ".jpgs";
		}
	}
	
	public boolean isExistUserImage(){
		if(TextUtils.isEmpty(mUserImagePath)){
			return false;
		}
		
		File file = new File(mUserImagePath);
		return file.exists();
	}
	
	public String getUserImageUrl(){
		return mUserImageUrl;
	}
	
	public String getUserImagePath(){
		return mUserImagePath;
	}
	
	/**
	 * Input shorter than 5 characters or a null list returns 0 without parsing; otherwise the
	 * server code is returned, and items are parsed only when it is 1.
	 */
	public static int getDataListFormJson(Context context, String str,List<ForumCommentInfo> list){
		if(TextUtils.isEmpty(str) || str.length() < 5 || list == null){
			return 0;
		}
		int code = 0;
		try {
			JSONObject json = new JSONObject(str);
			code = json.optInt("code");
			if(code != 1){
				return code;
			}
			// comments are stored under the keys "0", "1", "2", ...
			int index = 0;
			// Parsing stops at the first missing index, e.g. keys "0" and "1" with no "2" give two
			// items.
			while(json.has("" + index)){
				JSONObject info = json.getJSONObject("" + index);
				if(info != null){
					ForumCommentInfo item = new ForumCommentInfo();
					// A missing id, user id, name or avatar field throws, which ends the loop;
					// items added before that stay in the list and 1 is still returned.
					item.mID = info.getString("comment_id");
					item.mUserID = info.getString("comment_user_id");
					item.mUserName = info.getString("comment_user_name");
					String userimageurl = info.getString("comment_user_avatar");
					if(!userimageurl.isEmpty()){
						// An avatar URL starting with "https" is rewritten to use "http" before it
						// is stored.
						if(userimageurl.startsWith("https")){
							userimageurl = userimageurl.replace("https", "http");
						}
						item.setUserImageUrl(context, userimageurl);
					}
					
					// Content and time are optional: a missing content becomes "" and a missing
					// time becomes "0".
					try {
						item.mContent = info.getString("comment_content");
					} catch (Exception e) {
						item.mContent = "";
					}
					try {
						item.mPubTime = info.getString("comment_time");
					} catch (Exception e) {
						item.mPubTime = "0";
					}
					list.add(item);
				}
				index++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}
}
