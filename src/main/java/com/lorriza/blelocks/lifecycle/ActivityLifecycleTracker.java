/*
 * Implements the Application callbacks for activity lifecycle events and writes one debug log line
 * per event, such as "DeviceScanActivity started". It keeps no state, so once it is registered
 * with the Application a single instance can watch every activity.
 */
package com.lorriza.blelocks.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs each lifecycle step of every activity in the app.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * All lines share this tag, so the log can be filtered down to lifecycle events alone.
     */
    private static final String TAG = "PS::LIFECYCLE";

    private void log(Activity activity, String step) {
        // The simple class name leaves out the package, which keeps each line short.
        Log.d(TAG, String.format("%s %s", activity.getClass().getSimpleName(), step));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        log(activity, "saving state");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "destroyed");
    }
}
