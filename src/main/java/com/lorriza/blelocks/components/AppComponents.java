/*
 * Keeps one SharedPreferences object for the whole process and reads and writes boolean flags in
 * it. init opens the default preferences and seeds the first_time flag. getBoolean and putBoolean
 * both use the field that init sets, so calling either one before init throws a
 * NullPointerException.
 */
package com.lorriza.blelocks.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Process-wide holder of the app's preferences. init must run first, as App.onCreate does.
 */
public class AppComponents {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AppComponents instance = new AppComponents();

    private SharedPreferences preferences;

    public static AppComponents getInstance() {
        return instance;
    }

    /**
     * Opens the preferences and marks the first start, so SplashActivity shows onboarding once.
     */
    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is seeded only when the key is absent, so a false stored on a later start is
        // kept.
        if (!preferences.contains("first_time")) {
            putBoolean("first_time", true);
        }
    }

    // false when the key has no value
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getBoolean that follows already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }
}
