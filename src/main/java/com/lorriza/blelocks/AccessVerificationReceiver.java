/*
 * Reacts to lock-state broadcasts while an access code is being checked, and updates the owning
 * AccessVerificationActivity through its fields. Each of the three handled actions logs the
 * attempt through App, then dismisses the activity's progress dialog if it is still showing. A
 * good code returns the lock address as an OK result and finishes the activity. A bad code only
 * shows a toast, so the activity stays open for another try. A blocked lock sets inputLocked and
 * clears it again after 30 seconds.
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

class AccessVerificationReceiver extends BroadcastReceiver {

    final AccessVerificationActivity activity;

    AccessVerificationReceiver(AccessVerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("APP3", "action: " + intent.getAction());
        // The three checks are separate ifs rather than else-if, but they compare against distinct
        // action strings, so at most one branch runs per broadcast.
        if (intent.getAction().equals("ACTION_LOCK_STATE_OK")) {
            App.getInstance().logViewItem(activity.lock.getAddress() , "Validate Access Code" , "success");
            Log.w("Lock", "OK");
            try {
                // The dialog is touched only while the activity is not finishing, and any
                // exception from it is swallowed so that the result and finish still happen.
                if (!activity.isFinishing() && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            } catch (final Exception e) {

            }
            // The caller gets the activity's lockAddress field back, not the address read from
            // lock.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("lockAddress", activity.lockAddress);
            activity.setResult(Activity.RESULT_OK,resultIntent);
            activity.finish();
        }

        if (intent.getAction().equals("ACTION_LOCK_STATE_NOT_OK")) {
            App.getInstance().logViewItem(activity.lock.getAddress(),
                        "Validate Access Code",
                        "invalid code");
            Toast.makeText(activity, activity.getString(R.string.invalid_code), Toast.LENGTH_SHORT)
                 .show();

            try {
                if (!activity.isFinishing() && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            } catch (final Exception e) {

            }
            Log.w("Lock", "NOT OK");
        }

        if (intent.getAction().equals("ACTION_LOCK_STATE_BLOCKED")) {
            App.getInstance().logViewItem(activity.lock.getAddress(),
                        "Validate Access Code",
                            "lock blocked " + activity.lock.lockBlockDelay);
            // Input stays locked until the delayed runnable at the end of this branch runs.
            activity.inputLocked = true;
            try {
                if (!activity.isFinishing() && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            } catch (final Exception e) {

            }
            // The toast shows the lockBlockDelay extra, which is 0 when absent, while the log
            // entry above uses lock.lockBlockDelay.
            final int blockDelay = intent.getIntExtra("lockBlockDelay", 0);
            final String message = String.format(activity.getString(R.string.access_verification_blocked_message), blockDelay);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            Log.w("Lock", "Blocked");

            // Release the input block after 30 seconds
            Handler handler = new Handler();
            Runnable r = () -> activity.inputLocked = false;
            // The release time is a fixed 30000 ms, whatever blockDelay says; the no-argument
            // Handler posts to the looper of the thread running onReceive.
            handler.postDelayed(r, 30000);
        }
    }
}
