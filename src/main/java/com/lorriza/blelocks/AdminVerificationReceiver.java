/*
 * Handles the result of an admin code check for AdminVerificationActivity. A valid admin code is
 * stored as the lock's access code, the lock is saved, and the lock address goes back as an OK
 * result. An invalid code clears both the stored code and the typed code. A blocked lock sets
 * lockBlocked for 30 seconds. Every branch logs the attempt through App and dismisses the progress
 * dialog when it is showing and the activity is not finishing.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lorriza.blelocks.app.App;

class AdminVerificationReceiver extends BroadcastReceiver {

    final AdminVerificationActivity activity;

    AdminVerificationReceiver(AdminVerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("ACTION_ADMIN_KEY_OK")) {
            App.getInstance().logViewItem(activity.lock.getAddress(),"Validate Admin Code","success");
            Log.w("Lock", "OK");
            try {
                if (!activity.isFinishing() && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            } catch (final Exception e) {

            }
            // The code the user typed becomes the lock's access code, and it is set before
            // saveLock() so that the saved lock includes it.
            activity.lock.setAccessCode(activity.codeInput.getText().toString());
            activity.lock.saveLock();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("lockAddress", activity.lockAddress);
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        } else if (intent.getAction().equals("ACTION_ADMIN_KEY_NOT_OK")) {
            App.getInstance().logViewItem(activity.lock.getAddress(),"Validate Admin Code","invalid code");
            try {
                if (!activity.isFinishing() && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            } catch (final Exception e) {

            }
            // Clearing both the stored code and the input field means a rejected code is neither
            // kept on the lock nor left in the field to resubmit.
            activity.lock.setAccessCode("");
            activity.codeInput.setText("");
            Toast.makeText(activity, activity.getString(R.string.invalid_code), Toast.LENGTH_SHORT).show();
            Log.w("Lock", "NOT OK");
        } else if (intent.getAction().equals("ACTION_LOCK_STATE_BLOCKED")) {
            App.getInstance().logViewItem(activity.lock.getAddress(),
                                          "Validate Admin Code",
                                          "locl blocked " + activity.lock.lockBlockDelay);
            activity.lockBlocked = true;
            try {
                if (!activity.isFinishing() && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            } catch (final Exception e) {

            }
            Log.w("Lock", "Blocked");
            // The message uses the intent's lockBlockDelay extra, which is 0 when absent, while
            // the log entry above reads the lock's own field.
            final int blockDelay = intent.getIntExtra("lockBlockDelay", 0);
            final String message = String.format(activity.getString(R.string.admin_verification_blocked_message),
                                                 blockDelay);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            // Release the block after 30 seconds
            Handler handler = new Handler();
            Runnable r = () -> activity.lockBlocked = false;
            // The block is released after a fixed 30000 ms, independent of blockDelay.
            handler.postDelayed(r, 30000);
            Log.w("Lock", "Blocked");
        }
    }
}
