/*
 * Lists a fixed array of locks in device rows and lets the user select or unlock each reachable
 * one through a single LockActionHandler built from the activity. A lock that exists gets a green
 * name, battery, door and lock icons, a visible unlock area and touch listeners. A lock that
 * doesn't gets a gray name, a hidden unlock area and the unreachable notice. The touch listeners
 * act only on ACTION_DOWN and consume that event.
 */
package com.lorriza.blelocks.adapters;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.action.LockActionHandler;
import com.lorriza.blelocks.data.battery.BatteryLevel;
import com.lorriza.blelocks.data.battery.BatteryLevelTable;
import com.lorriza.blelocks.group.LockWrapper;
import com.lorriza.blelocks.modes.DoorState;
import com.lorriza.blelocks.modes.DoorStateRegistry;
import com.lorriza.blelocks.modes.LockState;
import com.lorriza.blelocks.modes.LockStateRegistry;

public class UnlockAdapter extends RecyclerView.Adapter<UnlockViewHolder> {

    private final LockWrapper[] locks;
    private final Activity activity;
    /**
     * Shared by every row, so all select and unlock calls go through the same handler instance.
     */
    private final LockActionHandler lockManager;

    public UnlockAdapter(LockWrapper[] locks, Activity activity){
        this.locks = locks;
        this.activity = activity;
        lockManager = new LockActionHandler(activity);
    }

    @Override
    public UnlockViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.listitem_device, viewGroup, false);
        return new UnlockViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UnlockViewHolder holder, int i) {
        final LockWrapper lock = locks[i];
        // Resolved once per bind and reused for the name color and both status tints.
        int green = ContextCompat.getColor(activity, R.color.colorGreen);

        holder.nameText.setText(lock.getDisplayName());

        if(lock.exists()){
            holder.nameText.setTextColor(green);

            // Returning true on ACTION_DOWN consumes it, so selection fires as soon as the finger
            // lands rather than on release.
            holder.nameText.setOnTouchListener((v,e) -> {
                if(e.getAction() == MotionEvent.ACTION_DOWN){
                    lockManager.onSelect(lock);
                    return true;
                }
                return false;
            });

            // Both layouts are set on each bind because a recycled row may come from the
            // unreachable branch.
            holder.unlockLayout.setVisibility(View.VISIBLE);
            holder.unreachableLayout.setVisibility(View.GONE);

            BatteryLevel battery = BatteryLevelTable.getInstance().levelFor((double) lock.getBatteryLevel());
            holder.batteryIcon.setImageResource(battery.getIconRes());

            // Only known door codes set the icon and its green tint. Unknown codes clear it, so a
            // recycled row shows no other lock's door.
            DoorState doorState = DoorStateRegistry.getInstance().getState(lock.getDoorCode());
            if (doorState != null) {
                holder.doorStatusIcon.setImageResource(doorState.getImageResId());
                holder.doorStatusIcon.setColorFilter(green);
            } else {
                holder.doorStatusIcon.setImageDrawable(null);
            }

            LockState lockState = LockStateRegistry.getInstance().getState(lock.getLockCode());
            // Unknown lock codes come back as LOCKED, so this branch always runs and an
            // unrecognized code shows the locked icon in green.
            if (lockState != null){
                holder.lockStatusIcon.setImageResource(lockState.getImageResId());
                holder.lockStatusIcon.setColorFilter(green);
            }

            // A view keeps a single touch listener, so on API 21 and above this replaces the one
            // set earlier with one that behaves the same.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.nameText.setOnTouchListener(((v, e) -> {
                    if(e.getAction() == MotionEvent.ACTION_DOWN){
                        lockManager.onSelect(lock);
                        return true;
                    }
                    return false;
                }));
            }

            holder.unlockLayout.setOnTouchListener((v,e)-> {
                Toast.makeText(activity, activity.getString(R.string.connecting_please_wait), Toast.LENGTH_SHORT).show();
                if(e.getAction() == MotionEvent.ACTION_DOWN){
                    // A failing unlock is logged, and the ACTION_DOWN is still consumed by
                    // returning true.
                    try{
                        lockManager.onUnlock(lock);
                    } catch (Exception ex){
                        Log.e("PS::Lock-LA", "An error occurred when touching on the open-lock action.", ex);
                    }
                    return true;
                }
                return false;
            });
        }
        else{
            // Gray text and a hidden unlock action mark a lock that can't be reached. A recycled
            // row drops the touch action of the lock it showed before.
            int gray = ContextCompat.getColor(activity, R.color.colorGray);
            holder.nameText.setTextColor(gray);
            holder.nameText.setOnTouchListener(null);
            holder.unlockLayout.setVisibility(View.GONE);
            holder.unreachableLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return locks.length;
    }
}
