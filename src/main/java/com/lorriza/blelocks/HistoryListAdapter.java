/*
 * Builds one list row per history string. Each string is split at ';'. The text after the ';' is
 * the uuid, and the text before it is split again at ' - ' into date/time and phone. For example,
 * "12:00 - 555 ; ab12" shows date "12:00", phone "555" and uuid "ab12".
 */
package com.lorriza.blelocks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HistoryListAdapter extends ArrayAdapter{


    /**
     * These fields hold the views of the row built most recently, and each getView call overwrites
     * them.
     */
    TextView phoneView;

    TextView uuidView;

    TextView dateTimeView;

    List entries=new ArrayList();

    final LockDetailActivity activity;




    public HistoryListAdapter(LockDetailActivity activity,Context context,List entries){
        // The parent is given the same entries list that is kept below. Changes the activity makes
        // to that list, followed by notifyDataSetChanged, are therefore what getView reads.
        super(activity.getApplicationContext(),R.layout.row_list,entries);
        this.activity=activity;
        this.entries=entries;
    }


    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        LayoutInflater inflater =(LayoutInflater) activity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, and convertView is not reused.
        View row=inflater.inflate(R.layout.row_list,viewGroup,false);

        String split[] = ((String) entries.get(i)).split(";");

        phoneView=(TextView)row.findViewById(R.id.history_phone_number);
        uuidView=(TextView)row.findViewById(R.id.history_uuid);
        dateTimeView=(TextView)row.findViewById(R.id.history_datetime);

        // A string with no ';' gives a row with all three fields blank.
        if (split.length > 1)
        {
            String part1[] = split[0].split(" - ");
            phoneView.setText(part1[1].trim());
            uuidView.setText(split[1].trim());
            dateTimeView.setText(part1[0].trim());
        }

        else
        {
            phoneView.setText("");
            uuidView.setText("");
            dateTimeView.setText("");
        }
        return row;

    }
}
