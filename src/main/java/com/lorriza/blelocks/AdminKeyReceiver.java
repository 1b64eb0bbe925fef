/*
 * Drives AdminActivity's admin-key write flow from broadcast results, acting on the activity's
 * fields and methods. An accepted admin key calls saveSettings(). A reported write success stores
 * the edited lock record and returns to the device scan screen. A rejected key, a disconnection or
 * a write error only informs the user with a toast and a log entry.
 */
package com.lorriza.blelocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorriza.blelocks.activities.DeviceScanActivity;
import com.lorriza.blelocks.app.App;

class AdminKeyReceiver extends BroadcastReceiver {

    final AdminActivity activity;

    AdminKeyReceiver(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The first three actions are matched ignoring case and the last two exactly; the chain is
        // else-if, so each broadcast takes at most one branch.
        if (intent.getAction().equalsIgnoreCase("ACTION_ADMIN_KEY_OK")) {
            Log.i("AdminActivity", "Admin Key OK");
            Log.i("AdminActivity", "Writing Admin Data...");
            activity.saveSettings();
        } else if (intent.getAction().equalsIgnoreCase("ACTION_ADMIN_KEY_NOT_OK")) {
            // Unlike the disconnect and write-result branches, a rejected key leaves the progress
            // dialog as it is.
            Toast.makeText(activity, "Error writing admin key. Please try again", Toast.LENGTH_SHORT).show();
            Log.i("AdminActivity", "Admin Key Error!!!");
        } else if (intent.getAction().equalsIgnoreCase("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
            try {
                if (activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            } catch (final Exception e) {
            }
            Toast.makeText(activity, "Lock was disconnected. Please try again", Toast.LENGTH_SHORT).show();
            Log.i("AdminActivity", "Lock Disconnected...");
        } else if (intent.getAction().equals("ACTION_ADMIN_KEYS_ERROR")) {
            Log.i("AdminActivity", "Admin Data Wiring Error!!!");
            try {
                if (!activity.isFinishing() && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            } catch (final Exception e) {

            }
            // This toast is built on the application context rather than on the activity.
            Toast.makeText(App.getInstance(), "Error in Writing", Toast.LENGTH_SHORT).show();
        } else if (intent.getAction().equals("ACTION_ADMIN_KEYS_SUCCESS")) {
            Log.i("AdminActivity", "Admin Data Writted Successfully");
            try {
                if (!activity.isFinishing() && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            } catch (final Exception e) {

            }
            // The lock is stored only after the lock confirms the write, using the edited fields.
            // The delay byte is stored signed, so byte 0xC8 is stored as "-56".
            activity.lock.saveLockRecord(activity.nameEdit.getText().toString(),
                                   activity.lock.getAddress(),
                                   activity.lockKeyEdit.getText().toString(),
                                   activity.adminKeyEdit.getText().toString(),
                                   activity.lock.getLockType(),
                                   activity.delayByte + "");
            // CLEAR_TOP with SINGLE_TOP brings back an existing DeviceScanActivity in the task and
            // removes the screens above it, instead of stacking a new copy; finish() then closes
            // this activity.
            Intent scanIntent = new Intent(activity, DeviceScanActivity.class);
            scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(scanIntent);
            activity.finish();
        }
    }
}
