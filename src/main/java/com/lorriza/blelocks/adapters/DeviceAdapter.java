/*
 * Binds a list of BatteryStatus entries to device rows and routes taps to per-class
 * ActionHandlers. Each bind refreshes the entry. It then maps the entry's door code, lock code and
 * battery level to icons through the two state registries and BatteryLevelTable, and tints the
 * name and status icons green for saved entries or gray otherwise. updateDevices swaps in both the
 * list and the handler map and redraws every row. A tap on the name calls the handler's onSelect
 * and a tap on the unlock area calls onUnlock; each looks up the handler by the runtime class of
 * the tapped entry.
 */
package com.lorriza.blelocks.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.action.ActionHandler;
import com.lorriza.blelocks.data.BatteryStatus;
import com.lorriza.blelocks.data.battery.BatteryLevel;
import com.lorriza.blelocks.data.battery.BatteryLevelTable;
import com.lorriza.blelocks.group.LockGroup;
import com.lorriza.blelocks.modes.DoorState;
import com.lorriza.blelocks.modes.DoorStateRegistry;
import com.lorriza.blelocks.modes.LockState;
import com.lorriza.blelocks.modes.LockStateRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder>{
    private final Context context;
    /**
     * Holds the caller's list itself, not a copy; it starts empty, so no row exists until
     * updateDevices supplies entries.
     */
    private List<BatteryStatus> devices;
    /**
     * Keyed by exact runtime class, since the click listeners call get(e.getClass()); a subclass
     * of a mapped class needs its own key.
     */
    private Map<Class, ActionHandler> commandHandlers;

    public DeviceAdapter(Context context)
    {
        this.devices = new ArrayList<>();
        this.context = context;
    }

    public void updateDevices(List<BatteryStatus> devices, Map<Class, ActionHandler> commandHandlers)
    {
        this.commandHandlers = commandHandlers;
        this.devices = devices;
        // Rebinds every row, so each visible row is redrawn from the new list and handlers.
        notifyDataSetChanged();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.listitem_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, final int position) {
        final BatteryStatus entry = devices.get(position);

        // Both branches set visibility because rows are recycled and may still show the previous
        // entry's state.
        if(entry.isGroup()){
            holder.groupIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.groupIcon.setVisibility(View.GONE);
        }

        // Called before the getters below, so the codes and the battery level are read after the
        // refresh.
        entry.refresh();

        // The door code picks the door icon. An unknown code clears the image, so a
        // recycled row does not keep its previous door icon.
        DoorState doorState = DoorStateRegistry.getInstance().getState(entry.getDoorCode());
        if (doorState != null) {
            holder.doorStatusIcon.setImageResource(doorState.getImageResId());
        } else {
            holder.doorStatusIcon.setImageDrawable(null);
        }

        // The lock code picks the lock icon. This registry never returns null,
        // so the icon is always set.
        LockState lockState = LockStateRegistry.getInstance().getState(entry.getLockCode());
        if (lockState != null) {
            holder.lockStatusIcon.setImageResource(lockState.getImageResId());
        }

        // The battery level selects the battery icon from BatteryLevelTable.
        BatteryLevel battery = BatteryLevelTable.getInstance().levelFor((double) entry.getBatteryLevel());
        holder.batteryIcon.setImageResource(battery.getIconRes());

        String text = entry.getName();
        // Entries without a name show the unknown string.
        if (text == null) text = context.getString(R.string.unknown);
        holder.nameText.setText(text);

        // Each branch sets the text color and both tints, so a recycled row never keeps the other
        // color; the battery icon is left untinted.
        if (entry.isSaved()){
            int green = ContextCompat.getColor(context, R.color.colorGreen);
            holder.nameText.setTextColor(green);
            holder.doorStatusIcon.setColorFilter(green);
            holder.lockStatusIcon.setColorFilter(green);

        } else {
            int gray = ContextCompat.getColor(context, R.color.colorGray);
            holder.nameText.setTextColor(gray);
            holder.doorStatusIcon.setColorFilter(gray);
            holder.lockStatusIcon.setColorFilter(gray);
        }

        // The click listener reads the row's index back from this tag and looks the entry up in
        // the list at tap time.
        holder.nameText.setTag(position);
        holder.nameText.setOnClickListener(v ->{
            BatteryStatus e = devices.get((int) v.getTag());
            // On API 21 and above every entry's handler gets onSelect; below that only LockGroup
            // entries do, so tapping a single lock there does nothing.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                commandHandlers.get(e.getClass()).onSelect(e);
            }
            else{//discard lock action for android versions below 21
                if(e instanceof LockGroup)
                    commandHandlers.get(e.getClass()).onSelect(e);
            }
        });

        holder.unlockLayout.setTag(position);
        holder.unlockLayout.setOnClickListener(v -> {
            // The toast appears before the handler lookup, and any exception from the lookup or
            // from onUnlock is swallowed, so the toast is the only feedback.
            Toast.makeText(context, context.getString(R.string.connecting_please_wait), Toast.LENGTH_SHORT).show();
            try{
                final BatteryStatus e = devices.get((int)v.getTag());
                commandHandlers.get(e.getClass()).onUnlock(e);
            } catch (Exception ignore){}
        });

    }
}
