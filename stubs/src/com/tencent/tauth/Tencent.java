// Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (the SDK is not served here).
// There is no QQ on this phone: login and share answer onError through the listener, and the
// session is never valid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

    private static final int ERROR_NO_QQ = -6;
    private static final String MSG_NO_QQ = "未安装QQ！";

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    }

    public boolean isQQInstalled(Context context) {
        return false;
    }

    public boolean isSessionValid() {
        return false;
    }

    public void login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        notAvailable(listener);
    }

    public void logout(Context context) {
    }

    public void setAccessToken(String token, String expires) {
    }

    public void setOpenId(String openId) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        notAvailable(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        notAvailable(listener);
    }

    private void notAvailable(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_NO_QQ, MSG_NO_QQ));
        }
    }
}
