/*
 * Handles the broadcasts of an OtaActivity's update. An accepted admin key starts the lock's sync
 * task and begins listening for GATT disconnects. A rejected key or a disconnect re-enables the
 * update button and clears the updating flag. Progress broadcasts move the bar until the finished
 * flag arrives. On completion the new version is recorded on the lock, and two seconds later, if
 * the screen is still open, AdminActivity opens with the lock's old credentials, the lock is reset
 * to the default key and code, its record is saved and the OTA screen closes.
 */
package com.lorriza.blelocks.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

import com.lorriza.blelocks.AdminActivity;
import com.lorriza.blelocks.R;

class OtaReceiver extends BroadcastReceiver {
    final OtaActivity otaActivity;

    OtaReceiver(OtaActivity activity) {
        otaActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Actions are compared without regard to case.
        if (action.equalsIgnoreCase("ACTION_ADMIN_KEY_OK")) {
            otaActivity.lock.runSyncTask();
            // Adds the disconnect action to the same receiver, so disconnects are only heard after
            // the admin key has been accepted.
            otaActivity.registerReceiver(otaActivity.receiver, new IntentFilter("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
        } else if (action.equalsIgnoreCase("ACTION_ADMIN_KEY_NOT_OK")) {
            otaActivity.updateButton.setEnabled(true);
            otaActivity.updateButton.setText(R.string.ota_update);
            otaActivity.updating = false;
            Toast.makeText(otaActivity, "OTA Update Failed. Please try again", Toast.LENGTH_SHORT).show();
        } else if (action.equalsIgnoreCase("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
            otaActivity.updateButton.setEnabled(true);
            otaActivity.updateButton.setText(R.string.ota_update);
            otaActivity.updating = false;
            Toast.makeText(otaActivity, "Lock was disconnected", Toast.LENGTH_SHORT).show();
        } else if (action.equalsIgnoreCase("ACTION_OTA_UPDATE_PROGRESS")) {
            boolean isDone = intent.getBooleanExtra("isFinished", false);
            int progress = intent.getIntExtra("progress", 0);
            // A missing isFinished extra counts as not finished, and a missing progress extra
            // counts as 0.
            if (isDone) {
                otaActivity.progressValueView.setText("100%");
                otaActivity.updateButton.setText(R.string.ota_updated);
                String version = "180313.0";
                otaActivity.lock.setInfo(version);
                otaActivity.updating = false;
                // The Handler binds to the thread that runs onReceive, which is the main thread
                // for a receiver registered without a handler.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    // Skips the hand-off if the screen is already finishing when the 2000 ms wait
                    // ends.
                    if (!otaActivity.isFinishing()) {
                        // These extras are read before the defaults below overwrite the key and
                        // code, so AdminActivity receives the credentials from before the update.
                        final Intent adminIntent = new Intent(otaActivity, AdminActivity.class);
                        adminIntent.putExtra("lockName", otaActivity.lock.getName());
                        adminIntent.putExtra("lockAccessCode", otaActivity.lock.getAccessKey());
                        adminIntent.putExtra("lockAdminCode", otaActivity.lock.getAccessCode());
                        adminIntent.putExtra("lockAddress", otaActivity.lock.getAddress());
                        adminIntent.putExtra("autoUpdate", true);
                        // update to default key and code
                        otaActivity.lock.setAccessKey("1234");
                        otaActivity.lock.setAccessCode("123456");
                        otaActivity.lock.saveLockRecord(
                                otaActivity.lock.getName(),
                                otaActivity.lock.getAddress(),
                                otaActivity.lock.getAccessKey(),
                                otaActivity.lock.getAccessCode(),
                                otaActivity.lock.getLockType(),
                                otaActivity.lock.getDelayText()
                        );
                        otaActivity.startActivity(adminIntent);
                        Toast.makeText(otaActivity, "Setting lock info", Toast.LENGTH_SHORT).show();
                        otaActivity.finish();
                    }
                }, 2000);
            } else {
                otaActivity.updateProgress(progress);
            }
        }

    }
}
