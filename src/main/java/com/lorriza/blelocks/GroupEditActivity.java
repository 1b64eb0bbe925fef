/*
 * Lets the user build a new lock group or change an existing one, choosing members from a list
 * that puts the group's current locks ahead of the unassigned ones. A "groupName" extra switches
 * to edit mode: the group is loaded from app.bleManager, its name is prefilled and the toolbar
 * offers deletion. Taps on rows go through GroupEditLockClickListener, which may send the user
 * through access verification before the adapter toggles the row. Pressing save runs the mode,
 * count and name checks in that order, then either builds a new group or rewrites the loaded one,
 * and finishes with a result for the caller.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.group.LockGroup;
import com.lorriza.blelocks.group.LockGroupBuilder;
import com.lorriza.blelocks.group.LockWrapper;
import com.lorriza.blelocks.lockmode.LockMode;
import com.lorriza.blelocks.recycler.RecyclerItemTouchListener;
import com.lorriza.blelocks.adapters.LockGroupAdapter;

import java.util.ArrayList;
import java.util.List;

public class GroupEditActivity extends Activity {

    /**
     * Package-visible so GroupEditLockClickListener can read rows and toggle selections; the
     * selection read at save time lives here.
     */
    LockGroupAdapter adapter;
    private RecyclerView                                recyclerView;
    private Button                                      saveButton;
    private EditText nameInput;
    private ProgressDialog                              progressDialog;
    /**
     * True only when a "groupName" extra arrived; it picks saveGroup over createGroup, skips the
     * duplicate-name check and makes finishWithResult report the name.
     */
    private Boolean                                     editing = false;
    private App                                         app;
    private String                                      groupName;
    /**
     * In edit mode this is the group loaded at start; in create mode it stays null until
     * createGroup builds one.
     */
    private LockGroup                                   group;

    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_group_edit );

        /// UI refs
        recyclerView    = findViewById( R.id.group_edit_recycler );
        saveButton      = findViewById( R.id.group_edit_save_button );
        nameInput       = findViewById( R.id.name );

        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        app = (App) getApplication();
        if (app == null) {
            Log.d("PS::GROUP-EDIT","myApp is null");
        }

        final ToolbarMenu optionsMenu = new ToolbarMenu();

        List<LockWrapper> connectedLocks = new ArrayList<>();

        // This value is kept in groupName and is what the REQ_GROUP_DELETE branch later deletes,
        // even if the name field was edited in the meantime.
        groupName = getIntent().getStringExtra( "groupName" );
        if (groupName != null ) {
            group = app.bleManager.getGroup( this.groupName );

            connectedLocks = group.getWrappers();
            nameInput.setText( groupName );

            editing = true;

            optionsMenu.showGroupDeleteMenu( this, group );
        }
        else {
            saveButton.setText( getString( R.string.create ) );

            // Empty menu
            optionsMenu.hideAll( this );
        }

        progressDialog = new ProgressDialog( this );
        progressDialog.setMessage( getString( R.string.please_wait ) );

        List<LockWrapper> allLocks = app.bleManager.getUnassignedWrappers();

        // Locks already in the group come first
        ArrayList<LockWrapper> list = new ArrayList<>( allLocks.size() + connectedLocks.size() );
        list.addAll( connectedLocks );
        list.addAll( allLocks );

        LinearLayoutManager layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // The second argument is the number of leading array entries that came from the group; for
        // a group of 3 locks and 5 unassigned ones the array holds 8 entries and the count is 3.
        adapter = new LockGroupAdapter( list.toArray( new LockWrapper[ list.size() ] ), connectedLocks.size() );
        recyclerView.setAdapter( adapter );
        recyclerView.addItemDecoration( new DividerItemDecoration( this, LinearLayoutManager.VERTICAL ) );

        setupListeners();
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    private void setupListeners() {

        // A lock has been selected (or unselected)
        recyclerView.addOnItemTouchListener( new RecyclerItemTouchListener( this, recyclerView, new GroupEditLockClickListener( this ) ) );

        // Create or save the group
        saveButton.setOnClickListener( view -> {
            // The keyboard is hidden before any check, so it is gone whether the save goes ahead
            // or a toast stops it.
            hideKeyboard(nameInput);
            Log.i("PS::GROUP-EDIT","Locks chosen. Modifying group...");

            // Each check shows its own toast and returns, so only the first failing rule is
            // reported; a single bolt-mode lock passes the mode check but stops at the count
            // check.
            if( !checkLockModesConsistent( adapter.getSelectedLocks() )) {
                return;
            }
            if( !hasEnoughLocks( adapter.getSelectedLocks() ) ) {
                return;
            }

            if ( !isGroupNameValid( nameInput.getText().toString() ) ) {
                return;
            }

            if ( editing ) {
                saveGroup();
            }
            else {
                createGroup();
            }
        });
    }

    private boolean hasEnoughLocks( List<LockWrapper> locks ) {

        boolean hasEnough = true;

        // An empty selection also ends up here, since the mode check accepts an empty list.
        if ( locks.size() < 2 ) {
            Toast.makeText( this, R.string.choose_at_least_two_locks, Toast.LENGTH_SHORT ).show();
            hasEnough = false;
        }

        return hasEnough;
    }

    private boolean isGroupNameValid( String nameInputStr ) {

        // Check group name chosen
        boolean validName = true;

        // Only the exact empty string is rejected; the text is not trimmed here, so a name made of
        // spaces passes.
        if ("".equals( nameInputStr ) ) {
            Toast.makeText( this, R.string.group_locks_group_name, Toast.LENGTH_SHORT ).show();
            validName = false;
        }

        // Check there's no other that has the same name (only in "add" mode)
        else {

            // In edit mode the lookup is skipped, so the group's own current name never counts as
            // a clash.
            if ( !editing && app.bleManager.getGroup(nameInputStr) != null ) {
                Toast.makeText( this, R.string.group_locks_group_name, Toast.LENGTH_SHORT ).show();
                validName = false;
            }
        }

        return validName;
    }


    /**
     * Make sure the selected locks don't mix bolt mode with any other mode.
     *
     * @param locks         the selected locks for the group
     * @return              whether the modes of the group's locks are consistent
     */
    private boolean checkLockModesConsistent( List<LockWrapper> locks ) {

        int boltModeLocks = 0, otherModeLocks = 0;

        boolean consistent = false;

        // The loop stops at the first lock that makes both counts non-zero: for modes bolt, bolt,
        // other, the third lock gives counts 2 and 1 and false is returned.
        for ( LockWrapper l : locks ) {

            int modeCode = l.getMode();
            LockMode mode = LockMode.fromCode( modeCode );

            Log.i("PS::GROUP-EDIT", String.format("Deciding how to open lock. Actual delay value: %d", modeCode));

            // Every mode other than BOLT_MODE lands in one count, so mixing two different non-bolt
            // modes is accepted.
            switch (mode) {

                case BOLT_MODE:
                    boltModeLocks++;
                    break;

                default:
                    otherModeLocks++;
                    break;
            }

            // Keep analyzing the consistency of the chosen options
            if ( ( boltModeLocks > 0 ) && (otherModeLocks > 0 ) ) {

                Toast.makeText( this, R.string.group_error, Toast.LENGTH_LONG ).show();
                return consistent;
            }

        }

        consistent = true;
        return consistent;
    }


    private void createGroup() {

        Log.e("APP4","createGroup");

        String groupName = nameInput.getText().toString();

        // Members are added in the adapter's selection order before the name is set and build() is
        // called; the built group is kept in the group field and saved through bleManager.
        LockGroupBuilder builder = new LockGroupBuilder( app.bleManager );
        List<LockWrapper> locks = adapter.getSelectedLocks();
        for ( LockWrapper lock : locks ) {
            builder.addWrapper( lock );
        }

        builder.setName( groupName );

        group = builder.build();

        app.bleManager.saveGroup( group );

        finishWithResult();
    }


    private void saveGroup() {

        Log.e("APP4","saveGroup");

        String groupName = nameInput.getText().toString();
        Log.i("PS::GROUP-EDIT", String.format("Group name chosen: <%s>", groupName));

        // Removal has to use the name before setName runs below; afterwards getName() would return
        // the new name instead of the one the group is stored under.
        app.bleManager.deleteGroup( group.getName() );

        List<LockWrapper> newList = adapter.getSelectedLocks();
        // Membership is rebuilt from the current selection, so locks deselected in the list drop
        // out of the group.
        group.clearMacs();
        for (LockWrapper l : newList ) {
            group.addMac( l.getMac() );
        }
        group.save();

        group.setName(groupName);

        app.bleManager.saveGroup( group );

        finishWithResult();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Lock access has been verified...
        if ( ( requestCode == 4 ) && ( resultCode == RESULT_OK ) ) {

            // Request code 4 comes from GroupEditLockClickListener after a successful access
            // verification; the returned address picks the row to toggle.
            String lockAddress = data.getStringExtra( "lockAddress" );
            adapter.findLock( lockAddress );
            adapter.toggleSelection( lockAddress );
        }

        // Group deleted
        else if ( ( requestCode == AppConstants.REQ_GROUP_DELETE ) && ( resultCode == RESULT_OK ) ) {

            // Deletes by the name received at start rather than the text field, then reports
            // action 1 so the caller knows the group is gone.
            app.bleManager.deleteGroup( groupName );

            Intent returnIntent = new Intent();
            returnIntent.putExtra( "action", 1 ); // 1: DELETE
            setResult( RESULT_OK, returnIntent );
            finish();
        }

        // Go to group name activity OK
        else if ( ( requestCode == 10 ) && ( resultCode == RESULT_OK ) ) {

            // Getting the name of the group...
            String groupName = data.getStringExtra( "GROUP_NAME" );
            Log.i("PS::GROUP-EDIT", String.format("Group name chosen: <%s>", groupName));

            // Same rename sequence as saveGroup, except the new name comes from the "GROUP_NAME"
            // extra of the returned intent rather than the text field.
            app.bleManager.deleteGroup( group.getName() );

            List<LockWrapper> newList = adapter.getSelectedLocks();
            group.clearMacs();
            for (LockWrapper l : newList ) {
                group.addMac( l.getMac() );
            }
            group.save();

            group.setName(groupName);

            app.bleManager.saveGroup( group );

            Intent returnIntent = new Intent();
            returnIntent.putExtra( "action", 2 );
            returnIntent.putExtra( "group_name", groupName );
            setResult( RESULT_OK, returnIntent );
            finish();
        }

        else {

            // Any other result, including a cancelled verification, only redraws the list before
            // passing on to the base class.
            adapter.notifyDataSetChanged();

            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    private void finishWithResult() {

        if ( handler != null ) {
            // Pending callbacks are dropped so none of them run after the activity finishes.
            handler.removeCallbacksAndMessages(null);
        }

        dismissProgress();

        String groupName = nameInput.getText().toString();

        // Report the group name when editing
        if (editing) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra( "action", 2 );
            returnIntent.putExtra( "group_name", groupName );
            setResult( RESULT_OK, returnIntent );
            finish();
        }
        else {
            finish();
        }
    }


    protected void dismissProgress() {

        // A finishing activity's dialog is left alone, and anything thrown while dismissing is
        // swallowed, so this call never raises during teardown.
        try {
            if ( ! isFinishing() ) {
                if ( progressDialog != null ) {
                    progressDialog.dismiss();
                }
            }
        } catch (Throwable t) {
            //just make sure we don't crash
        }
    }


    protected void hideKeyboard(View view)
    {
        // The view only supplies the window token, so any view in this window would hide the same
        // keyboard.
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


}
