package com.lorriza.blelocks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.lorriza.blelocks.action.LockActionHandler;
import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.group.LockGroup;
import com.lorriza.blelocks.group.LockWrapper;
import com.lorriza.blelocks.adapters.UnlockAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for displaying the details of a Group of Locks
 *
 */
public class GroupDetailsActivity extends Activity {
    private App app;
    private RecyclerView detailsRecycler;
    private String groupName;
    private BroadcastReceiver lockStateReceiver;
    final IntentFilter lockStateUpdatedFilter = new IntentFilter("ACTION_LOCK_STATE_UPDATED");
    UnlockAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);

        app = (App) getApplication();
        if (app == null) {
            Log.d("PS::GROUP-DETAIL", "myApp is null");
        }

        groupName = getIntent().getStringExtra("groupName");
        LockGroup group = app.bleManager.getGroup(groupName);
        new ToolbarMenu().showGroupEditMenu(this, group);

        List wrappers = group.getWrappers();
        // The adapter gets a snapshot array. Later changes to the group only appear once a new
        // adapter is built, as onActivityResult does.
        List wrappers_temp = new ArrayList(wrappers);

        detailsRecycler = (RecyclerView) findViewById(R.id.group_details_recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        detailsRecycler.setLayoutManager(layoutManager);

        adapter = new UnlockAdapter((LockWrapper[]) wrappers_temp.toArray(new LockWrapper[wrappers_temp.size()]), this);
        detailsRecycler.setAdapter(adapter);
        detailsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Created once. Registered in onResume and unregistered in onPause, so it only runs while
        // the screen is in front.
        lockStateReceiver = new GroupLockStateReceiver(this);
    }
    @Override
    protected void onResume() {
        // The list is refreshed before updates start arriving through the receiver.
        adapter.notifyDataSetChanged();
        registerReceiver(lockStateReceiver, lockStateUpdatedFilter);
        super.onResume();

    }

    @Override
    protected void onPause() {
        if (lockStateReceiver != null) unregisterReceiver(lockStateReceiver);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Group edit: action 1 closes this screen, and a missing action reads as 0. Any other
        // action may bring a new name. The adapter is then rebuilt from the group under the
        // current name.
        if (requestCode == AppConstants.REQ_GROUP_EDIT && resultCode == Activity.RESULT_OK) {
            int action_result = data.getIntExtra("action", 0);
            if (action_result == 1) {
                finish();
            } else {
                String newGroupName = data.getStringExtra("group_name");
                if (newGroupName != null) { // a new group name was returned
                    groupName = newGroupName;
                }

                List wrappers = app.bleManager.getGroup(groupName).getWrappers(); // retrieves the group's locks
                List wrappers_temp = new ArrayList(wrappers);

                adapter = new UnlockAdapter((LockWrapper[]) wrappers_temp.toArray(new LockWrapper[wrappers_temp.size()]), this);
                detailsRecycler.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Code 2: the user accepted the low-battery warning, as on the lock list. A grouped lock
            // has no listed wrapper, so a new one is made for it as getWrappers() does.
            new LockActionHandler(this).onUnlockIgnoringBattery(new LockWrapper(data.getStringExtra("lockAddress"), app.bleManager));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Any other result still refreshes the list.
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
