/*
 * Shows a short toast, using text from the activity's string resources, and logs a line when the
 * history-read broadcast arrives. Any other action is ignored.
 */
package com.lorriza.blelocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

class HistoryReadReceiver extends BroadcastReceiver{

    final LockDetailActivity activity;

    HistoryReadReceiver(LockDetailActivity activity){
        this.activity=activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(AppConstants.ACTION_HISTORY_READ)){
            Toast.makeText(context,activity.getString(R.string.lock_detail_reading_history_toast),Toast.LENGTH_SHORT).show();
            Log.i(AppConstants.LOGTAG_LOCKDETAIL, "Reading history");
        }
    }
}
