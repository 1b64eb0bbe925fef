/*
 * Reacts to lock-state broadcasts by showing a toast for the outcome, reopening
 * AccessVerificationActivity for the reported lock address when the code was rejected or the lock
 * is blocked, and then refreshing the scan activity's device list on the UI thread with the
 * manager's sorted entries and the activity's lock handlers.
 */
package com.lorriza.blelocks.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorriza.blelocks.AccessVerificationActivity;

class LockStateReceiver extends BroadcastReceiver {
    /**
     * Owning activity, which supplies the toast context, starts AccessVerificationActivity and
     * holds the device adapter and lock data used in the refresh.
     */
    final DeviceScanActivity scanActivity;

    LockStateReceiver(DeviceScanActivity activity) {
        scanActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("ACTION_LOCK_STATE_OK")) {
            Toast.makeText(scanActivity.context, "Lock Code OK", Toast.LENGTH_SHORT).show();
            Log.i("PS::BTBroadcastReceiver", "lock state OK");
        } else if (intent.getAction().equals("ACTION_LOCK_STATE_NOT_OK")) {
            Toast.makeText(scanActivity.context, "Wrong Code Entered. try again!", Toast.LENGTH_SHORT).show();
            Log.i("PS::BTBroadcastReceiver", "lock state NOT OK");
            String address = intent.getStringExtra("macAddress");
            Intent myintent = new Intent(scanActivity, AccessVerificationActivity.class);
            myintent.putExtra("lockAddress", address);
            scanActivity.startActivity(myintent);
        } else if (intent.getAction().equals("ACTION_LOCK_STATE_BLOCKED")) {
            // Defaults to 0 when the extra is absent, so the toast then reads "wait 0 minutes".
            int delay = intent.getIntExtra("lockBlockDelay", 0);
            Toast.makeText(scanActivity.context, "Lock blocked please wait " + delay + " minutes", Toast.LENGTH_SHORT).show();
            Log.i("PS::BTBroadcastReceiver", "lock blocked");
            Log.e("APP7", "DeviceScanActivity 2");
            String address = intent.getStringExtra("macAddress");
            Intent myintent = new Intent(scanActivity, AccessVerificationActivity.class);
            myintent.putExtra("lockAddress", address);
            scanActivity.startActivity(myintent);
        }
        // Runs for every action received, including one that matches none of the branches above.
        scanActivity.runOnUiThread(() -> scanActivity.deviceAdapter.updateDevices(scanActivity.app.bleManager.getSortedEntries(), scanActivity.lockHandlers));
    }
}
