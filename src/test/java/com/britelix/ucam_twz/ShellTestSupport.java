package com.britelix.ucam_twz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.britelix.utils.HttpUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Waits for the app's worker threads (calls to the backend stand-in) while running the main looper. */
final class ShellTestSupport {
    private ShellTestSupport() {
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs in through the backend stand-in and stores the session as LoginActivity does. */
    static void loginAs(String name) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", name);
        params.put("password", "123456");
        params.put("product_id", "100001");
        JSONObject json = new JSONObject(HttpUtils.submitText("http://api.camera-service.example/?s=Ucam.login.login", params));
        AppPreference pref = AppPreference.get();
        pref.setUserAgreement(true);
        pref.setUserId(json.getString("user_id"));
        pref.setUserName(json.getString("user_name"));
        pref.setUserToken(json.getString("user_token"));
        pref.setUserImg(json.getString("user_avatar"));
        pref.setLoginTime(System.currentTimeMillis() / 1000);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
