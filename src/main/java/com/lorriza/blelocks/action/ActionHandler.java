/*
 * Base for handlers that react to selecting or unlocking an item represented by a BatteryStatus.
 * The constructor takes the LockDatabase from App's bleManager field, so the activity's
 * application must be an App.
 */
package com.lorriza.blelocks.action;

import android.app.Activity;

import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.data.BatteryStatus;
import com.lorriza.blelocks.database.LockDatabase;

public abstract class ActionHandler {

    protected final Activity activity;

    protected final LockDatabase repository;

    public ActionHandler(final Activity activity) {
        this.activity = activity;
        repository = ((App) activity.getApplication()).bleManager;
    }

    public abstract void onSelect(BatteryStatus battery);

    public abstract void onUnlockIgnoringBattery(BatteryStatus battery);

    public abstract void onUnlock(BatteryStatus battery);

}
