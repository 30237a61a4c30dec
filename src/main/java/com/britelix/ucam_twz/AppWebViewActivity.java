/*
 * Shows one of ten remote pages in a WebView, picked by the integer "viewtype" extra of the
 * launching intent, and closes at once when the intent is null or the extra is absent or 0.
 * onCreate sets up the WebView and its two clients and sets the title from the type. A background
 * thread then checks connectivity and either passes the page address through mHandler to the main
 * thread or shows a toast and finishes. Links with schemes other than http or https are handed to
 * other apps, and mLastTime carries the time of a failed launch into the next click. Font scale is
 * pinned to 1, and Back steps through WebView history before leaving.
 */
package com.britelix.ucam_twz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

public class AppWebViewActivity extends Activity implements View.OnClickListener{

    /**
     * Message code that handleMessage acts on; a message with any other what value is ignored.
     */
    private static final int HANDLE_LOAD_URL = 0x01;
    private WebView	  mWebView;
    /**
     * Stays 0 until read from the intent; both the title switch and the loader thread branch on
     * it.
     */
    private int		  mViewType = 0;

    private ProgressBar mWebProgressBar;
    /**
     * Time in ms of the last failed external launch, set back to 0 after a successful one; its 0
     * start makes the first click always fall outside the one-second window.
     */
    private long		mLastTime = 0;

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, so URLs sent from the worker thread are loaded where WebView calls are allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage (Message msg)
        {
            if (msg.what == HANDLE_LOAD_URL)
            {
                // obj holds the full address built by the worker thread, query parameters
                // included.
                String strUrl = (String) msg.obj;
                mWebView.loadUrl(strUrl);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested once content
        // exists; the custom title layout is installed right after the content.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_technicalsupport);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        // Adds this activity to the shared list; onDestroy removes it again.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        this.findViewById(R.id.app_back).setOnClickListener(this);
        // INVISIBLE rather than GONE, so the menu keeps its space in the title bar.
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);

        mWebProgressBar = (ProgressBar)findViewById(R.id.web_progress);

        mWebView = (WebView)findViewById(R.id.suport_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        // Every page is fetched from the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load web addresses itself; every other scheme
                // falls through to an external launch and returns true, so the WebView never loads
                // it.
                if (url.startsWith("http:")
                        || url.startsWith("https:") )
                {
                    return false;
                }

                // A "twzhddp" link retried within a second of a failed launch is opened as plain http
                if (url.startsWith("twzhddp"))
                {
                    long curTime = System.currentTimeMillis();
                    // Example: a launch fails at 5000 ms, so mLastTime is 5000; a click at 5600
                    // gives 600 < 1000 and opens the rewritten link, while a click at 6200 gives
                    // 1200 and retries the raw link.
                    if (curTime - mLastTime < 1000)
                    {
                        // replace rewrites every occurrence in the string, not only the scheme
                        // prefix.
                        String strUrl = url.replace("twzhddp", "http");
                        try {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(strUrl));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        // Returns true even if the launch threw; mLastTime keeps its value, so
                        // more clicks inside the window take this path again.
                        return true;
                    }
                }

                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                    // Cleared on success so that only a later failure opens a new retry window.
                    mLastTime = 0;
                } catch (Exception e) {
                    // Any exception, such as no app handling the scheme, records the time for the
                    // next click to compare against.
                    mLastTime = System.currentTimeMillis();
                }

                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is visible only while progress is under 100 and is hidden when the load
                // completes.
                if (newProgress < 100) {
                    mWebProgressBar.setVisibility(View.VISIBLE);
                    mWebProgressBar.setProgress(newProgress);
                } else {
                    mWebProgressBar.setVisibility(View.GONE);
                }
            }
        });

        Intent intent = this.getIntent();
        // Finishes before the extra is read; the return keeps the rest of setup from running.
        if (intent == null)
        {
            this.finish();
            return ;
        }

        mViewType = intent.getIntExtra("viewtype", 0);
        if (mViewType == 0)
        {
            this.finish();
            return ;
        }

        // Types 1 and 2 share one title; a value outside 1 to 10 keeps the layout's title and gets
        // no URL from the thread below, so the page stays blank.
        switch (mViewType)
        {
            case 1:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.forum_user_jszc);
                break;
            case 2:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.forum_user_jszc);
                break;
            case 3:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.cloud_user_xiyi);
                break;
            case 4:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.prompt_xukexieyi);
                break;
            case 5:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.prompt_yingshizhengce);
                break;
            case 6:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.forum_sms);
                break;
            case 7:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.forum_gfsc);
                break;
            case 8:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.forum_jxpc);
                break;
            case 9:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.forum_flhd);
                break;
            case 10:
                ((TextView)findViewById(R.id.app_title)).setText(R.string.forum_yjfw);
                break;
        }

        // The connectivity check runs on a worker thread so it does not block the main thread; its
        // result reaches the UI only through mHandler.
        new Thread()
        {
            @Override
            public void run()
            {

                if (MainUtils.checkInternet("https://api.vendor.example/ucam/checkon.html"))
                {
                    switch (mViewType)
                    {
                        case 1:
                            // Message.obtain with the handler sets it as the target, so
                            // sendToTarget queues the URL straight to handleMessage.
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "https://api.vendor.example/ucam/help/dcamera/usb_technicalsupport.html").sendToTarget();
                            break;
                        case 2:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "https://api.vendor.example/ucam/help/dcamera/wifi_technicalsupport.html").sendToTarget();
                            break;
                        case 3:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "https://api.vendor.example/ucam/help/dcamera/cloud_agreement.html").sendToTarget();
                            break;
                        case 4:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "https://api.vendor.example/ucam/ddyhxy.html?productid=100001").sendToTarget();
                            break;
                        case 5:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "https://api.vendor.example/ucam/ddyszc.html?productid=100001").sendToTarget();
                            break;
                        case 6: {
                            final String TECH_SUPPORT_BBS_URL = "https://api.vendor.example/ucam/jump_explain.php?device_id=";

                            // The stored id is appended as-is, without URL encoding.
                            String strUrl = TECH_SUPPORT_BBS_URL + AppPreference.get().getDeviceId();
                            Message.obtain(mHandler, HANDLE_LOAD_URL, strUrl).sendToTarget();
                        }
                            break;
                        case 7: {
                            final String TECH_SUPPORT_GFSC_URL = "https://api.vendor.example/ucam/jump_shop.php?product_id=100001&user_id=";

                            String strUrl = TECH_SUPPORT_GFSC_URL + AppPreference.get().getUserId();
                            Message.obtain(mHandler, HANDLE_LOAD_URL, strUrl).sendToTarget();
                        }
                            break;
                        case 8: {
                            final String TECH_SUPPORT_GFSC_URL = "https://api.vendor.example/ucam/jump_bbs.php?device_id=";

                            String strUrl = TECH_SUPPORT_GFSC_URL + AppPreference.get().getDeviceId();
                            Message.obtain(mHandler, HANDLE_LOAD_URL, strUrl).sendToTarget();
                        }
                            break;
                        case 9: {
                            final String TECH_SUPPORT_GFSC_URL = "https://api.vendor.example/ucam/jump_activity.php?device_id=";

                            String strUrl = TECH_SUPPORT_GFSC_URL + AppPreference.get().getDeviceId();
                            Message.obtain(mHandler, HANDLE_LOAD_URL, strUrl).sendToTarget();
                        }
                            break;
                        case 10: {
                            final String TECH_SUPPORT_GFSC_URL = "https://api.vendor.example/ucam/help/emergency_service.php?device_id=";

                            String strUrl = TECH_SUPPORT_GFSC_URL + AppPreference.get().getDeviceId();
                            Message.obtain(mHandler, HANDLE_LOAD_URL, strUrl).sendToTarget();
                        }
                            break;
                    }
                }
                else
                {
                    // post runs the toast and finish on the handler's main thread, since the
                    // worker thread must not touch the UI.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppWebViewActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                            AppWebViewActivity.this.finish();
                        }
                    });
                }
            }
        }.start();
    }

	@Override
	public Resources getResources() {
		// Applies only up to API 25. Example: a user scale of 1.3 is forced to 1 so text renders
		// at default size, while scales at or under 1 are left alone.
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && config.fontScale > 1) {
			config.fontScale = 1;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// On newer releases the base context is replaced by one with font scale 1 before
		// attaching, so every resource lookup sees it; older releases are handled in getResources
		// instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			Context context = newBase;
			Configuration config = context.getResources().getConfiguration();
			config.fontScale = 1;
			context = context.createConfigurationContext(config);
			super.attachBaseContext(context);
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the activity from the shared list that onCreate added it to.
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
	public void onClick(View v) {
		// The title-bar back button goes through onBackPressed so it also walks page history
		// first.
		if (v.getId() == R.id.app_back) {
			this.onBackPressed();
		}
	}
	
	@Override
	public void onBackPressed() {
        // Each press goes back one page while history remains; only at the first page does the
        // activity close.
        if (mWebView.canGoBack())
        {
            mWebView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
	}
}
