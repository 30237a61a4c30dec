/*
 * Sizes an AdvertPage banner to the screen width and fills it with slides fetched on a background
 * pool. A successful response is cached to slider.json and parsed; otherwise the last cached copy
 * is parsed. The result is posted back to show or hide the banner.
 */
package com.britelix.ucam_twz.forum;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.britelix.ucam_twz.R;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.view.AdvertPage;
import com.britelix.view.AdvertPage.AdvertInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumRecommendHeadView extends LinearLayout {
	private AdvertPage mAdvertPage;

	public ForumRecommendHeadView(Context context) {
		this(context, null);
	}

	public ForumRecommendHeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ForumRecommendHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
	    super.onFinishInflate();

		mAdvertPage = (AdvertPage) findViewById(R.id.forum_advert_bar);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mAdvertPage.getLayoutParams();
		// Height is 385/1080 of the screen width, e.g. 1080 px wide gives 385 px and 720 gives
		// 256.
		lp.height = getResources().getDisplayMetrics().widthPixels * 385 / 1080;
		mAdvertPage.setLayoutParams(lp);
		mAdvertPage.setAutoPlay(true, 3000L);
		mAdvertPage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		getSlider();
	}	

	/**
	 * Reads slides from keys "0" to "7" in order, stopping at the first missing key, so at most
	 * eight are added. A JSONException stops parsing but keeps slides already appended.
	 */
	public void getSliderFormJson(String jsonText, List<AdvertInfo> list) {
		if (TextUtils.isEmpty(jsonText) || jsonText.length() < 5) return;
		if (list == null) return;
		
		try {
			JSONObject jObject = new JSONObject(jsonText);
			
			for (int i=0; i<8; i++) {
				if (!jObject.has(""+i)) break;
				JSONObject jCat = jObject.getJSONObject(""+i);
				if (jCat == null) continue;
				
				AdvertInfo field = new AdvertInfo();
				field.mLink = jCat.getString("link");
				String strUrl = jCat.getString("images");
				if (!strUrl.isEmpty()) {			
					field.setThumbUrl(getContext(), strUrl);
				}

				list.add(field);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles no messages; it only posts the banner update back to the thread that created the
	 * view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	private boolean mbGetSlider = false;

	/**
	 * mbGetSlider skips a new fetch while one is running; it is set inside the task and cleared
	 * after the result is posted.
	 */
	public void getSlider() {
		if (mbGetSlider) return;

		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetSlider = true;

				HashMap<String,String> params = new HashMap<String,String>();
				String url = "https://api.vendor.example/?s=Ucam.app.slider";
				String jsonText = HttpUtils.submitText(url, params);

				// Only code 1 counts as success; a missing, unparsable or short response leaves
				// nCode at 0 and falls back to the cache.
				int nCode=0;
				if (!TextUtils.isEmpty(jsonText) && jsonText.length() > 4) {
					try {
						nCode = new JSONObject(jsonText).optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();						
					}
				}

				final List<AdvertInfo> list = new ArrayList<AdvertInfo>();
				String path = MainUtils.getCachePath(getContext()) + "/slider.json";
				if (nCode == 1) {
					MainUtils.saveJsonText(path, jsonText);
					getSliderFormJson(jsonText, list);
				} else {
					jsonText = MainUtils.getJsonText(path);
					getSliderFormJson(jsonText, list);
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// An empty list hides the banner.
						if (list.size() > 0) {
							mAdvertPage.setImageUrl(list);
							mAdvertPage.setVisibility(VISIBLE);
						} else {
							mAdvertPage.setVisibility(GONE);
						}
					}
				});
				
				mbGetSlider = false;
			}
		});
	} 
}
