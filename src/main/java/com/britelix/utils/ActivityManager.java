/*
 * Holds one lazily created shared instance with the list of activities that registered themselves.
 * Every change to the list happens under the instance's lock, while finish calls are made outside
 * it, after the list has been updated.
 */
package com.britelix.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own stack of open activities: each one adds itself in onCreate and leaves in onDestroy.
 */
public class ActivityManager {

    private static ActivityManager sInstance;
    private final List<Activity> mActivities = new ArrayList<Activity>();

    public static synchronized ActivityManager get() {
        if (sInstance == null) {
            sInstance = new ActivityManager();
        }
        return sInstance;
    }

    public synchronized void addActivity(Activity activity) {
        // Null and duplicates are ignored, so adding the same activity a second time changes
        // nothing.
        if (activity != null && !mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }

    /** Removes the activity from the stack and finishes it if it isn't finishing already. */
    public void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (this) {
            mActivities.remove(activity);
        }
        // When this is called from onDestroy after the activity has already been finished,
        // isFinishing is true and no second finish is made.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Finishes every stacked activity whose class is not keep. */
    public void finishOthersActivity(Class<?> keep) {
        List<Activity> others = new ArrayList<Activity>();
        synchronized (this) {
            for (Activity activity : mActivities) {
                // Compares exact classes only, so a subclass of keep is finished as well.
                if (activity.getClass() != keep) {
                    others.add(activity);
                }
            }
            // The others are removed together under the lock, then finished outside it.
            mActivities.removeAll(others);
        }
        for (Activity activity : others) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
