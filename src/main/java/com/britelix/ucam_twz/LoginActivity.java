/*
 * Runs the app's sign-in screen. One activity holds three panels (password login, registration and
 * password reset) plus WeChat, QQ and guest entry, and it swaps between the panels with fade
 * animations. Each network action checks its input on the main thread, disables its panel, and
 * posts a form to the server on HttpUtils.sThreadPool. The JSON reply carries a code and a msg; on
 * success the returned identity is stored in AppPreference, and the toast and re-enable are posted
 * back through mHandler, which also runs the 60-second verification-code countdowns. The persisted
 * agreement flag gates login, social, guest and registration actions, and a stored token under 30
 * days old skips the screen in onCreate.
 */
package com.britelix.ucam_twz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so the one onClick switch handles the buttons wired in
 * onCreate. The view fields below are bound in onCreate after setContentView and must not be used
 * before it.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * True while the login password shows as plain text. login_password_show flips it together
     * with the field's transformation method and the icon's selected state.
     */
    private boolean			bLoginOpenEye;
    private EditText		mLoginUserName;
    private EditText		mLoginPassWord;

    private EditText		mRegeditUserName;
    private EditText		mRegeditPassWord;
    private EditText		mRegeditVCode;

    private EditText		mResetUserName;
    private EditText		mResetPassWord;
    private EditText		mResetVCode;

    /**
     * Seconds left in the verification-code countdown. The register and reset countdowns share
     * this one counter. Each code request sets it to 60, and each mHandler tick lowers it by one.
     */
    private int				mVcodeCheckTime = 0;
    private IWXAPI          mWXapi;
    private Tencent         mTencent;
    /**
     * Whether the user accepted the agreement. It is loaded from AppPreference in onCreate,
     * toggled by the two check icons, set by the dialog's accept button, and checked before
     * password, WeChat, QQ, guest and registration actions.
     */
    private boolean         bAgreeRegedit = false;
    /**
     * The dialog built by showAcceptDialog, or null. Its button listeners dismiss it through this
     * field.
     */
    private AlertDialog 	mAcceptDialog = null;
    /**
     * Broadcast action that closes this screen. mFinishReceiver listens for it between onCreate
     * and onDestroy.
     */
    public static final String LOGIN_ACTION_FINISH = "com.britelix.carcamera.LOGIN_ACTION_FINISH";

    /**
     * Receives the QQ SDK login result, both from mTencent.login and through onActivityResult, and
     * trades the QQ token for this app's own account token.
     */
    private IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(final Object response) {
            // A null reply, or an empty JSON object below, counts as failure and re-enables the
            // login panel so the user can retry.
            if (response == null) {
                Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                updateLogin(true);
                return;
            }

            // The SDK result is cast to JSONObject; a non-JSON result would throw
            // ClassCastException here, before the try block.
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse != null && jsonResponse.length() == 0) {
                Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                updateLogin(true);
                return;
            }

            // getString throws JSONException when a key is absent, so a reply missing any of the
            // three keys goes to the outer catch, which only prints the trace. An empty value
            // skips the server call with no toast.
            try {
                final String token = jsonResponse.getString("access_token");
                final String expires = jsonResponse.getString("expires_in");
                final String openId = jsonResponse.getString("openid");
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {

                    // Stores the token, its lifetime and the open id in the shared SDK instance
                    // before the server exchange starts.
                    mTencent.setAccessToken(token, expires);
                    mTencent.setOpenId(openId);
                    Toast.makeText(LoginActivity.this, "正在登录...", Toast.LENGTH_LONG).show();

                    // The server exchange runs on the shared pool so the network call stays off
                    // the main thread. Toasts and panel updates come back through mHandler.
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("openid", openId);
                            params.put("access_token", token);
                            params.put("product_id", "100001");
                            String jsonString = HttpUtils.submitText("https://api.camera-service.example/?s=Ucam.login.qq", params);

                            // criticals stays 0 and the message keeps the network-failure text
                            // unless a parsable reply replaces them. A JSONException leaves
                            // whatever was read before it failed.
                            int criticals = 0;
                            String strMessage = "未连接到网络， 登录失败！";
                            // Replies of four characters or fewer count as no reply. For example,
                            // an empty string or the text null (4 chars) keeps the default failure
                            // message.
                            if (!TextUtils.isEmpty(jsonString) && jsonString.length()>4) {
                                try {
                                    JSONObject jsonObject = new JSONObject(jsonString);
                                    criticals = jsonObject.optInt("code");
                                    strMessage = jsonObject.optString("msg");
                                    // For QQ login, both code 1 and code 2 count as success.
                                    // Password login and registration accept only 1.
                                    if (criticals == 1 || criticals == 2) {
                                        String lastUserName = AppPreference.get().getUserName();
                                        String currUserName = jsonObject.optString("user_name");
                                        // A different account replaces the stored one. If the
                                        // saved name is userA and the reply says userB, all
                                        // preferences are cleaned before the new id, name, token
                                        // and avatar are written. A first login with no saved name
                                        // skips the clean.
                                        if (!TextUtils.isEmpty(lastUserName) && !lastUserName.equals(currUserName)) {
                                            AppPreference.get().clean();
                                        }
                                        AppPreference.get().setUserId(jsonObject.optString("user_id"));
                                        AppPreference.get().setUserName(jsonObject.optString("user_name"));
                                        AppPreference.get().setUserToken(jsonObject.optString("user_token"));
                                        AppPreference.get().setUserImg(jsonObject.optString("user_avatar"));
                                        // The server's msg is shown on failure. Only success swaps
                                        // it for the fixed success text.
                                        strMessage = "登录成功！";
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A final copy is needed so the posted Runnable can capture the
                            // message.
                            final String finalMsg = strMessage;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The login time written here is what onCreate compares with its
                            // 30-day window on the next launch. This path starts the main screen
                            // without calling finish(). On failure the panel is re-enabled on the
                            // main thread.
                            if (criticals == 1 || criticals == 2) {
                                AppPreference.get().setLoginTime(System.currentTimeMillis()/1000);
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, MainTabActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                startActivity(intent);
                            } else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateLogin(true);
                                    }
                                });
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // SDK errors and cancellation both post their toast and re-enable through mHandler, so the
        // view changes run on the main thread.
        @Override
        public void onError(UiError uiError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                    updateLogin(true);
                }
            });
        }

        @Override
        public void onCancel() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, "用户取消，请再次登录！", Toast.LENGTH_LONG).show();
                    updateLogin(true);
                }
            });
        }

        @Override
        public void onWarning(int i) {
        }
    };

    /**
     * Built as a field initializer while the activity is constructed, so it binds to the main
     * looper and handleMessage runs on the main thread. Messages 2 and 3 drive the register code
     * button; 4 and 5 drive the reset code button.
     */
    private Handler	mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The countdown has ended: the reset code button is enabled again and its label
                // restored.
                case 5:
                    findViewById(R.id.reset_getyanzhenma).setEnabled(true);
                    ((TextView) findViewById(R.id.reset_getyanzhenma)).setText(R.string.user_getyanzhengma);
                    break;
                // One tick: show the remaining seconds, decrement, and reschedule after 1000 ms
                // while the count is above 0. Starting from 60, the label reads 60s, 59s and so on
                // down to 1s. The 1s tick drops the count to 0 and sends 5, giving 60 labels over
                // about a minute.
                case 4:
                    ((TextView) findViewById(R.id.reset_getyanzhenma)).setText(mVcodeCheckTime + "s");
                    mVcodeCheckTime--;
                    if (mVcodeCheckTime > 0) {
                        mHandler.sendEmptyMessageDelayed(4, 1000);
                    } else {
                        mHandler.sendEmptyMessage(5);
                    }
                    break;
                // The register countdown has ended: the code button is enabled and its label
                // restored.
                case 3:
                    findViewById(R.id.regedit_getyanzhenma).setEnabled(true);
                    ((TextView) findViewById(R.id.regedit_getyanzhenma)).setText(R.string.user_getyanzhengma);
                    break;
                // Same tick logic as case 4, for the register code button, ending in message 3.
                case 2:
                    ((TextView) findViewById(R.id.regedit_getyanzhenma)).setText(mVcodeCheckTime + "s");
                    mVcodeCheckTime--;
                    if (mVcodeCheckTime > 0) {
                        mHandler.sendEmptyMessageDelayed(2, 1000);
                    } else {
                        mHandler.sendEmptyMessage(3);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before setContentView, which is required for it to take
        // effect.
        requestWindowFeature(1);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Registers with the app-wide ActivityManager. onDestroy calls finishActivity to remove it
        // again.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.login_sumbit).setOnClickListener(this);
        findViewById(R.id.login_regedit).setOnClickListener(this);
        findViewById(R.id.login_forget).setOnClickListener(this);
        findViewById(R.id.wx_login).setOnClickListener(this);
        findViewById(R.id.qq_login).setOnClickListener(this);
        findViewById(R.id.guest_login).setOnClickListener(this);
        findViewById(R.id.login_password_show).setOnClickListener(this);
        bLoginOpenEye = false;
        mLoginUserName = (EditText) findViewById(R.id.login_username);
        mLoginPassWord = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.regedit_getyanzhenma).setOnClickListener(this);
        findViewById(R.id.regedit_sumbit).setOnClickListener(this);
        findViewById(R.id.regedit_login).setOnClickListener(this);
        mRegeditUserName = (EditText) findViewById(R.id.regedit_username);
        mRegeditPassWord = (EditText) findViewById(R.id.regedit_password);
        mRegeditVCode = (EditText) findViewById(R.id.regedit_yanzhenma);

        findViewById(R.id.reset_getyanzhenma).setOnClickListener(this);
        findViewById(R.id.reset_sumbit).setOnClickListener(this);
        findViewById(R.id.reset_login).setOnClickListener(this);

        findViewById(R.id.ddcl_xkxy_login).setOnClickListener(this);
        findViewById(R.id.ddcl_xkxy_regedit).setOnClickListener(this);
        findViewById(R.id.ddcl_yszc_login).setOnClickListener(this);
        findViewById(R.id.ddcl_yszc_regedit).setOnClickListener(this);

        findViewById(R.id.ddcl_xkxy_check).setOnClickListener(this);
        findViewById(R.id.ddcl_login_xkxy_check).setOnClickListener(this);

        mResetUserName = (EditText) findViewById(R.id.reset_username);
        mResetPassWord = (EditText) findViewById(R.id.reset_password);
        mResetVCode = (EditText) findViewById(R.id.reset_yanzhenma);

        // Registered before the auto-login check below. That way the unregister in onDestroy
        // always has a matching registration, even when onCreate calls finish().
        IntentFilter filter = new IntentFilter();
        filter.addAction(LOGIN_ACTION_FINISH);
        registerReceiver(mFinishReceiver, filter);

        // wx_login uses mWXapi; qq_login and the QQ listener use mTencent.
        mWXapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

        // Seconds since the epoch, the same unit setLoginTime stores. 2592000 s is 30 days. With
        // lastTime 1000000 and currTime 3000000 the gap is 2000000, under the limit, so a stored
        // token and user id go straight to the main screen.
        long currTime = System.currentTimeMillis()/1000;
        long lastTime = AppPreference.get().getLoginTime();
        Log.e("Hz", "login time --- " + lastTime + " -- " + currTime);
        if (!TextUtils.isEmpty(AppPreference.get().getUserToken())
                && !TextUtils.isEmpty(AppPreference.get().getUserId())
                && currTime - lastTime < 2592000L) {
            //有效期内，直接登录
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);

            // finish() does not return from onCreate, so the agreement icons below are still set
            // on the closing activity.
            finish();
        }

        // Both check icons are drawn from the persisted flag, so they match bAgreeRegedit at
        // start.
        bAgreeRegedit = AppPreference.get().getUserAgreement();
        if (bAgreeRegedit) {
            ((ImageView)findViewById(R.id.ddcl_xkxy_check)).setImageResource(R.drawable.ic_check_yes);
            ((ImageView)findViewById(R.id.ddcl_login_xkxy_check)).setImageResource(R.drawable.ic_check_yes);
        } else {
            ((ImageView)findViewById(R.id.ddcl_xkxy_check)).setImageResource(R.drawable.ic_check_no);
            ((ImageView)findViewById(R.id.ddcl_login_xkxy_check)).setImageResource(R.drawable.ic_check_no);
        }
    }

    /**
     * On API 25 and below, clamps font scale to 1.0 by updating the returned Configuration in
     * place. Scales below 1.0 are left as they are. Newer APIs are handled in attachBaseContext
     * instead.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (configuration.fontScale > 1.0f) {
                configuration.fontScale = 1.0f;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }

        return resources;
    }

    /**
     * On APIs above 25, the base context is rebuilt with font scale forced to 1.0 before
     * attaching, so this screen ignores the system font-size setting. Older APIs attach the
     * context unchanged and rely on getResources.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Resources resources = newBase.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1.0f;
            newBase = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Network cases check input first and break with a toast on the
        // first failure, so invalid input never reaches the pool.
        switch (v.getId()) {
            // The login-panel and register-panel check icons share one flag. Each toggles
            // bAgreeRegedit, persists it, and redraws only its own icon.
            case R.id.ddcl_login_xkxy_check:
                bAgreeRegedit = !bAgreeRegedit;
                if (bAgreeRegedit) {
                    ((ImageView)findViewById(R.id.ddcl_login_xkxy_check)).setImageResource(R.drawable.ic_check_yes);
                    AppPreference.get().setUserAgreement(true);
                } else {
                    ((ImageView)findViewById(R.id.ddcl_login_xkxy_check)).setImageResource(R.drawable.ic_check_no);
                    AppPreference.get().setUserAgreement(false);
                }
                break;
            case R.id.ddcl_xkxy_check:
                bAgreeRegedit = !bAgreeRegedit;
                if (bAgreeRegedit) {
                    ((ImageView)findViewById(R.id.ddcl_xkxy_check)).setImageResource(R.drawable.ic_check_yes);
                    AppPreference.get().setUserAgreement(true);
                } else {
                    ((ImageView)findViewById(R.id.ddcl_xkxy_check)).setImageResource(R.drawable.ic_check_no);
                    AppPreference.get().setUserAgreement(false);
                }
                break;
            // Both agreement links open AppWebViewActivity with viewtype 4; the privacy links
            // below use viewtype 5.
            case R.id.ddcl_xkxy_login:
            case R.id.ddcl_xkxy_regedit: {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, AppWebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intent.putExtra("viewtype", 4);
                startActivity(intent);
                break;
            }
            case R.id.ddcl_yszc_login:
            case R.id.ddcl_yszc_regedit:{
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, AppWebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intent.putExtra("viewtype", 5);
                startActivity(intent);
                break;
            }
            // WeChat login plays the shrink animation, then sends an authorization request from
            // the pool. If WeChat is not installed or sendReq returns false, the same
            // not-installed toast is posted.
            case R.id.wx_login:
                if (!bAgreeRegedit) {
                    Toast.makeText(LoginActivity.this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                    break;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.wx_login_img).startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.anim_small));
                    }
                });

                HttpUtils.sThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_ucamlogin";
                        // isWXAppInstalled is checked first, so sendReq is skipped when the app is
                        // absent.
                        if (!mWXapi.isWXAppInstalled() || !mWXapi.sendReq(req)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, "未安装微信！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                break;
            // Disables the login panel before calling the SDK; the listener re-enables it on
            // failure or cancel. If a QQ session is already valid, the tap logs out and re-enables
            // the panel instead, so a second tap is needed to start a login.
            case R.id.qq_login:
                if (!bAgreeRegedit) {
                    Toast.makeText(LoginActivity.this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                    break;
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.qq_login_img).startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.anim_small));
                    }
                });
                updateLogin(false);
                HttpUtils.sThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!mTencent.isSessionValid()) {
                            mTencent.login(LoginActivity.this, "all", loginListener, true);
                        } else {
                            mTencent.logout(LoginActivity.this);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateLogin(true);
                                }
                            });
                        }
                    }
                });
                break;
            // Guest entry writes nothing to AppPreference and only passes guestuser=true to the
            // main screen. It does not finish this activity.
            case R.id.guest_login:
                if (!bAgreeRegedit) {
                    Toast.makeText(LoginActivity.this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                    break;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.guest_login_img).startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.anim_small));
                    }
                });
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MainTabActivity.class);
                intent.putExtra("guestuser", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
                break;
            // HideReturnsTransformationMethod shows the password as typed, and
            // PasswordTransformationMethod masks it again. The selected state lets the icon
            // reflect the mode.
            case R.id.login_password_show:
                if (!bLoginOpenEye) {
                    findViewById(R.id.login_password_show).setSelected(true);
                    bLoginOpenEye = true;
                    mLoginPassWord.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    findViewById(R.id.login_password_show).setSelected(false);
                    bLoginOpenEye = false;
                    mLoginPassWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            // Panel switch: the visible panel fades out over 500 ms, and all fields and code
            // timers are cleared as it starts. When the fade ends, only the reset panel is shown
            // and faded in over 500 ms. The other panel cases follow this same pattern.
            case R.id.login_forget: {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(500);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cleanStatus();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.community_user_login).setVisibility(View.GONE);
                        findViewById(R.id.community_user_regedit).setVisibility(View.GONE);
                        findViewById(R.id.community_user_reset).setVisibility(View.VISIBLE);
                        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
                        alphaAnimation1.setDuration(500);
                        findViewById(R.id.community_user_reset).startAnimation(alphaAnimation1);
                    }
                });
                // The login panel is the one faded out, because this link is on the login panel.
                findViewById(R.id.community_user_login).startAnimation(alphaAnimation);
                break;
            }
            case R.id.login_regedit: {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(500);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cleanStatus();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.community_user_reset).setVisibility(View.GONE);
                        findViewById(R.id.community_user_login).setVisibility(View.GONE);
                        findViewById(R.id.community_user_regedit).setVisibility(View.VISIBLE);
                        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
                        alphaAnimation1.setDuration(500);
                        findViewById(R.id.community_user_regedit).startAnimation(alphaAnimation1);
                    }
                });
                findViewById(R.id.community_user_login).startAnimation(alphaAnimation);
                break;
            }
            // Password login checks, in order, agreement, a non-empty user name and a non-empty
            // password. The first failing check shows its toast and stops.
            case R.id.login_sumbit:
                if (!bAgreeRegedit) {
                    Toast.makeText(LoginActivity.this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                    break;
                }

                final String puser = mLoginUserName.getEditableText().toString();
                if (TextUtils.isEmpty(puser)){
                    Toast.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                final String ppass = mLoginPassWord.getEditableText().toString();
                if (TextUtils.isEmpty(ppass)){
                    Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }

                // The panel stays disabled until the posted Runnable below re-enables it, which
                // also stops a second submit while the request runs.
                updateLogin(false);
                HttpUtils.sThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("username", puser);
                        params.put("password", ppass);
                        params.put("product_id", "100001");
                        String jsonString = HttpUtils.submitText(
                                "https://api.camera-service.example/?s=Ucam.login.login",
                                params);

                        int criticals = 0;
                        String strMessage = "未连接到网络， 登录失败！";
                        if (!TextUtils.isEmpty(jsonString) && jsonString.length()>4) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                criticals = jsonObject.optInt("code");
                                strMessage = jsonObject.optString("msg");
                                // Only code 1 is success here. A different stored user name clears
                                // preferences first, the same as in the QQ path.
                                if (criticals == 1) {
                                    String lastUserName = AppPreference.get().getUserName();
                                    String currUserName = jsonObject.optString("user_name");
                                    if (!TextUtils.isEmpty(lastUserName) && !lastUserName.equals(currUserName)) {
                                        AppPreference.get().clean();
                                    }
                                    AppPreference.get().setUserId(jsonObject.optString("user_id"));
                                    AppPreference.get().setUserName(jsonObject.optString("user_name"));
                                    AppPreference.get().setUserToken(jsonObject.optString("user_token"));
                                    AppPreference.get().setUserImg(jsonObject.optString("user_avatar"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        final String finalMsg = strMessage;
                        // The toast and re-enable are posted on success and failure alike. On
                        // success, the pool thread then records a new login time and starts the
                        // main screen.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                                updateLogin(true);
                            }
                        });

                        if (criticals == 1) {
                            AppPreference.get().setLoginTime(System.currentTimeMillis()/1000);
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this, MainTabActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case R.id.reset_login: {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(500);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cleanStatus();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.community_user_login).setVisibility(View.VISIBLE);
                        findViewById(R.id.community_user_regedit).setVisibility(View.GONE);
                        findViewById(R.id.community_user_reset).setVisibility(View.GONE);
                        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
                        alphaAnimation1.setDuration(500);
                        findViewById(R.id.community_user_login).startAnimation(alphaAnimation1);
                    }
                });
                // The reset panel fades out here, and the login panel fades in when the fade ends.
                findViewById(R.id.community_user_reset).startAnimation(alphaAnimation);
                break;
            }
            // Requests a registration code. The input must be an email or an 11-digit number. The
            // button is disabled and the countdown started before the request, so it cannot be
            // tapped again while waiting.
            case R.id.regedit_getyanzhenma: {
                final String pphone = mRegeditUserName.getEditableText().toString();
                if (!isEmail(pphone) && !isNumber(pphone)) {
                    Toast.makeText(LoginActivity.this, "手机号/邮箱不合法", Toast.LENGTH_SHORT).show();
                    break;
                }
                findViewById(R.id.regedit_getyanzhenma).setEnabled(false);
                // The handler runs this message only after the click returns, so the 60 set on the
                // next line is in place before the first tick reads it.
                mHandler.sendEmptyMessage(2);
                mVcodeCheckTime = 60;
                HttpUtils.sThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<String, String>();
                        // Email is tested first. A string cannot pass both checks, since isNumber
                        // accepts digits only and isEmail needs an @, so exactly one of the email
                        // and phone keys is sent.
                        if (isEmail(pphone)) {
                            params.put("email", pphone);
                        } else if (isNumber(pphone)) {
                            params.put("phone", pphone);
                        }

                        String returnString = HttpUtils.submitText(
                                "https://api.camera-service.example/?s=Ucam.app.get_code",
                                params);

                        int criticals = 0;
                        String strMessage = "获取验证码失败！";
                        if (!TextUtils.isEmpty(returnString) && returnString.length()>4) {
                            try {
                                JSONObject jsonObject = new JSONObject(returnString);
                                criticals = jsonObject.optInt("code");
                                strMessage = jsonObject.optString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        final String finalMsg = strMessage;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Any code other than 1 removes the pending tick and restores the button
                        // at once. Success leaves the countdown running down to 0.
                        if (criticals != 1) {
                            mHandler.removeMessages(2);
                            mHandler.sendEmptyMessage(3);
                        }
                    }
                });
                break;
            }
            // Registration checks, in order, agreement, account format, password and code.
            // updateRegedit(false) also disables the code button and the back-to-login link while
            // the request runs.
            case R.id.regedit_sumbit:
                if (!bAgreeRegedit) {
                    Toast.makeText(LoginActivity.this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                    break;
                }

                final String pphone1 = mRegeditUserName.getEditableText().toString();
                if (!isEmail(pphone1) && !isNumber(pphone1)) {
                    Toast.makeText(LoginActivity.this, "手机号/邮箱不合法", Toast.LENGTH_SHORT).show();
                    break;
                }
                final String ppass1 = mRegeditPassWord.getEditableText().toString();
                if (TextUtils.isEmpty(ppass1)){
                    Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                final String pcode1 = mRegeditVCode.getEditableText().toString();
                if (TextUtils.isEmpty(pcode1)){
                    Toast.makeText(LoginActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }

                updateRegedit(false);
                HttpUtils.sThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, String> params = new HashMap<String, String>();
                        if (isEmail(pphone1)) {
                            params.put("email", pphone1);
                        } else if (isNumber(pphone1)) {
                            params.put("phone", pphone1);
                        }
                        params.put("password", ppass1);
                        params.put("code", pcode1);
                        String jsonString = HttpUtils.submitText(
                                "https://api.camera-service.example/?s=Ucam.user.reg",
                                params);

                        int criticals = 0;
                        String strMessage = "未连接到网络， 注册失败！";
                        if (!TextUtils.isEmpty(jsonString) && jsonString.length()>4) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                criticals = jsonObject.optInt("code");
                                strMessage = jsonObject.optString("msg");
                                // On success the stored identity is replaced exactly as in
                                // password login, so the new account's token is what onCreate
                                // later checks.
                                if (criticals == 1) {
                                    String lastUserName = AppPreference.get().getUserName();
                                    String currUserName = jsonObject.optString("user_name");
                                    if (!TextUtils.isEmpty(lastUserName) && !lastUserName.equals(currUserName)) {
                                        AppPreference.get().clean();
                                    }
                                    AppPreference.get().setUserId(jsonObject.optString("user_id"));
                                    AppPreference.get().setUserName(jsonObject.optString("user_name"));
                                    AppPreference.get().setUserToken(jsonObject.optString("user_token"));
                                    AppPreference.get().setUserImg(jsonObject.optString("user_avatar"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        final String finalMsg = strMessage;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                                updateRegedit(true);
                            }
                        });

                        // Unlike password login, a successful registration finishes this activity
                        // after starting the main screen.
                        if (criticals == 1) {
                            AppPreference.get().setLoginTime(System.currentTimeMillis()/1000);
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this, MainTabActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            startActivity(intent);

                            finish();
                        }
                    }
                });
                break;
            case R.id.regedit_login: {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(500);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cleanStatus();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.community_user_login).setVisibility(View.VISIBLE);
                        findViewById(R.id.community_user_regedit).setVisibility(View.GONE);
                        findViewById(R.id.community_user_reset).setVisibility(View.GONE);
                        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
                        alphaAnimation1.setDuration(500);
                        findViewById(R.id.community_user_login).startAnimation(alphaAnimation1);
                    }
                });
                // The register panel fades out here, and the login panel fades in when the fade
                // ends.
                findViewById(R.id.community_user_regedit).startAnimation(alphaAnimation);
                break;
            }
            // Same flow as the registration code, but it calls the password endpoint with type 1
            // and drives the reset countdown (messages 4 and 5).
            case R.id.reset_getyanzhenma: {
                final String pphone2 = mResetUserName.getEditableText().toString();
                if (!isEmail(pphone2) && !isNumber(pphone2)) {
                    Toast.makeText(LoginActivity.this, "手机号/邮箱不合法", Toast.LENGTH_SHORT).show();
                    break;
                }
                findViewById(R.id.reset_getyanzhenma).setEnabled(false);
                mHandler.sendEmptyMessage(4);
                mVcodeCheckTime = 60;
                HttpUtils.sThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<String, String>();
                        if (isEmail(pphone2)) {
                            params.put("email", pphone2);
                        } else if (isNumber(pphone2)) {
                            params.put("phone", pphone2);
                        }
                        params.put("type", "1");

                        String returnString = HttpUtils.submitText(
                                "https://api.camera-service.example/?s=Ucam.user.password",
                                params);

                        int criticals = 0;
                        String strMessage = "获取验证码失败！";
                        if (!TextUtils.isEmpty(returnString) && returnString.length()>4) {
                            try {
                                JSONObject jsonObject = new JSONObject(returnString);
                                criticals = jsonObject.optInt("code");
                                strMessage = jsonObject.optString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        final String finalMsg = strMessage;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Failure cancels the pending reset tick and restores the reset code
                        // button right away.
                        if (criticals != 1) {
                            mHandler.removeMessages(4);
                            mHandler.sendEmptyMessage(5);
                        }
                    }
                });
                break;
            }
            // Reset has no agreement check. It needs a valid account, a new password and the code,
            // and it sends type 2 to the same endpoint as the reset code request.
            case R.id.reset_sumbit:
                final String pphone3 = mResetUserName.getEditableText().toString();
                if (!isEmail(pphone3) && !isNumber(pphone3)) {
                    Toast.makeText(LoginActivity.this, "手机号/邮箱不合法", Toast.LENGTH_SHORT).show();
                    break;
                }
                final String ppass3 = mResetPassWord.getEditableText().toString();
                if (TextUtils.isEmpty(ppass3)){
                    Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                final String pcode3 = mResetVCode.getEditableText().toString();
                if (TextUtils.isEmpty(pcode3)){
                    Toast.makeText(LoginActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }

                // Disables the whole reset panel, including its code button and back link, until
                // the reply is handled.
                updateRest(false);
                HttpUtils.sThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, String> params = new HashMap<String, String>();
                        if (isEmail(pphone3)) {
                            params.put("email", pphone3);
                        } else if (isNumber(pphone3)) {
                            params.put("phone", pphone3);
                        }
                        params.put("password", ppass3);
                        params.put("code", pcode3);
                        params.put("type", "2");
                        String jsonString = HttpUtils.submitText(
                                "https://api.camera-service.example/?s=Ucam.user.password",
                                params);

                        int criticals = 0;
                        String strMessage = "未连接到网络， 注册失败！";
                        if (!TextUtils.isEmpty(jsonString) && jsonString.length()>4) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                criticals = jsonObject.optInt("code");
                                strMessage = jsonObject.optString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        final String finalMsg = strMessage;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                                updateRest(true);
                            }
                        });

                        // On success the login panel is shown directly, with no fade or
                        // cleanStatus, so the reset fields keep their text.
                        if (criticals == 1) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.community_user_login).setVisibility(View.VISIBLE);
                                    findViewById(R.id.community_user_regedit).setVisibility(View.GONE);
                                    findViewById(R.id.community_user_reset).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
                break;
        }
    }

    /**
     * Runs when a panel starts fading out. It removes pending ticks 2 and 4, empties the inputs of
     * all three panels, and re-enables their submit and code buttons. The next code request starts
     * a fresh countdown from 60.
     */
    public void cleanStatus() {
        mHandler.removeMessages(2);
        mHandler.removeMessages(4);
        mLoginUserName.getEditableText().clear();
        mLoginPassWord.getEditableText().clear();

        mRegeditUserName.getEditableText().clear();
        mRegeditPassWord.getEditableText().clear();
        mRegeditVCode.getEditableText().clear();

        mResetUserName.getEditableText().clear();
        mResetPassWord.getEditableText().clear();
        mResetVCode.getEditableText().clear();

        findViewById(R.id.login_sumbit).setEnabled(true);
        findViewById(R.id.regedit_getyanzhenma).setEnabled(true);
        findViewById(R.id.regedit_sumbit).setEnabled(true);
        findViewById(R.id.reset_getyanzhenma).setEnabled(true);
        findViewById(R.id.reset_sumbit).setEnabled(true);
    }

    /**
     * Toggles the login panel's inputs, submit and links, plus the WeChat and QQ entries. The
     * guest entry and password eye are not included.
     */
    public void updateLogin(boolean enable) {
        findViewById(R.id.login_username).setEnabled(enable);
        findViewById(R.id.login_password).setEnabled(enable);
        findViewById(R.id.login_sumbit).setEnabled(enable);
        findViewById(R.id.login_forget).setEnabled(enable);
        findViewById(R.id.login_regedit).setEnabled(enable);
        findViewById(R.id.wx_login).setEnabled(enable);
        findViewById(R.id.qq_login).setEnabled(enable);
    }

    /**
     * Toggles every control on the register panel, including its code button and the link back to
     * login.
     */
    public void updateRegedit(boolean enable) {
        findViewById(R.id.regedit_username).setEnabled(enable);
        findViewById(R.id.regedit_password).setEnabled(enable);
        findViewById(R.id.regedit_sumbit).setEnabled(enable);
        findViewById(R.id.regedit_yanzhenma).setEnabled(enable);
        findViewById(R.id.regedit_getyanzhenma).setEnabled(enable);
        findViewById(R.id.regedit_login).setEnabled(enable);
    }

    /**
     * Toggles every control on the reset panel, including its code button and the link back to
     * login.
     */
    public void updateRest(boolean enable) {
        findViewById(R.id.reset_username).setEnabled(enable);
        findViewById(R.id.reset_password).setEnabled(enable);
        findViewById(R.id.reset_sumbit).setEnabled(enable);
        findViewById(R.id.reset_yanzhenma).setEnabled(enable);
        findViewById(R.id.reset_getyanzhenma).setEnabled(enable);
        findViewById(R.id.reset_login).setEnabled(enable);
    }

    /**
     * Undoes the registrations from onCreate: the finish receiver and the ActivityManager entry.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mFinishReceiver);
        ActivityManager.get().finishActivity(this);
    }

    /**
     * QQ login returns through an activity result. Only the two QQ request codes are forwarded,
     * and Tencent.onActivityResultData delivers the result to loginListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Hz", "-->onActivityResult " + requestCode  + " resultCode=" + resultCode);
        // request codes used by the QQ login SDK
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets other components close this screen by broadcasting LOGIN_ACTION_FINISH. Other actions
     * are ignored.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOGIN_ACTION_FINISH.equals(action)) {
                finish();
            }
        }
    };

    /**
     * Back from the register or reset panel fades it out and returns to login instead of leaving.
     * The default back action runs only from the login panel.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.community_user_login).getVisibility() != View.VISIBLE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(500);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { cleanStatus(); }
                @Override public void onAnimationRepeat(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.community_user_login).setVisibility(View.VISIBLE);
                    findViewById(R.id.community_user_regedit).setVisibility(View.GONE);
                    findViewById(R.id.community_user_reset).setVisibility(View.GONE);
                    AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
                    alphaAnimation1.setDuration(500);
                    findViewById(R.id.community_user_login).startAnimation(alphaAnimation1);
                }
            });
            // The panel faded out is whichever of register or reset is visible; reset is taken
            // when register is not.
            if (findViewById(R.id.community_user_regedit).getVisibility() == View.VISIBLE) {
                findViewById(R.id.community_user_regedit).startAnimation(alphaAnimation);
            } else {
                findViewById(R.id.community_user_reset).startAnimation(alphaAnimation);
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * Empty or null input returns false before the regex runs.
     */
    public static boolean isEmail(String strEmail) {
        if (TextUtils.isEmpty(strEmail)) {
            return false;
        }

        String strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        return strEmail.matches(strPattern);
    }

    /**
     * Accepts exactly 11 characters, all ASCII digits. 12345678901 passes; 1234567890 (10 digits)
     * and 1234567890a fail.
     */
    public static boolean isNumber(String strPhone) {
        if (TextUtils.isEmpty(strPhone) || strPhone.length() != 11) {
            return false;
        }

        return strPhone.matches("[0-9]*");
    }

    /**
     * The agreement dialog comes back on every resume until it is accepted, including on return
     * from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!bAgreeRegedit) {
            showAcceptDialog();
        }
    }

    /**
     * Calls hideAcceptDialog first, so repeated resumes replace the dialog rather than stack new
     * ones.
     */
    public void showAcceptDialog() {
        hideAcceptDialog();

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_accept, null);
        TextView title = (TextView)view.findViewById(R.id.dialog_title);
        TextView bt1 = (TextView)view.findViewById(R.id.dialog_bt1);
        TextView bt2 = (TextView)view.findViewById(R.id.dialog_bt2);

        // The web view shows the agreement text from the server inside the dialog.
        WebView webview = (WebView)view.findViewById(R.id.suport_webview);
        webview.setBackgroundColor(R.drawable.dialog_bg);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        // If the remote agreement page fails to load, the bundled asset copy is loaded instead.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                webview.loadUrl("file:///android_asset/yhxy.html");
            }
        });
        webview.loadUrl("https://api.camera-service.example/ucam/ddyhxy.html?productid=100001");

        title.setText(R.string.prompt_accept_title);
        bt1.setText(R.string.prompt_cancel);
        bt2.setText(R.string.prompt_accept);
        // Declining closes the whole login screen. Accepting sets the flag, persists it, ticks the
        // login-panel icon and dismisses the dialog.
        bt1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); mAcceptDialog.dismiss(); } });
        bt2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            bAgreeRegedit = true;
            ((ImageView)findViewById(R.id.ddcl_login_xkxy_check)).setImageResource(R.drawable.ic_check_yes);
            AppPreference.get().setUserAgreement(true);
            mAcceptDialog.dismiss();
        }});

        // The dialog is shown before its view and size are set. It is made non-cancelable so back
        // presses and outside taps cannot skip the choice.
        mAcceptDialog = new AlertDialog.Builder(this).create();
        mAcceptDialog.show();
        mAcceptDialog.setCancelable(false);
        mAcceptDialog.setContentView(view);
        WindowManager.LayoutParams params = mAcceptDialog.getWindow().getAttributes();
        // Width and height are 7/8 of the screen in pixels; for example, a 1080 px wide display
        // gives 1080*7/8 = 945 px.
        params.width = getResources().getDisplayMetrics().widthPixels*7/8;
        params.height = getResources().getDisplayMetrics().heightPixels*7/8;
        mAcceptDialog.getWindow().setAttributes(params);
    }

    /**
     * Only a showing dialog is dismissed and cleared. A dialog already dismissed by its buttons
     * keeps its reference until the next showAcceptDialog replaces it.
     */
    public void hideAcceptDialog() {
        if (mAcceptDialog != null && mAcceptDialog.isShowing()) {
            mAcceptDialog.dismiss();
            mAcceptDialog = null;
        }
    }
}
