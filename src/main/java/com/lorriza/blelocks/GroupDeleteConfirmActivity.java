/*
 * Asks the user to confirm deleting the group named in "groupName" and hands the answer back to
 * the caller: RESULT_OK for confirm, RESULT_CANCELED for cancel. This screen deletes nothing
 * itself.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

/**
 * Activity for group deletion Confirmation
 *
 */
public class GroupDeleteConfirmActivity extends Activity {
    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_delete_confirm);

        new ToolbarMenu().hideAll(this);

        groupName = getIntent().getStringExtra("groupName");
        TextView confirmTxt = (TextView) findViewById(R.id.confirm_delete_msg);
        // The layout's text is used as a format string. For example, a text of "Delete %s?" with
        // the group "Home" shows "Delete Home?".
        confirmTxt.setText(String.format(confirmTxt.getText().toString(), groupName));

        Button confirmBtn = (Button) findViewById(R.id.bt_confirm_delete);
        confirmBtn.setOnClickListener(view -> {
            Log.i("PS::GROUP_DELCONF", String.format("Confirm group deletion, for name: %s", groupName));

            // The result intent carries no extras, since the caller already knows which group it
            // asked about.
            setResult(RESULT_OK, new Intent());
            finish();
        });

        Button cancelBtn = (Button) findViewById(R.id.bt_confirm_cancel);
        cancelBtn.setOnClickListener(view -> {
            Log.i("PS::GROUP_DELCONF", String.format("Cancel group deletion, for name: %s", groupName));

            setResult(RESULT_CANCELED, new Intent());
            finish();
        });
    }
}
