/*
 * Shows a fixed array of locks, each with a checkbox, and tracks which are chosen. Selection lives
 * in a Boolean array that runs parallel to the locks array. toggleSelection flips the entry found
 * by MAC and redraws, and getSelectedLocks collects the chosen locks in array order.
 */
package com.lorriza.blelocks.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.group.LockWrapper;

import java.util.ArrayList;
import java.util.Arrays;

public class LockGroupAdapter extends RecyclerView.Adapter<LockViewHolder>{

    private final LockWrapper[] locks;
    /**
     * Filled with false in both constructors because a new Boolean array holds nulls, and a null
     * would throw when unboxed for setChecked during binding.
     */
    private final Boolean[] selected;

    public LockGroupAdapter(LockWrapper[] locks){
        this.locks = locks;
        selected = new Boolean[locks.length];
        Arrays.fill(selected, false);
    }

    public LockGroupAdapter(LockWrapper[] locks, int nrSelected){
        this.locks = locks;
        selected = new Boolean[locks.length];
        Arrays.fill(selected, false);
        // Marks the first nrSelected locks as chosen; with 4 locks and nrSelected 2, indexes 0 and
        // 1 start checked.
        for(int i = 0; i < nrSelected; i++)
            selected[i] = true;
    }

    @Override
    public LockViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.groupable_lock_item, viewGroup, false);
        return new LockViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LockViewHolder lockViewHolder, int i) {
        LockWrapper entry = locks[i];
        lockViewHolder.nameText.setText(entry.getDisplayName());
        lockViewHolder.selectedBox.setChecked(selected[i]);
        lockViewHolder.itemView.setTag(i);
    }

    public void toggleSelection(String mac){
        int pos = 0;
        for(LockWrapper e : locks){
            // The MAC match ignores case and stops at the first hit; with no match nothing changes
            // and no redraw happens.
            if(e.getMac().equalsIgnoreCase(mac)){
                selected[pos] = !selected[pos];
                notifyDataSetChanged();
                break;
            }
            pos++;
        }
    }

    public LockWrapper getLock(int i){
        return locks[i];
    }

    public LockWrapper findLock(String mac){
        for(LockWrapper e : locks){
            if(e.getMac().equalsIgnoreCase(mac))
                return e;
        }
        // Returns null when no lock's MAC matches.
        return null;
    }

    @Override
    public int getItemCount() {
        return locks.length;
    }

    public ArrayList<LockWrapper> getSelectedLocks(){
        ArrayList<LockWrapper> lst = new ArrayList<>();
        for(int i = 0; i < selected.length; i++){
            if(selected[i])
                lst.add(locks[i]);
        }
        return lst;
    }
}
