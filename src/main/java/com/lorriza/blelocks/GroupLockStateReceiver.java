/*
 * Redraws GroupDetailsActivity's list whenever an "ACTION_LOCK_STATE_UPDATED" broadcast arrives.
 */
package com.lorriza.blelocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GroupLockStateReceiver extends BroadcastReceiver {

    final GroupDetailsActivity activity;

    GroupLockStateReceiver(GroupDetailsActivity a) {

        this.activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Refresh the list when a lock state changes
        if ( ! ( action.equals( "ACTION_LOCK_STATE_UPDATED" ) ) || ( activity.adapter == null ) ) {
            return;
        }

        activity.adapter.notifyDataSetChanged();
    }
}
