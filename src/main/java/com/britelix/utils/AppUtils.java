/*
 * Handles the app's version information. getPhoneAppInfo asks the backend for the newest APK.
 * Other methods read the installed app's version code and a downloaded APK's version code, so a
 * caller can compare them. installApk hands an APK to the system installer. Each method catches
 * its own exceptions and returns null, 0 or the package name, or does nothing, instead of
 * throwing.
 */
package com.britelix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's own version, the newest version the backend offers, and installing a downloaded APK.
 */
public class AppUtils {

    private static final String APP_UPDATE_URL = "https://api.vendor.example/?s=Ucam.app.app_update";
    /**
     * FileProvider.getUriForFile needs a provider registered under this authority. If none is
     * registered it throws, and installApk's catch swallows the failure.
     */
    private static final String FILE_PROVIDER = "com.britelix.ucam_twz.fileProvider";

    /** The newest APK the backend offers. */
    public static class UpdateInfo {
        public int vercode;
        public String filename;
        public String md5;
        public String version;
        public String downurl;
        public String updateinfo;
        /**
         * True only when the answer's force field is exactly 1.
         */
        public boolean bforce;
    }

    /** Asks the backend for the newest app version (blocking); null on any failure. */
    public static UpdateInfo getPhoneAppInfo(Context context) {
        // An empty answer, bad JSON, or any code other than 1 gives null. Missing fields become 0
        // or empty strings through optInt and optString.
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", "100001");
        String text = HttpUtils.submitText(APP_UPDATE_URL, params);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            if (json.optInt("code") != 1) {
                return null;
            }
            UpdateInfo info = new UpdateInfo();
            info.vercode = json.optInt("vercode");
            info.filename = json.optString("filename");
            info.md5 = json.optString("md5");
            info.version = json.optString("version");
            info.downurl = json.optString("downurl");
            info.updateinfo = json.optString("updateinfo");
            info.bforce = json.optInt("force") == 1;
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // Reads the installed package's versionCode. If the lookup fails the result is 0,
            // which is lower than any real build's code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The version code of the APK file when it is a build of packageName, else 0. */
    public static int getVersionCodeFromApk(Context context, String apkPath, String packageName) {
        try {
            // getPackageArchiveInfo parses the file without installing it and gives null for a
            // file it can't read. A different package name also yields 0.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (info != null && info.packageName != null && info.packageName.equals(packageName)) {
                return info.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** Hands the APK to the system installer. */
    public static void installApk(Context context, String apkPath) {
        try {
            File file = new File(apkPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the context passed in may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAppName(Context context) {
        try {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            // Falls back to the package name when the label can't be loaded.
            return context.getPackageName();
        }
    }
}
