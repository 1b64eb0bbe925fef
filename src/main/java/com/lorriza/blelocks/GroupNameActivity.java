/*
 * Asks for a group name and returns it trimmed under "GROUP_NAME" with RESULT_OK, the same extra
 * GroupEditActivity reads for request code 10. The caller tailors the screen through extras:
 * "isEditing" turns off the duplicate-name check, "inputHint" and "confirmButtonLabel" replace the
 * hint and button text when not blank, and "GROUP_NAME" prefills the field. The toolbar menu is
 * hidden and the keyboard opens after a short delay. Leaving without confirming sets no result.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorriza.blelocks.app.App;

public class GroupNameActivity extends Activity {

    private EditText            groupNameInput;
    private boolean                 isEditing = false;
    private App                 app;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_locks_group_name );

        app = (App) getApplication();

        final ToolbarMenu menu = new ToolbarMenu();

        menu.hideAll(this);

        groupNameInput = findViewById( R.id.groupable_locks_group_name );

        Intent i = getIntent();
        // A missing extra defaults to false, so without it the screen acts as a prompt for a new
        // group name.
        Boolean isEditingParam = i.getBooleanExtra("isEditing", false);
        if (isEditingParam) {
            isEditing = true;
        }


        // EditText input hint sets
        String hint = i.getStringExtra( "inputHint" );
        Log.i("PS::GROUP_NAME", String.format("Hint received: %s", hint ) );
        // Blank or whitespace-only hints are ignored, keeping the layout's own hint; a hint that
        // is used is trimmed first.
        if ( (hint != null ) && ! hint.trim().isEmpty() ) {
            TextInputLayout textInput = findViewById(R.id.groupable_locks_group_name_text_input);
            Log.i("PS::GROUP_NAME", String.format("EditText input hint received... %s", hint ) );
            textInput.setHint( hint.trim() );
        }

        // EditText value editing mode
        String groupName = i.getStringExtra( "GROUP_NAME" );
        if ( groupName != null ) {
            Log.i("PS::GROUP_NAME", String.format("EditText group name received... %s", groupName ) );
            groupNameInput.setText( groupName );
            // The whole prefilled name is selected, so typing replaces it instead of appending to
            // it.
            groupNameInput.setSelection( 0, groupName.length() );
        }

        showKeyboard( groupNameInput );

        // Confirm button
        Button saveGroupNameButton = findViewById( R.id.bt_save_group_name );

        String confirmButtonLabel =  i.getStringExtra( "confirmButtonLabel" );
        if ( (confirmButtonLabel != null ) && ! confirmButtonLabel.trim().isEmpty() ) {
            Log.i("PS::GROUP_NAME", String.format("Confirm button label received... %s", confirmButtonLabel ) );
            saveGroupNameButton.setText( confirmButtonLabel.trim() );
        }

        saveGroupNameButton.setOnClickListener( v -> {

            Editable pName = groupNameInput.getText();
            Log.i("PS::GROUP_NAME", String.format("Accepted group name: %s" , pName ) );

            Intent returnIntent = new Intent();

            // Trimming happens before validation, so a field holding only spaces becomes "" and is
            // rejected.
            String objName = pName.toString().trim();
            if ( ! isNameValid( objName ) ) {
                return;
            }

            returnIntent.putExtra( "GROUP_NAME", objName );

            setResult( RESULT_OK, returnIntent );
            finish();
        });
    }


    public void showKeyboard(EditText editText ) {

        Handler handler = new Handler();
        // The 200 ms delay gives the window time to set up before the keyboard is requested; the
        // new Handler is bound to the calling thread's looper, here the main thread.
        handler.postDelayed( () -> {
            InputMethodManager imm = ( InputMethodManager ) getSystemService( Activity.INPUT_METHOD_SERVICE );
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 200L );
    }


    private boolean isNameValid( String nameInputStr ) {

        // Check group name chosen
        boolean validName = true;

        // Both failures show the same message, so the user cannot tell an empty name from a taken
        // one.
        if ("".equals( nameInputStr ) ) {
            Toast.makeText( this, R.string.group_locks_group_name, Toast.LENGTH_SHORT ).show();
            validName = false;
        }

        // Check there's no other that has the same name (only in "add" mode)
        else {

            // The bleManager lookup runs only when creating, so keeping the current name in edit
            // mode is never reported as taken.
            if ( !isEditing && app.bleManager.getGroup(nameInputStr) != null ) {
                Toast.makeText( this, R.string.group_locks_group_name, Toast.LENGTH_SHORT ).show();
                validName = false;
            }
        }

        return validName;
    }


}
