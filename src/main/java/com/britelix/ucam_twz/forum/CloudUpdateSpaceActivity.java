/*
 * Shows the user's cloud storage usage and a grid of storage packages, and starts a payment for
 * the selected package. Network calls run on HttpUtils.sThreadPool and post their UI work back
 * through mHandler. onCreate loads the goods into GoodsItemAdapter with getShopping, and each
 * onResume calls checkPayStatus and then getUser_2 to refresh usage, expiry, VIP badge, avatar and
 * name. The submit button reads the adapter's selection and takes one of two paths. It either
 * sends a PayReq through the payment SDK and keeps the prepay id in mPrePlayid for the next
 * checkPayStatus, or, when the payment app is not installed, opens CloudPayActivity with a code
 * URL from the server. formatDataSize and formatMSize turn byte and megabyte counts into short
 * labels.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.AppWebViewActivity;
import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back button, the purchase button and the agreement link,
 * all of which onClick dispatches by view id.
 */
public class  CloudUpdateSpaceActivity extends Activity implements View.OnClickListener {

    /**
     * Prepay id of the last order handed to the payment SDK; it stays null until a purchase
     * request returns code 1, and checkPayStatus returns at once while it is null.
     */
    private String mPrePlayid = null;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted here from
     * pool threads run on the UI thread, where views and toasts may be touched.
     */
    private Handler mHandler = new Handler();
    /**
     * True while a user-info request is running, so a second onResume does not start another one;
     * the worker resets it when it finishes.
     */
    private boolean mbGetUserInfo = false;
    /**
     * Last parsed user profile, written on a worker thread and read by the runnable that worker
     * posts.
     */
    private ForumUserInfo mUserInfo;
    private TextView mCurUsedView;
    private TextView mCurTimeView;

    /**
     * Payment SDK handle, created and registered in onCreate before the submit button can use it.
     */
    private IWXAPI iwxapi;

    private GridView mShopGridView;
    private GoodsItemAdapter mGoodsItemAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title feature has to be requested before setContentView; setFeatureInt further
        // down then installs the app_title layout into it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_update_cloud);

        // Registered in the app-wide activity list; onDestroy hands it back through
        // finishActivity.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        TextView  titleView = (TextView)findViewById(R.id.app_title);
        titleView.setText(R.string.forum__user_title);

        mShopGridView = (GridView) findViewById(R.id.cloud_buy_goods_grid);
        mGoodsItemAdapter = new GoodsItemAdapter(this);
        mShopGridView.setAdapter(mGoodsItemAdapter);
        // Tapping a cell only moves the selection; the purchase itself starts from the submit
        // button.
        mShopGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mGoodsItemAdapter.setSelected(i);
            }
        });

        findViewById(R.id.cloud_buy_submit).setOnClickListener(this);
        findViewById(R.id.cloud_xiyi).setOnClickListener(this);

        mCurUsedView = (TextView)findViewById(R.id.cloud_cur_used);
        mCurTimeView = (TextView)findViewById(R.id.cloud_cur_pay);

        iwxapi = WXAPIFactory.createWXAPI(this,  "YOUR_WECHAT_APP_ID", true);
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");

        // The goods list loads once per creation, while user info reloads on every onResume.
        getShopping();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityManager.get().finishActivity(this);
    }

    /**
     * On API 25 and below, a system font scale above 1 is clamped to 1 in the shared
     * configuration, so larger system fonts don't enlarge this layout; scales below 1 are left
     * alone.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= 25 && config.fontScale > 1) {
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * On API levels above 25, the base context is replaced with one whose font scale is exactly 1,
     * which covers the case the getResources override skips.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT > 25) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = (float) 1;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Runs after returning from the payment app as well as on first start, so a pending order is
     * queried and the usage figures are refreshed each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkPayStatus();

        getUser_2();
    }

    @Override
    public void onClick(View view){
        int viewId = view.getId();
        switch (viewId) {
            case R.id.app_back:
                onBackPressed();
                break;

            case R.id.cloud_buy_submit:
            {
                // Null while nothing is selected, for example before getShopping has delivered any
                // goods.
                final CloudUpdateSpaceActivity.GoodsItem selGoodsItem = mGoodsItemAdapter.getSelected();
                if (selGoodsItem == null)
                {
                    Toast.makeText(CloudUpdateSpaceActivity.this, "未选择要购买的商品", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Without the payment app, the server is asked for a NATIVE trade, and its
                // code_url is shown by CloudPayActivity instead of going through the SDK.
                if (!iwxapi.isWXAppInstalled())
                {
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> submitData = new HashMap<String, String>();
                            submitData.put("username", AppPreference.get().getUserName());
                            submitData.put("usertoken", AppPreference.get().getUserToken());
                            submitData.put("volume", selGoodsItem.volume);
                            submitData.put("price", selGoodsItem.pricediscount);
                            submitData.put("id", selGoodsItem.sid);
                            submitData.put("trade", "NATIVE");

                            // Blocking request made on the pool thread; the UI thread is not held
                            // while it runs.
                            String backData = HttpUtils.submitText("https://api.cloudshop.example/?s=Ucam.order.wechat_pay", submitData);

                            String code_url = "";
                            // Kept as the toast text when the response is empty or too short to
                            // parse.
                            String message = "未连接到网络， 登录失败！";
                            try {
                                if (!TextUtils.isEmpty(backData)) {
                                    // A response of four characters or fewer counts as no data and
                                    // is not parsed.
                                    if (backData.length() > 4) {
                                        JSONObject json = new JSONObject(backData);
                                        int code = json.optInt("code");
                                        message = json.optString("msg");
                                        if (code == 1) {
                                            // getString throws when code_url is missing; the catch
                                            // then leaves code_url empty, while the server's msg
                                            // already read is still shown.
                                            code_url = json.getString("code_url");
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Copied into a final local so the posted runnable can capture it.
                            final String msg = message;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CloudUpdateSpaceActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            });

                            // An empty code_url, from a failed or unparsed response, opens
                            // nothing, and the toast is the only feedback.
                            if (!TextUtils.isEmpty(code_url)) {
                                Intent intent = new Intent();
                                intent.setClass(CloudUpdateSpaceActivity.this, CloudPayActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                intent.putExtra("code_url", code_url);
                                startActivity(intent);
                            }
                        }
                    });
                    break;
                }

                // The payment app is installed: the same order fields are sent without a trade
                // type, and the reply carries the fields for an SDK PayReq.
                HttpUtils.sThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> submitData = new HashMap<String, String>();
                        submitData.put("username", AppPreference.get().getUserName());
                        submitData.put("usertoken", AppPreference.get().getUserToken());
                        submitData.put("volume", selGoodsItem.volume);
                        submitData.put("price", selGoodsItem.pricediscount);
                        submitData.put("id", selGoodsItem.sid);

                        String backData = HttpUtils.submitText("https://api.cloudshop.example/?s=Ucam.order.wechat_pay", submitData);

                        String noncestr = "";
                        String timestamp = "";
                        String sign = "";
                        String prepayid = "";
                        String message = "未连接到网络， 登录失败！";
                        // code stays 0 unless the server answers with a parsable body, so on a
                        // failed request the PayReq below is not sent.
                        int code = 0;
                        try {
                            if (!TextUtils.isEmpty(backData)) {
                                if (backData.length() > 4) {
                                    JSONObject json = new JSONObject(backData);
                                    code = json.optInt("code");
                                    message = json.optString("msg");
                                    if (code == 1) {
                                        prepayid = json.getString("prepayid");
                                        noncestr = json.getString("noncestr");
                                        timestamp = json.getString("timestamp");
                                        sign = json.getString("sign");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final String msg = message;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CloudUpdateSpaceActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });

                        if (code == 1) {
                            // Stored before sendReq, so the next onResume passes this order's id
                            // to checkPayStatus.
                            mPrePlayid = prepayid;

                            PayReq request = new PayReq();
                            request.appId = "YOUR_WECHAT_APP_ID";
                            request.partnerId = "YOUR_WECHAT_PARTNER_ID";
                            request.prepayId = prepayid;
                            // The nonce, timestamp and sign are copied unchanged from the server
                            // response; only the app id, partner id and package value are fixed
                            // here.
                            request.packageValue = "Sign=WXPay";
                            request.nonceStr = noncestr;
                            request.timeStamp = timestamp;
                            request.sign = sign;
                            iwxapi.sendReq(request);
                        }
                    }
                });
                break;
            }

            case R.id.cloud_xiyi:
            {
                Intent intent = new Intent();
                intent.setClass(CloudUpdateSpaceActivity.this, AppWebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                // The value 3 is passed through as the viewtype extra for AppWebViewActivity to
                // read.
                intent.putExtra("viewtype", 3);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    public void getOrderList()
    {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> submitData = new HashMap<String, String>();
                submitData.put("user_id", AppPreference.get().getUserId());
                submitData.put("page", "1");
                submitData.put("number", "20");
                submitData.put("type", "volume");
                submitData.put("status", "9");

                String backData = HttpUtils.submitText("https://api.cloudshop.example/?s=Ucam.order.order_list", submitData);

                try {
                    if (!TextUtils.isEmpty(backData)) {
                        if (backData.length() > 4) {
                            JSONObject json = new JSONObject(backData);
                            json.optInt("code");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the package list for the current user id on the pool thread and fills the adapter; a
     * code other than 1 shows a failure toast and leaves the grid as it was.
     */
    public void getShopping() {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> submitData = new HashMap<String, String>();
                submitData.put("user_id", AppPreference.get().getUserId());

                String backData = HttpUtils.submitText("https://api.cloudshop.example/?s=Ucam.order.volume", submitData);

                try {
                    if (!TextUtils.isEmpty(backData)) {
                        if (backData.length() > 4) {
                            JSONObject json = new JSONObject(backData);
                            int code = json.optInt("code");
                            if (code == 1) {
                                // Cleared only after a code-1 reply, so a failed reload keeps the
                                // previous list.
                                mGoodsItemAdapter.removeAll();
                                JSONArray dataArray = json.getJSONArray("data");
                                for(int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataJson = dataArray.getJSONObject(i);
                                    GoodsItem itemData = new GoodsItem();
                                    itemData.sid = dataJson.getString("id");
                                    itemData.volume = dataJson.getString("volume");
                                    itemData.price = dataJson.getString("price");
                                    itemData.pricediscount = dataJson.getString("price_discount");
                                    itemData.type = dataJson.getString("type");
                                    // Each of these getString calls throws when its key is
                                    // missing, which ends the loop and skips the selection post
                                    // below.
                                    itemData.desc = dataJson.getString("desc");

                                    mGoodsItemAdapter.addItem(itemData);
                                }

                                // The last item the server sent is marked as recommended and, once
                                // the post below runs, also becomes the default selection; with
                                // three packages that is index 2.
                                if (mGoodsItemAdapter.getCount() > 0) {
                                    final GoodsItem recommendData = (GoodsItem) mGoodsItemAdapter.getItem(mGoodsItemAdapter.getCount() - 1);
                                    recommendData.brecommend = true;
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                   // setSelected calls notifyDataSetChanged, so it runs on the UI
                                   // thread, and that call also redraws the items added above.
                                   mGoodsItemAdapter.setSelected(mGoodsItemAdapter.getCount() - 1);
                                    }
                                });
                            }
                            else{
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CloudUpdateSpaceActivity.this, "获取数据失败！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queries the order details for the stored prepay id on the pool thread; when no purchase has
     * been started there is no request at all.
     */
    private void checkPayStatus() {
        if (mPrePlayid == null) return;

        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> submitData = new HashMap<String, String>();
                submitData.put("prepayid", mPrePlayid);

                String backData = HttpUtils.submitText("https://api.cloudshop.example/?s=Ucam.order.order_details", submitData);

                try {
                    if (!TextUtils.isEmpty(backData)) {
                        if (backData.length() > 4) {
                            JSONObject json = new JSONObject(backData);
                            json.optInt("code");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Loads the user's profile, caches it, and fills the usage text, expiry, VIP badge, avatar,
     * name and progress bar on the UI thread. The flag check makes overlapping calls return early.
     */
    public void getUser_2()
    {
        if (mbGetUserInfo) return;

        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                mbGetUserInfo = true;

                String urlPath = "https://api.cloudshop.example/?s=Ucam.user.info";
                Map<String, String> submitData = new HashMap<String, String>();
                submitData.put("author_id", AppPreference.get().getUserId());
                String backData = HttpUtils.submitText(urlPath, submitData);

                int code = 0;
                try {
                    if (!TextUtils.isEmpty(backData)) {
                        if (backData.length() > 4) {
                            JSONObject json = new JSONObject(backData);
                            code = json.optInt("code");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Per-user cache file under the app cache path, read back when the server does not
                // answer with code 1.
                String userInfoPath = MainUtils.getCachePath(CloudUpdateSpaceActivity.this) + "/userinfo.json";
                String jsonData = null;
                // Only a code-1 body is written to the cache; any other outcome falls back to the
                // last cached copy, so the page can still fill in when the request fails.
                if (code == 1) {
                    MainUtils.saveJsonText(userInfoPath, backData);
                    jsonData = backData;
                } else {
                    jsonData = MainUtils.getJsonText(userInfoPath);
                }

                String userID = AppPreference.get().getUserId();
                mUserInfo = ForumUserInfo.getDataInfoFormJson(CloudUpdateSpaceActivity.this, jsonData, userID);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUserInfo == null) {
                            return;
                        }

                        double usedSize = 0;
                        // The literal text "null" is treated like an empty value and leaves
                        // usedSize at 0.
                        if (!TextUtils.isEmpty(mUserInfo.mUsedSize) && !"null".equals(mUserInfo.mUsedSize)) {
                            usedSize = Double.valueOf(mUserInfo.mUsedSize);
                            // small values are given in MB, convert to bytes
                            if (usedSize < 20) {
                                usedSize = usedSize * 1024 * 1024;
                            }
                        }
                        // Default capacity of 50 MB in bytes (52428800), used when the profile has
                        // no volume size.
                        double scapaceSize = 50 * 1024 * 1024;
                        if (!TextUtils.isEmpty(mUserInfo.mVolumeSize)) {
                            scapaceSize = Double.valueOf(mUserInfo.mVolumeSize);
                        }

                        mCurUsedView.setText(formatDataSize(usedSize) + "/" + formatDataSize(scapaceSize));
                        // The expiry is shown only when both the expiry time and the volume id are
                        // present.
                        if(TextUtils.isEmpty(mUserInfo.mVolumeTime) || TextUtils.isEmpty(mUserInfo.mVolumeID)){
                            mCurTimeView.setText("有效期无");
                        }
                        else{
                            mCurTimeView.setText(formatDataSize(scapaceSize) + "(有效期至" + mUserInfo.mVolumeTime + ")");
                        }

                        if (mUserInfo.mVIPLevel == 1) {
                            findViewById(R.id.user_viplogo).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.user_viplogo).setVisibility(View.GONE);
                        }

                        ImageView iconView = (ImageView) findViewById(R.id.user_icon);
                        // The thumbnail is bounded to 128 by 128; when it can't be created, the
                        // icon keeps whatever image it already had.
                        Bitmap srcBitmap = BitmapUtils.createPictureThumbnail(mUserInfo.getUserImagePath(), 128, 128);
                        if (srcBitmap != null) {
                            iconView.setImageBitmap(srcBitmap);
                        }

                        TextView nickNameView = (TextView) findViewById(R.id.user_name);
                        nickNameView.setText(mUserInfo.mUserName);

                        ProgressBar progress = (ProgressBar) findViewById(R.id.user_used_progress);
                        progress.setMax(100);
                        // Percent of capacity used; for example, 10485760 bytes used of 52428800
                        // gives 20. The guard keeps a zero capacity from producing a non-finite
                        // ratio.
                        if (scapaceSize > 0) {
                            progress.setProgress((int) (usedSize * 100 / scapaceSize));
                        } else {
                            progress.setProgress(0);
                        }
                    }
                });

                // Cleared on the worker right after posting, without waiting for the posted UI
                // update to run.
                mbGetUserInfo = false;
            }
        });
    }

    /**
     * Turns a byte count into a short label: values under 1 MB become a one-decimal MB figure, and
     * larger values are divided by 1024 until they are at most 1024 and shown without decimals.
     */
    public static String formatDataSize(double size) {
        String[] sizeUnit = {"B", "K", "M", "G", "T", "PB", "EB", "ZB", "YB"};
        double lswcnt = (1024 * 1024);
        if (size < lswcnt) {
            // Below 1 MB the result is a fraction of a megabyte; for example, 524288 bytes gives
            // "0.5M".
            lswcnt = size / lswcnt;
            return String.format("%.1fM", lswcnt);
        }

        lswcnt = 1024;
        int ofs = 0;
        // Worked case: 52428800 becomes 51200 (K) and then 50 (M), giving "50M". Exactly 1048576
        // stops after one step at 1024 and gives "1024K", because the loop needs a value strictly
        // above 1024.
        while (size > lswcnt) {
            size = size / lswcnt;
            ofs++;
        }
        return String.format("%.0f%s", size, sizeUnit[ofs]);
    }

    /**
     * Same scheme as formatDataSize, but the input is already in megabytes: values under 1024
     * print with one decimal, for example 500 gives "500.0M".
     */
    public static String formatMSize(double size) {
        String[] sizeUnit = {"M", "G", "T", "PB", "EB", "ZB", "YB"};
        double lswcnt = (1024);
        if (size < lswcnt) {
            return String.format("%.1fM", size);
        }

        lswcnt = 1024;
        int ofs = 0;
        // For example, 2048 becomes 2 after one step and gives "2G". Exactly 1024 does not enter
        // the loop and gives "1024M".
        while (size > lswcnt) {
            size = size / lswcnt;
            ofs++;
        }
        return String.format("%.0f%s", size, sizeUnit[ofs]);
    }

    /**
     * One storage package as parsed by getShopping. Every field is kept as the string received,
     * with volume in megabytes; brecommend is set only for the last package of a load.
     */
    class GoodsItem
    {
        String sid;
        String volume;
        String price;
        String pricediscount;
        String type;
        String desc;
        boolean brecommend;
    }

    /**
     * Backs the package grid and also holds the single selection that the submit button reads; -1
     * in mSelPosition means nothing is selected.
     */
    private class GoodsItemAdapter extends BaseAdapter {
        private Context mContext;
        private int mSelPosition = -1;
        private ArrayList<GoodsItem> datalist = new ArrayList<GoodsItem>();

        /**
         * An out-of-range index leaves the old selection unchanged, but the grid is redrawn either
         * way.
         */
        public void setSelected(int selected)
        {
            if (selected >= 0 && selected < datalist.size())
                mSelPosition = selected;
            notifyDataSetChanged();
        }

        public boolean addItem(GoodsItem itemData)
        {
            // contains compares with equals, which GoodsItem does not override, so only the very
            // same instance counts as a duplicate; separate loads always add new objects.
            if (!datalist.contains(itemData)) {
                datalist.add(itemData);
                return true;
            }

            return false;
        }

        /**
         * Returns null for no selection or for a position left stale after removeAll shrank the
         * list.
         */
        public GoodsItem getSelected()
        {
            if (mSelPosition >= 0 && mSelPosition < datalist.size())
                return datalist.get(mSelPosition);
            return null;
        }

        /**
         * Does not reset mSelPosition; getSelected's bounds check covers the period until
         * getShopping selects again.
         */
        public void removeAll()
        {
            datalist.clear();
        }

        public GoodsItemAdapter(Context c) {
            mContext = c;
        }

        class ViewHolder {
            View frame;
            View recommend;
            TextView volumeView;
            TextView priceView;
            TextView pricediscountView;
            TextView descView;
        }

        public int getCount() {
            return datalist.size();
        }

        public Object getItem(int position) {
            return datalist.get(position);
        }

        /**
         * The row position doubles as the id, so ids are not stable across reloads.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through a ViewHolder stored as the view tag, so the child lookups
         * run only when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
               LayoutInflater inflater = LayoutInflater.from(mContext);
               convertView = inflater.inflate(R.layout.activity_forum_update_cloud_item,parent, false);

                holder = new ViewHolder();
                holder.frame = convertView.findViewById(R.id.cloud_item_frame);
                holder.recommend = convertView.findViewById(R.id.volume_recommend);
                holder.volumeView = (TextView)convertView.findViewById(R.id.volume_size);
                holder.priceView = (TextView)convertView.findViewById(R.id.price);
                holder.pricediscountView = (TextView)convertView.findViewById(R.id.price_discount);
                holder.descView = (TextView)convertView.findViewById(R.id.desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GoodsItem itemData = datalist.get(position);
            holder.pricediscountView.setText(itemData.pricediscount);
            holder.priceView.setText("￥" + itemData.price);
            // The list price is struck through so that the discounted price stands out as the one
            // charged.
            holder.priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.descView.setText(itemData.desc);

            holder.volumeView.setText(itemData.volume);
            // volume is in megabytes and goes through formatMSize, for example "2048" shows as
            // "2G"; an empty volume keeps the raw text set just above.
            if(!TextUtils.isEmpty(itemData.volume)){
                Double volume = Double.valueOf(itemData.volume);
                holder.volumeView.setText(formatMSize(volume));
            }

            if (itemData.brecommend) {
                holder.recommend.setVisibility(View.VISIBLE);
            } else {
                holder.recommend.setVisibility(View.GONE);
            }
            // Both states are set explicitly, because a recycled row may carry the selected state
            // of the item it showed before.
            if(mSelPosition == position) {
                holder.frame.setSelected(true);
            }
            else{
                holder.frame.setSelected(false);
            }
            return convertView;
        }
    }
}
