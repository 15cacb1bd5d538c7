/*
 * Keeps a process-wide record of activities through the framework's lifecycle callbacks. Each
 * created activity is added as a weak reference and dropped again when it is destroyed, while the
 * most recently resumed one is kept as current. exit() finishes every activity still alive and
 * resets the singleton.
 */
package com.qs.baseframe;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily on the first instance() call; exit() sets it back to null, so a later call
     * builds a fresh, empty object.
     */
    private static ActivityLifecycle lifecycle = null;
    private WeakReference<Activity> current;
    private ArrayList<WeakReference<Activity>> activities = new ArrayList<>();

    private ActivityLifecycle() {
    }

    public static ActivityLifecycle instance() {
        if (lifecycle == null)
            lifecycle = new ActivityLifecycle();
        return lifecycle;
    }

    /**
     * Returns the last resumed activity. Pausing does not clear it, so it may be in the
     * background. It is null before any resume or once the activity has been collected.
     */
    public Activity current() {
        return current == null ? null : current.get();
    }

    public void exit() {
        Iterator<WeakReference<Activity>> refActivitieIter = activities.iterator();
        while (refActivitieIter.hasNext()) {
            WeakReference<Activity> weakReference = refActivitieIter.next();
            if (weakReference.get() == null)
                continue;
            weakReference.get().finish();
        }
        activities.clear();
        lifecycle = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(new WeakReference<>(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Collected from the end so removal by index stays valid
        ArrayList<Integer> removeIndexes = new ArrayList<>();
        for (int i = activities.size() - 1; i >= 0; --i) {
            WeakReference<Activity> reference = activities.get(i);
            // Also prunes entries whose activity was already garbage-collected, not just the one
            // being destroyed.
            if (reference.get() == null || reference.get() == activity) {
                removeIndexes.add(i);
            }
        }
        for (int removeIndex : removeIndexes) {
            activities.remove(removeIndex);
        }
    }
}
