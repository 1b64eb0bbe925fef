/*
 * Caches the name label and checkbox of one selectable lock row, found by id once at creation; the
 * fields are public so code outside this package can reach them.
 */
package com.lorriza.blelocks.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorriza.blelocks.R;

public class LockViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameText;
    public final CheckBox selectedBox;

    public LockViewHolder(View itemView){
        super(itemView);
        nameText = (TextView) itemView.findViewById(R.id.lock_name);
        selectedBox = (CheckBox) itemView.findViewById(R.id.lock_selected);
    }
}
