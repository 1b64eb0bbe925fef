/*
 * Lets the user pick locks that are not yet in a group and saves them as a new named group.
 * onCreate lists bleManager's unassigned wrappers in a LockGroupAdapter. The save button copies
 * the chosen wrappers into a fresh LockGroupBuilder and opens GroupNameActivity under request code
 * 1. onActivityResult reads GROUP_NAME, builds the group, saves it through bleManager and closes
 * the screen. groupBuilder is a field so it lasts from the save tap until the name result arrives.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.group.LockGroup;
import com.lorriza.blelocks.group.LockGroupBuilder;
import com.lorriza.blelocks.group.LockWrapper;
import com.lorriza.blelocks.adapters.LockGroupAdapter;

import java.util.List;

/**
 * Activity for creating a new group of Locks
 *
 */
public class GroupCreateActivity extends Activity {
    private Button saveButton;
    private RecyclerView lockRecycler;
    private LockGroupAdapter lockAdapter;
    private LockGroupBuilder groupBuilder;
    private RelativeLayout emptyListLayout;
    /**
     * Fetched once in onCreate and not refreshed on resume; both the adapter and the empty-state
     * check use this snapshot.
     */
    private List locks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_locks);
        new ToolbarMenu().hideAll(this);

        locks = App.getInstance().bleManager.getUnassignedWrappers();

        emptyListLayout = (RelativeLayout) findViewById(R.id.empty_device_list_layout);
        lockRecycler = (RecyclerView) findViewById(R.id.group_create_recycler);
        lockRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        lockRecycler.setLayoutManager(layoutManager);

        // The adapter gets an array copy of the unassigned wrappers.
        lockAdapter = new LockGroupAdapter((LockWrapper[]) locks.toArray(new LockWrapper[locks.size()]));
        lockRecycler.setAdapter(lockAdapter);
        lockRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Creates the new group after the lock or locks are chosen
        saveButton = (Button) findViewById(R.id.bt_save_group);
        saveButton.setOnClickListener(view -> {
            Log.i("PS::GROUP-LOCKS", "Locks chosen. Building group...");

            // A new builder on every tap, so tapping save again after cancelling the name screen
            // does not add the same wrappers twice.
            groupBuilder = new LockGroupBuilder(App.getInstance().bleManager);
            List selectedLocks = lockAdapter.getSelectedLocks();

            // Checks that at least one lock is selected
            if (selectedLocks.size() > 0) {
                // Every selected wrapper goes into the builder before the name screen opens.
                for (Object object : selectedLocks) {
                    LockWrapper wrapper = (LockWrapper) object;
                    groupBuilder.addWrapper(wrapper);
                }
                // After locks chose, user is redirected to the Group name creation page
                Intent intent = new Intent(this, GroupNameActivity.class);
                // An empty selection skips this branch and only shows a toast.
                startActivityForResult(intent, 1);
            } else
                Toast.makeText(this, R.string.choose_at_least_two_locks, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no unassigned locks, the list and the save button are replaced by the empty-state
        // layout.
        if (locks.size() == 0) {
            lockRecycler.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            emptyListLayout.setVisibility(View.VISIBLE);
        } else {
            lockRecycler.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            emptyListLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled name screen falls to super; no group is saved and the user can choose again.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String groupName = data.getStringExtra("GROUP_NAME");

            Log.i("PS::GROUP-LOCKS", String.format("Group name chosen: <%s>", groupName));
            groupBuilder.setName(groupName);
            // The builder already holds the selected wrappers, so only the name is added before
            // build().
            LockGroup newGroup = groupBuilder.build();
            App.getInstance().bleManager.saveGroup(newGroup);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
