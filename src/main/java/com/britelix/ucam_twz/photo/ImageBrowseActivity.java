/*
 * A full-screen viewer shows one image, given either as a local file path or as a network URL, in
 * a zoomable and rotatable PhotoView. onCreate reads the "path" and "url" extras and queues a
 * message to mHandler. Local files, and URLs already saved in the cache directory, go straight to
 * HANDLE_SHOW_LOCAL_IMG. Other URLs go to HANDLE_SHOW_NET_IMG, which downloads on a worker thread,
 * saves the bitmap into the cache and then re-enters HANDLE_SHOW_LOCAL_IMG with the saved path.
 * getResources and attachBaseContext together hold the font scale at 1 on every Android version.
 */
package com.britelix.ucam_twz.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import java.io.File;

public class ImageBrowseActivity extends Activity implements View.OnClickListener {

    /**
     * Both message types arrive at mHandler, and HANDLE_SHOW_LOCAL_IMG is also the last step of a
     * finished download.
     */
    private static final int HANDLE_SHOW_LOCAL_IMG = 1;
    private static final int HANDLE_SHOW_NET_IMG = 2;

    private PhotoView mPhotoView;
    /**
     * Set in onCreate before any message is sent, and read only to choose the title text once an
     * image is shown.
     */
    private boolean mbNetImage;

    /**
     * Created as a field on the main thread, so it runs on the main looper, and worker threads use
     * it to reach the UI.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_SHOW_LOCAL_IMG:
                    if (msg.obj == null) {
                        finish();
                    } else {
                        // msg.obj always holds a file path here, either from the intent, from the
                        // cache check or from downUrlImage.
                        File mImgFile = new File((String) msg.obj);
                        if (mImgFile.exists()) {
                            // The file is decoded at full size with no downsampling.
                            Bitmap bitmap = BitmapFactory.decodeFile(mImgFile
                                    .getAbsolutePath());
                            mPhotoView.setImageBitmap(bitmap);
                            findViewById(R.id.logining).setVisibility(View.GONE);
                            TextView app_title = (TextView) findViewById(R.id.app_title);
                            // A downloaded or cached network image gets a fixed title, because its
                            // cache file name is derived from the URL and is not meaningful to
                            // show.
                            if (mbNetImage) {
                                app_title
                                        .setText(R.string.forum_detailed);
                            } else {
                                app_title.setText(mImgFile.getName());
                            }
                        } else {
                            Toast.makeText(ImageBrowseActivity.this,
                                    R.string.loading_failed,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    break;
                case HANDLE_SHOW_NET_IMG:
                    if (msg.obj == null) {
                        // 加载失败
                        finish();
                    } else {
                        // The network path does not show anything itself; it only starts the
                        // download, which reports back through HANDLE_SHOW_LOCAL_IMG.
                        downUrlImage((String) msg.obj);
                    }
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle arg0) {
        // A window feature must be requested before the content view is set, so this call comes
        // first in onCreate.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(arg0);
        setContentView(R.layout.image_browser);
        // The custom title layout can only be installed after setContentView, and findViewById for
        // app_back and app_title relies on it.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.app_title);
        // onDestroy pairs this with ActivityManager.get().finishActivity(this).
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);

        mPhotoView = (PhotoView) findViewById(R.id.imageview);
        mPhotoView.enable();
        mPhotoView.setMaxScale(3.0f);
        mPhotoView.enableRotate();

        Intent mIntent = getIntent();
        if (mIntent == null) {
            finish();
        } else {
            String url = mIntent.getStringExtra("url");
            String path = mIntent.getStringExtra("path");
            // finish() does not return from onCreate, but with both extras empty neither branch
            // below runs, so no message is queued.
            if (TextUtils.isEmpty(url) && TextUtils.isEmpty(path)) {
                finish();
            }

            // When both extras are given, the local path wins and the URL is ignored.
            if (!TextUtils.isEmpty(path)) {
                mbNetImage = false;
                Message msg = Message.obtain();
                msg.obj = path;
                msg.what = HANDLE_SHOW_LOCAL_IMG;
                // The message is only queued, so it is handled after onCreate returns, when
                // mPhotoView and the title views are already set up.
                mHandler.sendMessage(msg);
            } else if (!TextUtils.isEmpty(url)) {
                mbNetImage = true;

                // This must build the same path that downUrlImage saves to, or a cached URL would
                // be downloaded again on every open.
                final String strPath = MainUtils.getCacheVideoPath(this)
                        + File.separator + HttpUtils.getFileName(url);
                File file = new File(strPath);
                if (file.exists()) {
                    Message msg = Message.obtain();
                    msg.obj = strPath;
                    msg.what = HANDLE_SHOW_LOCAL_IMG;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.obj = url;
                    msg.what = HANDLE_SHOW_NET_IMG;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();

        // On API 25 and below, only scales above 1 are clamped, for example 1.3 becomes 1, while a
        // scale of 0.85 is kept.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (configuration.fontScale > 1) {
                configuration.fontScale = 1;
                DisplayMetrics metrics = resources.getDisplayMetrics();
                resources.updateConfiguration(configuration, metrics);
            }
        }
        return resources;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Above API 25, the scale is forced to 1 in both directions through a configuration
        // context, because updateConfiguration in getResources covers only older versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = newBase.getResources()
                    .getConfiguration();
            configuration.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // initBase runs 200 ms after the change rather than at once, giving the view time to take
        // its new size first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPhotoView.initBase();
            }
        }, 200);
    }

    @Override
    public void onClick(View arg0) {
        int viewId = arg0.getId();
        if (viewId == R.id.app_back) {
            onBackPressed();
        }
    }

    private void downUrlImage(final String url) {
        // The download runs off the main thread, and every UI effect goes back through mHandler.
        new Thread() {
            @Override
            public void run() {
                Bitmap loadBitmap = HttpUtils.getBitmap(url);
                if (loadBitmap != null) {
                    String path = MainUtils.getCacheVideoPath(ImageBrowseActivity.this)
                            + File.separator + HttpUtils.getFileName(url);
                    // The bitmap is saved before the path is posted, so the handler decodes the
                    // file that was just written, and a later open of the same URL finds it at the
                    // cache check in onCreate.
                    BitmapUtils.saveBitmap(path, loadBitmap, false);
                    Message msg = Message.obtain();
                    msg.obj = path;
                    msg.what = HANDLE_SHOW_LOCAL_IMG;
                    mHandler.sendMessage(msg);
                } else {
                    // A Toast needs a looper thread, so it is posted to the main handler instead
                    // of being shown from this worker thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImageBrowseActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                    finish();
                }
            }
        }.start();
    }
}
