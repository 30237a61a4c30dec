/*
 * Path getters prefer the app's external folders and fall back to internal storage; they only
 * build paths. The stream helpers create(), copy() and readAll() are shared with the other utils:
 * create makes parent folders and truncates, copy closes nothing, readAll always closes its input.
 * Most file and network methods catch their own errors and return "", false, 0 or Date(0) instead
 * of throwing.
 */
package com.britelix.utils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Paths, files, md5, formatting and small system checks used all over the app.
 */
public class MainUtils {

    /** The album: photos and videos taken, recorded, cut or downloaded by the app. */
    public static final String MEDIA_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + Environment.DIRECTORY_DCIM + File.separator + "UCam";

    /**
     * The external folder is null when shared storage is unavailable, and then the internal one is
     * used.
     */
    private static String dir(File preferred, File fallback) {
        return (preferred != null ? preferred : fallback).getAbsolutePath();
    }

    public static String getCachePath(Context context) {
        return dir(context.getExternalCacheDir(), context.getCacheDir());
    }

    /**
     * Only builds the path; nothing here creates the folder.
     */
    public static String getCacheVideoPath(Context context) {
        return getCachePath(context) + File.separator + "video_cache";
    }

    public static String getDataPath(Context context) {
        return dir(context.getExternalFilesDir(null), context.getFilesDir());
    }

    public static String getUpdatePath(Context context) {
        return getDataPath(context) + File.separator + "update";
    }

    public static String getDownLoadPath(Context context) {
        return getDataPath(context) + File.separator + "download";
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // setStatusBarColor exists from API 21 and takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set; older versions are left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /** Opens the file for writing, making its parent folders first. */
    static OutputStream create(String path) throws java.io.IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // An existing file is truncated; if mkdirs failed, the FileOutputStream constructor throws
        // FileNotFoundException to the caller.
        return new FileOutputStream(file);
    }

    public static void saveJsonText(String path, String text) {
        try {
            OutputStream out = create(path);
            try {
                // A null text writes an empty file, replacing any previous content.
                out.write((text == null ? "" : text).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The whole file as UTF-8 text, or "" when it is missing or unreadable. */
    public static String getJsonText(String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return "";
            }
            // readAll closes the FileInputStream even when reading fails.
            return new String(readAll(new FileInputStream(file)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads to end of stream into memory, so the whole content is held at once; in is closed even
     * on failure.
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Copies the rest of in to out, closing neither; the number of bytes copied. */
    public static long copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        long count = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            count += n;
        }
        return count;
    }

    /** Seconds as m:ss (mm:ss), or h:mm:ss from one hour on. */
    public static String makeTimeString(Context context, long secs) {
        if (secs < 0) {
            secs = 0;
        }
        // e.g. 3725 seconds gives h=1, m=2, s=5, so "1:02:05"; 125 gives "02:05"; negatives show
        // as "00:00".
        long h = secs / 3600;
        long m = secs / 60 % 60;
        long s = secs % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** Deletes a plain file; a directory is emptied (recursively) and kept, as callers reuse it. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    // The recursive call empties a subfolder so the following delete can remove
                    // it; for a plain file the second delete just returns false.
                    deleteFile(f);
                    f.delete();
                }
            }
        } else {
            file.delete();
        }
    }

    public static boolean checkMd5(String filePath, String md5) {
        // A null or empty expected hash, or a path that isn't a file, never matches.
        if (filePath == null || md5 == null || md5.length() == 0) {
            return false;
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                // Hashed in 8 KB chunks, so large files aren't loaded whole.
                while ((n = in.read(buf)) != -1) {
                    digest.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff makes the byte unsigned, giving two lowercase hex digits per byte, e.g.
                // -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            // Case and surrounding spaces in the expected value are ignored.
            return sb.toString().equalsIgnoreCase(md5.trim());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Keeps the newest maxCount files of the directory (by modification time), deletes the rest. */
    public static void deleteCacheFiles(String dirPath, int maxCount) {
        // null when the folder is missing or unreadable; subfolders are neither counted nor
        // deleted.
        File[] all = new File(dirPath).listFiles();
        if (all == null) {
            return;
        }
        List<File> files = new ArrayList<File>();
        for (File f : all) {
            if (f.isFile()) {
                files.add(f);
            }
        }
        if (files.size() <= maxCount) {
            return;
        }
        // Times are read once, so the comparator sees fixed values even if a file changes while
        // sorting; otherwise the sort could get inconsistent comparisons.
        final long[] times = new long[files.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = files.get(i).lastModified();
        }
        Integer[] order = new Integer[times.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // b before a sorts newest first; ties keep listing order, as this object sort is
                // stable.
                return Long.compare(times[b], times[a]);
            }
        });
        // Skips the newest maxCount and deletes the rest; e.g. 5 files with maxCount 3 delete the
        // two oldest, and a negative maxCount deletes all.
        for (int i = Math.max(maxCount, 0); i < order.length; i++) {
            files.get(order[i]).delete();
        }
    }

    /**
     * Sums file lengths recursively; a missing file gives 0 and a folder counts only its contents.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFileSize(f);
            }
        }
        return size;
    }

    public static boolean isGpsEnabled(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // True when either GPS or network location is on; any exception from the service gives
            // false.
            return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Exception e) {
            return false;
        }
    }

    private static String toDms(double value, String fmt, String pos, String neg) {
        // Zero counts as positive (E or N); the sign only picks the letter, the digits use the
        // absolute value.
        String hemi = value < 0 ? neg : pos;
        // Rounds to whole seconds before splitting, so a fraction near 60 carries into the minute;
        // e.g. 113.9339 gives 410162 s, i.e. 113, 56 and 2, so E113.56.02.
        long total = Math.round(Math.abs(value) * 3600);
        return hemi + String.format(Locale.US, fmt, total / 3600, total / 60 % 60, total % 60);
    }

    /** Longitude in the camera's form E/W + DDD.MM.SS, e.g. E113.56.02. */
    public static String changeLon(double lon) {
        return toDms(lon, "%03d.%02d.%02d", "E", "W");
    }

    /** Latitude in the camera's form N/S + DD.MM.SS, e.g. N22.32.45. */
    public static String changeLat(double lat) {
        return toDms(lat, "%02d.%02d.%02d", "N", "S");
    }

    /** Parses a time (format fmt, or yyyy-MM-dd HH:mm:ss when null); never null, Date(0) on failure. */
    public static Date parseServerTime(String time, String fmt) {
        try {
            // A new SimpleDateFormat per call, so it can run on any thread; it parses in the
            // device's default time zone, and a null or unparsable time falls into Date(0).
            return new SimpleDateFormat(fmt == null ? "yyyy-MM-dd HH:mm:ss" : fmt, Locale.US).parse(time);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    /** Blocking GET with a short timeout; true when the server answers 200. */
    public static boolean checkInternet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            // getResponseCode connects and sends the GET; a malformed url, timeout or refused
            // connection all give false.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Checks the language only, so zh_CN and zh_TW both count.
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /**
     * Overwrites dst and makes its parent folders; true only after both streams closed without
     * error, and a failed copy can leave a partial dst.
     */
    public static boolean copyFile(String src, String dst) {
        try {
            File dest = new File(dst);
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Binary steps of 1024 with one decimal: 1023 gives "1023B", 1536 gives "1.5KB", 1572864 gives
     * "1.5MB".
     */
    public static String formatDataSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1fGB", size / (1024.0 * 1024 * 1024));
    }

    /** Adds every file under the directory, recursively, to out. */
    public static void getAllFiles(String dirPath, List<File> out) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                getAllFiles(f.getAbsolutePath(), out);
            } else {
                out.add(f);
            }
        }
    }

    /** Adds the files directly in the directory to out. */
    public static void getFiles(File dir, List<File> out) {
        // Not recursive: subfolders are left out.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                out.add(f);
            }
        }
    }
}
