/*
 * Shared helpers for the Robolectric tests. waitFor runs the main looper while real time passes,
 * so work the app does on its own threads and posts back gets done. backend starts and resets
 * BackendServer, and loginAs logs a seeded user in over HTTP and stores the session in
 * AppPreference. openMain launches MainTabActivity with the guest flag, and the rest fetch the
 * next started intent or a resource string.
 */
package com.britelix.ucam_twz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.britelix.utils.HttpUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.BackendServer;

/** For every test: the backend stand-in, a logged-in user, the main screen, and waiting for the app's worker threads. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper (and its clock, in step with real time) until the condition holds, at most ms. */
    public static void waitFor(long ms, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (done.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which the catch below wraps in another one;
                    // the latest toast is included as a hint.
                    fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Also turns an exception thrown by the condition or an interrupted sleep into a test
            // failure.
            throw new AssertionError(e);
        }
    }

    public static void waitFor(Callable<Boolean> done) {
        // Defaults to a 20-second limit.
        waitFor(20000, done);
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static Intent nextStarted() {
        // Consumes the intent; returns null when no activity has been started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The backend stand-in, with its seed data. */
    public static void backend() {
        BackendServer.start();
        // Resetting after starting means each test begins from the seed data, even with the server
        // left running by an earlier test.
        BackendServer.reset();
    }

    /** A call to the backend stand-in, fields given as name, value, name, value... */
    public static JSONObject call(String s, String... kv) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        // Names and values are taken two at a time: an odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        // The s parameter selects the backend method, and the response body must parse as a JSON
        // object.
        return new JSONObject(HttpUtils.submitText("http://api.camera-service.example/?s=" + s, p));
    }

    /** The backend stand-in from its seed, and a seeded user logged in: the session stored as LoginActivity stores it. */
    public static void loginAs(String name) throws Exception {
        backend();
        // The password and product id are used the same way for every seeded user.
        JSONObject json = call("Ucam.login.login", "username", name, "password", "123456", "product_id", "100001");
        AppPreference pref = AppPreference.get();
        pref.setUserAgreement(true);
        pref.setUserId(json.getString("user_id"));
        pref.setUserName(json.getString("user_name"));
        pref.setUserToken(json.getString("user_token"));
        pref.setUserImg(json.getString("user_avatar"));
        // The login time is stored in seconds, not milliseconds.
        pref.setLoginTime(System.currentTimeMillis() / 1000);
    }

    /** The main screen as the login screen opens it, with the storage permissions it asks for granted. */
    public static MainTabActivity openMain(boolean guest) {
        // Granted before setup so the screen finds them already granted when it checks during
        // creation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("guestuser", guest);
        return Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
    }
}
