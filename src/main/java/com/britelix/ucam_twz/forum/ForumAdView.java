/*
 * Shows an ad from a server JSON reply inside a WebView child of this layout. After inflation, the
 * WebView is configured and a fetch starts on a pool thread. The reply's "code" decides whether
 * the fresh JSON is saved to a cache file or the last cached file is read back. Entries keyed "0",
 * "1" and so on are parsed for their "ad" HTML, and the first one is loaded through the handler's
 * thread.
 */
package com.britelix.ucam_twz.forum;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.britelix.ucam_twz.R;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumAdView extends LinearLayout {
	private WebView mWebView;
	/**
	 * Only used to post the result back; the no-argument constructor binds it to the creating
	 * thread's looper, so the posted load runs on that thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		};
	};
	
	/**
	 * True while a fetch's worker is running; getAdvert returns early then.
	 */
	private boolean mbGetAd = false;
	
	public ForumAdView(Context context) {
		this(context, null);
	}
	
	public ForumAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ForumAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated layout must contain a WebView with id ad_webview, or the settings call
		// below gets null.
		mWebView = (WebView) findViewById(R.id.ad_webview);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setAllowFileAccess(false);
		settings.setSupportZoom(true);
		settings.setLoadWithOverviewMode(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens in this same WebView instead of leaving the app.
				mWebView.loadUrl(url);
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Calls the page's autoplay function if it defines one; the try/catch swallows the
				// script error when it does not.
				view.loadUrl("javascript:try{autoplay();}catch(e){}");
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}
		});
		getAdvert();
	}
	
	public void getAdFormJson(String retText, List<String> adList) {
		if (!TextUtils.isEmpty(retText) && retText.length() >= 5
				&& adList != null) {
			JSONObject retJson;
			try {
				retJson = new JSONObject(retText);
				// Reads keys "0" to "7" in order and stops at the first gap, so
				// {"0":…,"1":…,"3":…} yields two ads. A JSONException keeps the entries already
				// added.
				for (int k=0; k<8; k++) {
					if (!retJson.has(""+k))
						break;
					JSONObject titleJson = retJson.getJSONObject(""+k);
					if (titleJson != null)
						adList.add(titleJson.getString("ad"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void getAdvert() {
		if (mbGetAd)
			return ;
		HttpUtils.sThreadPool.execute(new Runnable() {
			public void run() {
				mbGetAd = true;
				Map<String, String> params = new HashMap<String, String>();
				String urlString = "https://api.adsource.example/?s=Ucam.app.ad";
				String jsonString = HttpUtils.submitText(urlString, params);
				// Stays 0 for an empty, short or non-JSON reply, so only code 1 replaces the
				// cache.
				int code = 0;
				if (!TextUtils.isEmpty(jsonString) && jsonString.length() > 4) {
					try {
						JSONObject retJson = new JSONObject(jsonString);
						code = retJson.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final List<String> list = new ArrayList<String>();
				String jsonPath = MainUtils
						.getCachePath(getContext()) + "/ad.json";
				// Fall back to the cached ad list when the server reply is not usable
				if (code == 1) {
					MainUtils.saveJsonText(jsonPath, jsonString);
					getAdFormJson(jsonString, list);
				}
				else {
					jsonString = MainUtils.getJsonText(jsonPath);
					getAdFormJson(jsonString, list);
				}
				mHandler.post(new Runnable() {
					public void run() {
						// Only the first ad is shown; an empty list leaves the WebView as it was.
						if (list.size() > 0) {
							String adHtml = list.get(0);
							mWebView.loadDataWithBaseURL(null, adHtml,
									"text/html", "utf-8", null);
						}
					}
				});
				// Cleared right after posting, possibly before the posted load has run.
				mbGetAd = false;
			}
		});
	}
}
