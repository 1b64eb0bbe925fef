/*
 * Handles two broadcasts for the lock detail screen. On history-updated it copies the session's
 * historyList into the activity's history list and redraws the adapter. On lock-update-OK it shows
 * a toast and hides the progress indicator.
 */
package com.lorriza.blelocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

class HistoryUpdateReceiver extends BroadcastReceiver {

    final LockDetailActivity activity;

    HistoryUpdateReceiver(LockDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(AppConstants.ACTION_HISTORY_UPDATED)) {
            // The list is cleared, refilled and announced to the adapter on the UI thread, because
            // the adapter that draws it must be notified there.
            activity.runOnUiThread(() -> {
                activity.history.clear();
                activity.history.addAll(activity.lock.historyList);
                Log.w("List Size", "Size" + activity.history.size());
                activity.historyAdapter.notifyDataSetChanged();
            });
        }
        // This is a separate check, not an else branch, but one intent carries one action, so at
        // most one branch runs.
        if (action.equals(AppConstants.ACTION_LOCK_UPDATE_OK)){
            Toast.makeText(activity.getApplication(), "Lock Updated Successfully", Toast.LENGTH_SHORT).show();
            activity.setProgressVisible(false);
        }
    }
}
