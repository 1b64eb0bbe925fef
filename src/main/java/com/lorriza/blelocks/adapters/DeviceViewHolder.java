/*
 * Caches the six views of one device row, found by id once when the row is inflated, so
 * DeviceAdapter can update them on each bind without searching the view tree. The fields are
 * package-private and final.
 */
package com.lorriza.blelocks.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorriza.blelocks.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder {

    final ImageView batteryIcon;
    final ImageView lockStatusIcon;
    final ImageView doorStatusIcon;
    final ImageView groupIcon;
    final TextView nameText;
    final LinearLayout unlockLayout;

    public DeviceViewHolder(View itemView) {
        super(itemView);

        batteryIcon = (ImageView) itemView.findViewById(R.id.pic_bat);
        lockStatusIcon = (ImageView) itemView.findViewById(R.id.pic_lock_status);
        doorStatusIcon = (ImageView) itemView.findViewById(R.id.pic_door_status);
        groupIcon = (ImageView) itemView.findViewById(R.id.pic_group);
        nameText = (TextView) itemView.findViewById(R.id.device_name);
        // The row layout must hold a LinearLayout under this id, or the cast throws
        // ClassCastException.
        unlockLayout = (LinearLayout) itemView.findViewById(R.id.unlock_action_layout);
    }
}
