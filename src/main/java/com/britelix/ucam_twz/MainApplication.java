/*
 * Application object that, at process start, sets up preferences and the video manager, then
 * prepares storage folders and trims caches on a background thread. It counts started activities
 * to keep isBackground current, starts DeviceService whenever GPCamPreviewActivity starts, and
 * stops it when the last started activity stops. SetNetWork and RemoveNetWork request a Wi-Fi or
 * cellular network through ConnectivityManager and, once mNetworkCallback reports one available,
 * bind the whole process to it so new connections go over that transport. mConnectivityManager is
 * set first thing in onCreate, before either method or the callback can use it.
 */
package com.britelix.ucam_twz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.britelix.ucam_twz.device.DeviceService;
import com.britelix.ucam_twz.device.gpcam.GPCamPreference;
import com.britelix.ucam_twz.device.gpcam.GPCamPreviewActivity;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.video.VideoManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainApplication extends Application {
    private final static boolean DEBUG = false;
    private int countActivity = 0; //起始activity个数
    /**
     * Static so other classes can read it; it stays true until the first activity starts.
     */
    public static boolean isBackground = true;
    private Process mLogProcess;

    public ConnectivityManager mConnectivityManager;
    public boolean isPhoneNet =false;
    /**
     * True while mNetworkCallback is registered through requestNetwork; it prevents unregistering
     * a callback that isn't registered, which ConnectivityManager rejects with an exception.
     */
    private boolean bUsedNetwork = false;
    /**
     * Transport last requested: true for cellular, false for Wi-Fi; because it starts false, a
     * first SetNetWork(false) returns without making any request.
     */
    private boolean bUsedMobile = false;


    @Override
    public void onCreate() {
        super.onCreate();


        mConnectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);


        File file = new File("/sdcard/UCamLog/");
        if (file.exists()) {
            file.delete();
        }

        VideoManager.get();

        GPCamPreference.initPreference(getApplicationContext());
        AppPreference.initUCamPreference(getApplicationContext());
        // Folder creation and cache trimming run off the main thread; sounds reload only after
        // initSoundUtils, and deleteBigData runs after the per-folder trimming.
        new Thread() {
            @Override
            public void run() {
                SoundUtils.initSoundUtils(getApplicationContext());

                File file = new File(MainUtils.getDownLoadPath(MainApplication.this));
                if (!file.exists()) {
                    file.mkdirs();
                }

                File tempfile = new File(MainUtils.getUpdatePath(MainApplication.this));
                if (!tempfile.exists()) {
                    tempfile.mkdirs();
                }

                tempfile = new File(MainUtils.getCachePath(MainApplication.this));
                if (!tempfile.exists()) {
                    tempfile.mkdirs();
                }

                // DEBUG is a compile-time false, so this trimming always runs.
                if (!DEBUG) {
                    MainUtils.deleteCacheFiles(MainUtils.getCachePath(MainApplication.this) + File.separator + "icon", 100);
                    MainUtils.deleteCacheFiles(MainUtils.getCachePath(MainApplication.this) + File.separator + "thumb", 200);
                }

                // The video cache is trimmed only when the folder already existed, since a newly
                // created one is empty.
                tempfile = new File(MainUtils.getCacheVideoPath(MainApplication.this));
                if (!tempfile.exists()) {
                    tempfile.mkdirs();
                } else {
                    if (!DEBUG) {
                        MainUtils.deleteCacheFiles(MainUtils.getCacheVideoPath(MainApplication.this), 50);
                    }
                }

                tempfile = new File(MainUtils.MEDIA_FOLDER);
                if (!tempfile.exists()) {
                    tempfile.mkdirs();
                }

                SoundUtils.get().reloadSound();
                deleteBigData();
            }
        }.start();

        closeAndroidPDialog();

        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts activities started but not yet stopped. Example: A starts (1,
                // foreground), B starts (2), A stops (1, still foreground), B stops (0, background
                // and DeviceService stopped).
                countActivity++;
                if (countActivity == 1 && isBackground) {
                    //如果从后台切换到前台,这里可以做对应业务的一些处理
                    isBackground = false;
                }
                // Exact class match, so subclasses don't start the service; on Android 8 and later
                // startForegroundService obliges DeviceService to call startForeground soon after
                // it starts.
                if (activity.getClass() == GPCamPreviewActivity.class) {
                    Intent intent = new Intent(MainApplication.this, DeviceService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                countActivity--;
                // Using <= 0 rather than == 0 still moves to background if the count ever drops
                // below zero.
                if (countActivity <= 0 && !isBackground) {
                    //若第一个activity结束了,也就是Application结束了
                    isBackground = true;
                    Intent intent = new Intent(MainApplication.this, DeviceService.class);
                    stopService(intent);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    public void deleteBigData() {

        File file = new File(MainUtils.getCacheVideoPath(this) + File.separator + "Thumbnail");
        // 100 * 1024 * 1024 = 104857600 bytes (100 MB); the whole folder is deleted rather than
        // trimmed, and the general cache below uses a 200 MB limit.
        if (MainUtils.getFileSize(file) > 100 * 1024 * 1024) {
            MainUtils.deleteFile(file);
        }

        file = new File(MainUtils.getDataPath(this) + File.separator + "PhotoThumbnail");
        if (MainUtils.getFileSize(file) > 100 * 1024 * 1024) {
            MainUtils.deleteFile(file);
        }

        file = new File(MainUtils.getCachePath(this));
        if (MainUtils.getFileSize(file) > 200 * 1024 * 1024) {
            MainUtils.deleteFile(file);
        }
    }

    /**
     * Reflection on platform internals: the first block only looks up a constructor and makes it
     * accessible, discarding it; the second sets ActivityThread's mHiddenApiWarningShown to true
     * so the platform treats its hidden-API warning as already shown. Any failure is ignored, so
     * where these members don't exist the method does nothing.
     */
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
        }
    }


    public void SetNetWork(boolean Used) {
        // Returns at once when the requested transport is already the current one, so repeated
        // calls with the same value don't re-request.
        if (bUsedMobile == Used)
            return;

        bUsedMobile = Used;
        // The previous request is dropped first because the single mNetworkCallback object can't
        // be registered twice.
        RemoveNetWork();
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        //设置传输类型
        if (bUsedMobile)
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        else
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        NetworkRequest build = builder.build();


        //请求网络连接
        Log.e("cdl", "=======333==========" + bUsedMobile);

        mConnectivityManager.requestNetwork(build, mNetworkCallback);
        // Set right after the request, so RemoveNetWork unregisters even if onAvailable never
        // fires.
        bUsedNetwork = true;
    }

    public void RemoveNetWork() {
        if (bUsedNetwork) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            bUsedNetwork = false;
        }
    }

    /**
     * One callback shared by every request; when a matching network appears, the process is bound
     * to it.
     */
    ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.e("cdl", "==========已根据功能和传输类型找到合适的网络=======");
            //获取SDK启动版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)//如果当前SDK在android 6.0以上
            {
                Log.e("cdl", "=====44444==23==========");
                mConnectivityManager.bindProcessToNetwork(network);
            } else {
                Log.e("cdl", "===444444====<<<<23==========");
                ConnectivityManager.setProcessDefaultNetwork(network);
            }

            bUsedNetwork = true;
        }

    };

}
