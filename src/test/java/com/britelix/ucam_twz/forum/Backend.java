package com.britelix.ucam_twz.forum;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.utils.HttpUtils;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;

/** For the share and cloud tests: the backend stand-in from its seed, a logged-in user, waiting for the app's threads. */
class Backend {

    /** Starts the stand-in from its seed data and logs the user in as the login screen does. */
    static void logIn(Context context, String user) throws Exception {
        BackendServer.start();
        BackendServer.reset();
        JSONObject r = call("http://api.camera-service.example/?s=Ucam.login.login", "username", user, "password", "123456");
        assertEquals(1, r.getInt("code"));
        AppPreference.get().setUserId(r.getString("user_id"));
        AppPreference.get().setUserName(r.getString("user_name"));
        AppPreference.get().setUserToken(r.getString("user_token"));
    }

    static JSONObject call(String url, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(HttpUtils.submitText(url, params));
    }

    /** Runs the main looper (and its clock, for frames and delayed posts) until the condition holds (the app's work runs on its pool threads). */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
