/*
 * Application subclass that, on creation, starts crash reporting and analytics, registers an
 * activity lifecycle tracker, initialises shared components and opens the lock database, then
 * exposes them through a static singleton. Other code reaches it through getInstance() and the
 * static preferences field, and both stay null until onCreate has run.
 */
package com.lorriza.blelocks.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorriza.blelocks.components.AppComponents;
import com.lorriza.blelocks.database.LockDatabase;
import com.lorriza.blelocks.lifecycle.ActivityLifecycleTracker;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.acra.ACRA;

public class App extends MultiDexApplication {

    public static SharedPreferences preferences;
    private static App instance;
    private FirebaseAnalytics analytics;
    public LockDatabase bleManager;

    public static synchronized App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        instance = this;

        analytics = FirebaseAnalytics.getInstance(this);

        ACRA.init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

        AppComponents.getInstance().init(getApplicationContext());

        bleManager = new LockDatabase(getApplicationContext());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public List getDevices() {
        return bleManager.getSortedEntries();
    }

    /**
     * Logs a Firebase view-item event. A null identifier leaves the item id out of the bundle. Any
     * exception is swallowed so logging never reaches the caller, for example the one thrown when
     * this runs before onCreate has set analytics.
     */
    public void logViewItem(String identifier, String name, String content) {
        try {
            Bundle params = new Bundle();
            if (identifier != null) params.putString(FirebaseAnalytics.Param.ITEM_ID, identifier);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            params.putString("content", content);

            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        } catch (Exception ignored) {
        }
    }

}
