package com.britelix.ucam_twz.forum;

import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.utils.HttpUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

/** Test helper: the backend stand-in with fresh seed data, a seeded user logged in, and waiting for the app. */
final class ForumBackend {
    private ForumBackend() {
    }

    /** A call to the stand-in, fields given as name, value, name, value... */
    static JSONObject call(String s, String... kv) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return new JSONObject(HttpUtils.submitText("http://api.forum.example/?s=" + s, p));
    }

    /** Fresh seed data, and the preferences the login screen and the main tabs store for this user. */
    static void login(String user) throws Exception {
        // frames run as the clock moves (a list's smooth scroll would otherwise spin in one idle)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        BackendServer.start();
        BackendServer.reset();
        JSONObject me = call("Ucam.login.login", "username", user, "password", "123456", "product_id", "100001");
        AppPreference.get().setUserId(me.getString("user_id"));
        AppPreference.get().setUserName(me.getString("user_name"));
        AppPreference.get().setUserToken(me.getString("user_token"));
        JSONObject rights = call("Ucam.login.userrights", "user_id", me.getString("user_id"), "product_id", "100001");
        AppPreference.get().setCommendpost(rights.optInt("commend_post") == 1);
        AppPreference.get().setDeletepost(rights.optInt("del_post") == 1);
    }

    /** Runs the main looper (and its clock) until the condition holds, while the app's threads work. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The row at this position, bound by the list's adapter as the list would. */
    static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static int count(AbsListView list) {
        ListAdapter a = list.getAdapter();
        return a == null ? 0 : a.getCount();
    }

    /** Pulls a MaterialRefreshLayout down (refresh) or up (load more) by touch, past its trigger. */
    static void pull(ViewGroup refresh, boolean down) {
        View content = refresh.getChildAt(0);
        // a pull starts at the list's end: the top for a refresh, the bottom for more
        for (int i = 0; i < 200 && content.canScrollVertically(down ? -1 : 1); i++) {
            ((AbsListView) content).scrollListBy(down ? -100 : 100);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        float dy = (down ? 1 : -1) * 300 * refresh.getResources().getDisplayMetrics().density;
        float y = down ? 10 : 400;
        long t = SystemClock.uptimeMillis();
        touch(refresh, t, MotionEvent.ACTION_DOWN, y);
        touch(refresh, t, MotionEvent.ACTION_MOVE, y + dy / 10);
        touch(refresh, t, MotionEvent.ACTION_MOVE, y + dy);
        touch(refresh, t, MotionEvent.ACTION_UP, y + dy);
    }

    private static void touch(View v, long t, int action, float y) {
        MotionEvent e = MotionEvent.obtain(t, t, action, 50, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
