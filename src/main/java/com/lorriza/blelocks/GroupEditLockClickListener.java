/*
 * Turns taps on GroupEditActivity's lock rows into selection changes. A lock whose BLE record is
 * not saved first goes to AccessVerificationActivity with request code 4, and
 * GroupEditActivity.onActivityResult toggles it on success; saved locks toggle at once. Long
 * presses do nothing.
 */
package com.lorriza.blelocks;

import android.content.Intent;
import android.view.View;

import com.lorriza.blelocks.group.LockWrapper;
import com.lorriza.blelocks.recycler.ItemClickListener;

class GroupEditLockClickListener implements ItemClickListener {
    
    final GroupEditActivity activity;


    GroupEditLockClickListener(GroupEditActivity a) {
        
        this.activity = a;
    }

    @Override
    public void onItemClick( View view, int position ) {

        LockWrapper lock = activity.adapter.getLock( position );

        // Verify access first; the selection is toggled on the result.
        if ( ! lock.getBleLock().isSaved() ) {

            Intent intent = new Intent( activity, AccessVerificationActivity.class );
            intent.putExtra( "lockAddress", lock.getMac() );
            activity.startActivityForResult( intent, 4 );
        }
        else {
            activity.adapter.toggleSelection( lock.getMac() );
        }

    }

    @Override
    public void onItemLongClick( View view, int position, float x, float y ) {

    }
}
