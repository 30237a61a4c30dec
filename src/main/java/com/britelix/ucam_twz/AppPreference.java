/*
 * Stores the app's settings in one private SharedPreferences file and exposes them through a
 * process-wide instance: login session fields, user profile strings, a few UI flags, and camera
 * connection settings. initUCamPreference must run before get() is used, because get() only
 * returns the instance that call stored. Each setter opens an editor, writes one key and commits
 * it synchronously, while each getter reads that key with a fixed default. bUpdateSupport is a
 * plain static field that is never written to the file.
 */
package com.britelix.ucam_twz;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppPreference {
    public static final String SPF_USERAGREEMENT = "useragreement";
    public static final String SPF_USERID = "user_id";
    public static final String SPF_USERNAME = "user_name";
    public static final String SPF_USERNICKNAME = "user_nickname";
    public static final String SPF_USERTOKEN = "user_token";
    public static final String SPF_USERLOGINTIME = "user_last_login_time";
    public static final String SPF_DEVICE_ID = "deviceid";
    public static final String SPF_USERIMG = "user_avatar";
    public static final String SPF_PLAYER_HWACCEL = "video_hwaccel";
    public static final String SPF_COMMENDPOST = "commendpost";
    public static final String SPF_DELPOST = "deletepost";
    public static final String SPF_SHOWCOMMENDEXTENDBAR = "show_commend_extendbar";
    public static final String SPF_CITY = "user_city";
    public static final String SPF_DEVICE_SELECT_FIRST = "device_select_first";
    public static final String SPF_DEVICE_WIFI_MODE = "device_wifi_mode";
    /**
     * Lives only in memory and is not persisted, so it starts as true in every new process.
     */
    public static boolean bUpdateSupport = true;
    /**
     * Stays null until initUCamPreference runs; calling that method again replaces it with a new
     * instance over the same file.
     */
    private static AppPreference sPreference;
    private SharedPreferences mPreference;

    /**
     * Returns null if initUCamPreference has not been called yet in this process.
     */
    public static AppPreference get() {
        return sPreference;
    }

    public static void initUCamPreference(Context context) {
        sPreference = new AppPreference(context);
    }

    /**
     * Instances built from the same package read and write the same file, so a second instance
     * sees the data the singleton wrote.
     */
    public AppPreference(Context context) {
        // The file name is the package name plus "_spfclient", e.g.
        // "com.britelix.ucam_twz_spfclient".
        mPreference = context.getSharedPreferences(context.getPackageName() + "_spfclient",
                Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, login fields and flags alike, so afterwards each getter returns its
     * default: for example getHwaccel gives 1 and getDeviceId gives "".
     */
    public void clean() {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * commit() writes to disk synchronously on the calling thread, and every setter below does the
     * same.
     */
    public void setUserAgreement(boolean vale) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putBoolean(SPF_USERAGREEMENT, vale);
        editor.commit();
    }

    public boolean getUserAgreement() {
        return mPreference.getBoolean(SPF_USERAGREEMENT, false);
    }

    public void setLoginTime(long time) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putLong(SPF_USERLOGINTIME, time);
        editor.commit();
    }

    public long getLoginTime() {
        return mPreference.getLong(SPF_USERLOGINTIME, 0);
    }

    public void setUserName(String vale) {
        // Null is stored as "", so a null name and a cleared name read back identically through
        // getUserName.
        if (TextUtils.isEmpty(vale))
            vale = "";
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(SPF_USERNAME, vale);
        editor.commit();
    }

    public String getUserName() {
        return mPreference.getString(SPF_USERNAME, "");
    }

    public void setUserNickName(String vale) {
        if (TextUtils.isEmpty(vale))
            vale = "";
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(SPF_USERNICKNAME, vale);
        editor.commit();
    }

    public String getUserNickName() {
        return mPreference.getString(SPF_USERNICKNAME, "");
    }

    public void setUserId(String vale) {
        if (TextUtils.isEmpty(vale))
            vale = "";
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(SPF_USERID, vale);
        editor.commit();
    }

    public String getUserId() {
        return mPreference.getString(SPF_USERID, "");
    }

    public void setUserToken(String vale) {
        if (TextUtils.isEmpty(vale))
            vale = "";
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(SPF_USERTOKEN, vale);
        editor.commit();
    }

    public String getUserToken() {
        return mPreference.getString(SPF_USERTOKEN, "");
    }

    public void setDeviceId(String vale) {
        if (TextUtils.isEmpty(vale))
            vale = "";
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(SPF_DEVICE_ID, vale);
        editor.commit();
    }

    public String getDeviceId() {
        return mPreference.getString(SPF_DEVICE_ID, "");
    }

    public void setUserImg(String vale) {
        if (TextUtils.isEmpty(vale))
            vale = "";
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(SPF_USERIMG, vale);
        editor.commit();
    }

    public String getUserImg() {
        return mPreference.getString(SPF_USERIMG, "");
    }

    public void setUserCity(String vale) {
        // Empty input is stored as "", and once the key exists getUserCity returns that "" instead
        // of its non-empty default.
        if (TextUtils.isEmpty(vale))
            vale = "";
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(SPF_CITY, vale);
        editor.commit();
    }

    public boolean getCommendpost() {
        return mPreference.getBoolean(SPF_COMMENDPOST, false);
    }

    public void setCommendpost(boolean bFirst) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putBoolean(SPF_COMMENDPOST, bFirst);
        editor.commit();
    }

    public boolean getDeletepost() {
        return mPreference.getBoolean(SPF_DELPOST, false);
    }

    public void setDeletepost(boolean bFirst) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putBoolean(SPF_DELPOST, bFirst);
        editor.commit();
    }

    public boolean getShowCommendExtendBar() {
        return mPreference.getBoolean(SPF_SHOWCOMMENDEXTENDBAR, false);
    }

    public void setShowCommendExtendBar(boolean flag) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putBoolean(SPF_SHOWCOMMENDEXTENDBAR, flag);
        editor.commit();
    }


    public String getUserCity() {
        // Unlike the other string getters, the default is a fixed non-empty city name, returned
        // only when the key was never set or after clean().
        return mPreference.getString(SPF_CITY, "中国");
    }


    public void setDeviceSelectFirst(boolean bFirst) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putBoolean(SPF_DEVICE_SELECT_FIRST, bFirst);
        editor.commit();
    }

    public int getDevceWifiMode() {
        // 0 = the phone joins the camera's WiFi, 1 = the camera joins the phone's hotspot.
        return mPreference.getInt(SPF_DEVICE_WIFI_MODE, 0);
    }

    public void setDevceWifiMode(int mode) {
        // The mode is stored as given, with no range check.
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_DEVICE_WIFI_MODE, mode);
        editor.commit();
    }

    public void setHwaccel(boolean flag) {
        SharedPreferences.Editor editor = mPreference.edit();
        // Stored as an int 1 or 0 rather than a boolean, because getHwaccel reads it with getInt.
        editor.putInt(SPF_PLAYER_HWACCEL, flag == true ? 1 : 0);
        editor.commit();
    }

    public int getHwaccel() {
        // Defaults to 1, so hardware acceleration counts as on until setHwaccel(false) is called.
        return mPreference.getInt(SPF_PLAYER_HWACCEL, 1);
    }
}
