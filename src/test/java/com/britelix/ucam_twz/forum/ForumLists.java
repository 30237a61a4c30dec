/*
 * Gives the forum tests a way to read list rows, count them, switch pages and pull to refresh the
 * way a person would. Rows are built straight from the adapter, so reading one needs no scrolling.
 * showPage first waits for a page's initial load, then for the reload its tab starts, including
 * every HTTP task still running. pull scrolls the list to the right end and then sends a drag of
 * touch events to the refresh layout, with frames running as the clock moves.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.waitFor;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.britelix.utils.HttpUtils;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Test helper: the forum's lists, their rows read and pulled as a person does. */
final class ForumLists {
    /**
     * Only static helpers: the class is never instantiated.
     */
    private ForumLists() {
    }

    /** The row at this position, bound by the list's adapter as the list would. */
    static View row(AbsListView list, int position) {
        // With no view to reuse, each call builds a new row from the adapter's current data, so a
        // test reading a row twice sees any change made in between.
        return list.getAdapter().getView(position, null, list);
    }

    static int count(AbsListView list) {
        ListAdapter a = list.getAdapter();
        // A list that has no adapter yet counts as 0 rows, so waits can start before the first
        // load.
        return a == null ? 0 : a.getCount();
    }

    /** Taps a forum page's tab, which reloads the page it loaded at start, and waits for the reloaded rows. */
    static void showPage(Activity act, int tab, AbsListView list, int rows) {
        // The initial load has to land first; otherwise it could be taken for the reload the tab
        // starts.
        waitFor(() -> count(list) == rows);
        Object first = list.getItemAtPosition(0);
        act.findViewById(tab).performClick();
        // The reload is recognised by a different object at position 0, since the rows can be
        // equal in number and content.
        waitFor(() -> count(list) == rows && list.getItemAtPosition(0) != first);
        // the tab can start the reload twice (the page change and the tab update): let every load land
        waitFor(() -> ((ThreadPoolExecutor) HttpUtils.sThreadPool).getActiveCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    /** Pulls a MaterialRefreshLayout down (refresh) or up (load more) by touch, past its trigger. */
    static void pull(ViewGroup refresh, boolean down) {
        // frames run as the clock moves (the list's smooth scroll after more is loaded would otherwise spin in one idle)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        View content = refresh.getChildAt(0);
        // a pull starts at the list's end: the top for a refresh, the bottom for more
        for (int i = 0; i < 200 && content.canScrollVertically(down ? -1 : 1); i++) {
            ((AbsListView) content).scrollListBy(down ? -100 : 100);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // The drag is 300 dp in pixels, downwards for a refresh and upwards for more; at density
        // 1.5 that is 450 px.
        float dy = (down ? 1 : -1) * 300 * refresh.getResources().getDisplayMetrics().density;
        // A refresh starts near the top of the layout and a load-more near the bottom, where the
        // pull begins in each case.
        float y = down ? 10 : 400;
        long t = SystemClock.uptimeMillis();
        touch(refresh, t, MotionEvent.ACTION_DOWN, y);
        // A first small step starts the drag before the full move takes it past the trigger.
        touch(refresh, t, MotionEvent.ACTION_MOVE, y + dy / 10);
        touch(refresh, t, MotionEvent.ACTION_MOVE, y + dy);
        touch(refresh, t, MotionEvent.ACTION_UP, y + dy);
    }

    private static void touch(View v, long t, int action, float y) {
        // All events are sent at the same x of 50 with the same timestamp; only y and the action
        // change.
        MotionEvent e = MotionEvent.obtain(t, t, action, 50, y, 0);
        v.dispatchTouchEvent(e);
        // Each event is recycled once dispatched, returning it to MotionEvent's pool.
        e.recycle();
    }
}
