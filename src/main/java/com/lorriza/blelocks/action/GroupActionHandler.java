/*
 * Handles lock groups: selecting one refreshes its status and opens GroupDetailsActivity keyed by
 * the group name, while unlocking casts the status to LockGroup and opens the whole group.
 */
package com.lorriza.blelocks.action;

import android.app.Activity;
import android.content.Intent;

import com.lorriza.blelocks.GroupDetailsActivity;
import com.lorriza.blelocks.data.BatteryStatus;
import com.lorriza.blelocks.group.LockGroup;

public class GroupActionHandler extends ActionHandler {

    public GroupActionHandler(final Activity activity) {
        super(activity);
    }

    @Override
    public void onSelect(final BatteryStatus status) {
        status.refresh();
        final Intent intent = new Intent(activity, GroupDetailsActivity.class);
        intent.putExtra("groupName", status.getKey());
        activity.startActivity(intent);
    }

    @Override
    public void onUnlock(final BatteryStatus status) {
        // The cast throws ClassCastException if the status passed in is not a LockGroup.
        final LockGroup  lockGroup = (LockGroup) status;
        lockGroup.openGroup();
    }

    @Override
    public void onUnlockIgnoringBattery(final BatteryStatus status) {
        // Battery level is never checked for groups, so both unlock entry points behave the same.
        onUnlock(status);
    }
}
