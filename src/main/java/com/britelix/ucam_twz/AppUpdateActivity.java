/*
 * Shows a dialog-sized activity that checks for an app update as soon as it opens, then reuses a
 * matching local APK or downloads a new one and hands it to the installer. onCreate starts a
 * worker thread that fetches update info through AppUtils.getPhoneAppInfo and prunes old APKs in
 * the update directory. That thread posts its UI changes back through mHandler. Those posts set
 * mDownUrl and mDownPath, and the two fields decide what the OK button does: it downloads when
 * both are set and installs when only the path is set. DownloadTask streams the file while holding
 * a wake lock, checks the file's md5, and then installs it or deletes it.
 */
package com.britelix.ucam_twz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppUtils;
import com.britelix.utils.MainUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("ResourceAsColor")
public class AppUpdateActivity extends Activity implements View.OnClickListener {
    /**
     * Visible while the update info is being fetched, and hidden by whichever result gets posted.
     */
    private ProgressBar mProgressDialog;
    /**
     * Visible only while DownloadTask runs; its range is set to 0..100 in onPreExecute.
     */
    private ProgressBar mDownDialog;
    /**
     * Set only when a fresh download is needed; if it stays empty, OK installs the file at
     * mDownPath instead.
     */
    private String mDownUrl;
    /**
     * Either the path of an already verified local APK or the path a download will be written to.
     */
    private String mDownPath;
    /**
     * Created when the activity is constructed on the main thread, so the worker thread's posted
     * Runnables run on the main thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be called before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        ActivityManager.get().addActivity(this);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the dialog to 7/8 of the screen width, e.g. 1080 px becomes 945 px.
        lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        mProgressDialog = (ProgressBar) this.findViewById(R.id.progress_check);
        mDownDialog = (ProgressBar) this.findViewById(R.id.progress_download);
        findViewById(R.id.button_cancle).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);

        // Runs the check on every create, including when the activity is recreated.
        downUpdateAppFile();
    }

    /**
     * On API 25 and below, any font scale above 1 is reset to 1 each time resources are fetched,
     * so large system text cannot enlarge this layout; smaller scales pass through unchanged.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1) {
                config.fontScale = 1;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void attachBaseContext( Context newBase) {
        // On newer APIs the clamp happens once, by attaching a context whose configuration has
        // font scale 1, so any scale, smaller ones included, is forced to 1.
        if(Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
            super.attachBaseContext(newBase);

        }else {
            Configuration config = newBase.getResources().getConfiguration();
            config.fontScale = 1;
            Context newContext = newBase.createConfigurationContext(config);
            super.attachBaseContext(newContext);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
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

    private void downUpdateAppFile() {

        mProgressDialog.setVisibility(View.VISIBLE);
        mDownDialog.setVisibility(View.GONE);

        // The update lookup and the file checks run off the main thread; every view change is
        // posted through mHandler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final AppUtils.UpdateInfo appinfo = AppUtils.getPhoneAppInfo(AppUpdateActivity.this);
                // A server-supplied file name that does not resolve inside the update directory is
                // treated the same as having no update info: the toast is shown and the activity
                // finishes.
                if (appinfo == null || !isInsideUpdatePath(appinfo.filename)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppUpdateActivity.this, R.string.prompt_download_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                    AppUpdateActivity.this.finish();
                    return;
                }

                // Starts from the advertised version. A local APK is chosen only if it has this
                // version code and matches the advertised md5.
                int uppercode = appinfo.vercode;
                // uppername starts as the advertised file name and keeps it when no local APK
                // matches.
                final String apkfile = appinfo.filename;
                File path = new File(MainUtils.getUpdatePath(AppUpdateActivity.this));
                File[] fs = path.listFiles();
                String uppername = apkfile;
                if (fs != null) {
                    // First pass: picks a local APK whose version code and md5 both match; if
                    // several match, the last one in the listing wins.
                    for (int i = 0; i < fs.length; i++) {
                        if (fs[i].isFile()) {
                            String name = fs[i].getName();
                            if (name.endsWith(".apk")) {
                                int code = AppUtils.getVersionCodeFromApk(AppUpdateActivity.this, fs[i].getAbsolutePath(), getPackageName());
                                if (code == uppercode && MainUtils.checkMd5(fs[i].getAbsolutePath(), appinfo.md5)) {
                                    uppername = name;
                                }
                            }
                        }
                    }

                    // Second pass: deletes every other .apk, so at most the chosen file remains;
                    // files without that extension, such as updateinfo, are kept.
                    for (int i = 0; i < fs.length; i++) {
                        if (fs[i].isFile()) {
                            String name = fs[i].getName();
                            if (name.endsWith(".apk")) {
                                if (!name.equals(uppername)) {
                                    fs[i].delete();
                                }
                            }
                        }
                    }
                }

                // Pruning has already happened by this point, so stale APKs are gone even when no
                // update is needed. An advertised code not above the installed one, e.g. 12
                // against 12, ends with the "up to date" toast.
                if (uppercode <= AppUtils.getVersionCode(AppUpdateActivity.this)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppUpdateActivity.this, R.string.app_new, Toast.LENGTH_SHORT).show();
                        }
                    });
                    AppUpdateActivity.this.finish();
                    return;
                }

                String apkpath = MainUtils.getUpdatePath(AppUpdateActivity.this);
                // When nothing matched, this names the advertised file, which may not exist yet;
                // then exists() fails and the download branch runs.
                final File file = new File(apkpath + File.separator + uppername);
                if (file.exists() && MainUtils.checkMd5(file.getAbsolutePath(), appinfo.md5)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // mDownUrl is left unset here, so the OK button installs this file
                            // instead of downloading.
                            mDownPath = file.getAbsolutePath();
                            StringBuilder sb = new StringBuilder();
                            try {
                                // Release notes saved during an earlier download are shown; if the
                                // file is missing, the notes text stays empty.
                                String updateinfopath = MainUtils.getUpdatePath(AppUpdateActivity.this) + File.separator + "updateinfo";
                                File updateinfofile = new File(updateinfopath);
                                if (updateinfofile.exists()) {
                                    FileReader reader = new FileReader(updateinfofile);
                                    BufferedReader br = new BufferedReader(reader);
                                    String readline = null;
                                    while ((readline = br.readLine()) != null) {
                                        sb.append(readline);
                                        sb.append("\n");
                                    }
                                    try {
                                        br.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            findViewById(R.id.app_update).setVisibility(View.VISIBLE);
                            TextView text = (TextView) findViewById(R.id.app_version);
                            text.setText(appinfo.version);
                            text.setVisibility(View.VISIBLE);
                            text = (TextView) findViewById(R.id.text_update);
                            text.setText(sb.toString());
                            text.setVisibility(View.VISIBLE);
                            mProgressDialog.setVisibility(View.GONE);
                            mDownDialog.setVisibility(View.GONE);

                            text = (TextView) findViewById(R.id.button_ok);
                            // The button's tag carries the expected md5, which onClick hands to
                            // DownloadTask.
                            text.setTag(appinfo.md5);
                            text.setText(getResources().getString(R.string.prompt_install));
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDownUrl = appinfo.downurl;
                            // The download target uses the advertised file name, which
                            // isInsideUpdatePath has already checked.
                            mDownPath = MainUtils.getUpdatePath(AppUpdateActivity.this) + File.separator + appinfo.filename;

                            try {
                                // Saves the notes so they can be shown later if this APK is
                                // reused. Literal backslash-n pairs in the server text become real
                                // line breaks, e.g. "a\\nb" is shown as two lines.
                                String updateinfopath = MainUtils.getUpdatePath(AppUpdateActivity.this) + File.separator + "updateinfo";
                                File updateinfofile = new File(updateinfopath);
                                if (updateinfofile.exists()) {
                                    updateinfofile.delete();
                                }
                                FileWriter writer = new FileWriter(updateinfopath);
                                writer.flush();
                                writer.write(appinfo.updateinfo.replace("\\n", "\n"));
                                writer.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mProgressDialog.setVisibility(View.GONE);
                            mDownDialog.setVisibility(View.GONE);
                            findViewById(R.id.app_update).setVisibility(View.VISIBLE);
                            TextView text = (TextView) findViewById(R.id.app_version);
                            text.setText(appinfo.version);
                            text.setVisibility(View.VISIBLE);
                            text = (TextView) findViewById(R.id.text_update);
                            text.setText(appinfo.updateinfo.replace("\\n", "\n"));
                            text.setVisibility(View.VISIBLE);

                            text = (TextView) findViewById(R.id.button_ok);
                            text.setTag(appinfo.md5);
                            text.setText(getResources().getString(R.string.prompt_update_now));
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancle:
                finish();
                break;
            case R.id.button_ok: {
                // Downloading takes precedence over installing whenever a URL has been set.
                if (!TextUtils.isEmpty(mDownUrl) && !TextUtils.isEmpty(mDownPath)) {
                    String md5 = (String) v.getTag();
                    final DownloadTask downloadTask = new DownloadTask(AppUpdateActivity.this, mDownPath, md5);
                    downloadTask.execute(mDownUrl);
                    // Hides the button row so a second tap cannot start another download.
                    findViewById(R.id.button_ll).setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(mDownPath)) {
                    // Installs the already verified local APK and closes the dialog.
                    AppUtils.installApk(AppUpdateActivity.this, mDownPath);
                    finish();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // back key is ignored; the dialog closes only through its buttons
    }

    /**
     * Both paths are made canonical, so ".." segments cannot escape the directory: "../x.apk"
     * resolves outside base and fails. The length check rejects names such as "" or "." that
     * resolve to the directory itself, and any IOException counts as outside.
     */
    private boolean isInsideUpdatePath(String name) {
        String updatePath = MainUtils.getUpdatePath(this);
        try {
            String base = new File(updatePath).getCanonicalPath();
            String target = new File(updatePath + File.separator + name).getCanonicalPath();
            // Ending the prefix with a separator keeps a sibling directory, e.g. "updateX" beside
            // "update", from passing the startsWith test.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs once with the URL as its only argument; it returns null on success or an error message,
     * which is used only in the failure toast.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private String mFilePath;
        private String mMd5;

        public DownloadTask(Context context, String filepath, String md5) {
            this.context = context;
            mFilePath = filepath;
            mMd5 = md5;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                // The 10-second limits apply to the connect and to each individual read, not to
                // the whole download.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                connection.connect();

                // A non-200 status returns before the output file is opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // This is -1 when the server gives no length, and in that case no progress is
                // published.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(mFilePath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Checked after every chunk, so a cancel stops the download within one
                    // 4096-byte read.
                    if (isCancelled()) {
                        input.close();
                        return "foce cancelled";
                    }
                    total += count;

                    if (fileLength > 0) {
                        // total is a long, so total*100 cannot overflow; e.g. 2,048,000 of
                        // 4,096,000 bytes gives 50.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL, becomes the result string instead of
                // propagating.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, so the download
            // continues.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();

            AppUpdateActivity.this.setTitle(R.string.prompt_download);

            findViewById(R.id.text_update).setVisibility(View.GONE);
            mProgressDialog.setVisibility(View.GONE);
            mDownDialog.setVisibility(View.VISIBLE);
            mDownDialog.setMax(100);
            mDownDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Switches the bar to determinate mode on the first progress update.
            mDownDialog.setIndeterminate(false);
            mDownDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            // Success is decided only by the md5 check, not by result: a failed or partial
            // download fails the check, so the file is deleted and the error is shown.
            if (MainUtils.checkMd5(mFilePath, mMd5)) {
                AppUtils.installApk(AppUpdateActivity.this, mFilePath);
            } else {
                File file = new File(mFilePath);
                file.delete();
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            }
            // Finishes the activity on both the install path and the error path.
            AppUpdateActivity.this.finish();
        }
    }
}
