/*
 * Caches the views of one device row for UnlockAdapter, found by id once at creation: the name,
 * three status icons, the unreachable notice and the unlock area. UnlockAdapter inflates the same
 * row layout as DeviceAdapter, so that layout must also hold a LinearLayout with the
 * unreachable_lock id.
 */
package com.lorriza.blelocks.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorriza.blelocks.R;

public class UnlockViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameText;
    public final ImageView batteryIcon;
    public final ImageView doorStatusIcon;
    public final ImageView lockStatusIcon;
    public final LinearLayout unreachableLayout;
    public final LinearLayout unlockLayout;

    public UnlockViewHolder(View itemView){
        super(itemView);

        nameText = (TextView) itemView.findViewById(R.id.device_name);
        batteryIcon = (ImageView) itemView.findViewById(R.id.pic_bat);
        doorStatusIcon = (ImageView) itemView.findViewById(R.id.pic_door_status);
        lockStatusIcon = (ImageView) itemView.findViewById(R.id.pic_lock_status);
        unreachableLayout = (LinearLayout) itemView.findViewById(R.id.unreachable_lock);
        unlockLayout = (LinearLayout) itemView.findViewById(R.id.unlock_action_layout);
    }

}
