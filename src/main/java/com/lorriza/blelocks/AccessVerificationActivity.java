/*
 * Asks for the four-digit access code of one lock, named by the "lockAddress" extra, and writes it
 * to that lock's BleLockSession from the App's bleManager. Answers come back as lock-state
 * broadcasts handled by one AccessVerificationReceiver. Meanwhile a progress dialog with two
 * chained timers shows a "not reachable" toast if nothing dismisses it. The forgot-code link opens
 * AdminVerificationActivity when no admin code is stored, or writes the stored admin code and
 * opens AdminActivity. lock.ready is cleared while the screen is in use and set back in onDestroy;
 * with no known devices the screen sends the user back to scanning instead.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.blelocks.action.LockActionHandler;
import com.lorriza.blelocks.activities.DeviceScanActivity;
import com.lorriza.blelocks.app.App;

public class AccessVerificationActivity extends Activity {

    /**
     * Of these filters, the three lock-state ones are registered with the single receiver in
     * onCreate and removed together in onDestroy.
     */
    final IntentFilter lockStateOkFilter = new IntentFilter("ACTION_LOCK_STATE_OK");
    final IntentFilter lockStateNotOkFilter = new IntentFilter("ACTION_LOCK_STATE_NOT_OK");
    final IntentFilter lockStateBlockedFilter = new IntentFilter("ACTION_LOCK_STATE_BLOCKED");
    final IntentFilter adminKeyOkFilter = new IntentFilter("ACTION_ADMIN_KEY_OK");
    final IntentFilter adminKeyNotOkFilter = new IntentFilter("ACTION_ADMIN_KEY_NOT_OK");
    BleLockSession lock;
    String lockAddress;
    SharedPreferences preferences;
    LockActionHandler keyHelper;
    BroadcastReceiver receiver;
    ProgressDialog progressDialog;
    EditText accessCodeEdit;
    Button enterButton;
    TextView forgotCodeLink;
    TextView deviceNameView;

    /**
     * When true, sendCode drops a submission and only dismisses the dialog; this class only reads
     * the flag.
     */
    public boolean inputLocked = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the ready flag again each time the screen returns to the foreground, as onCreate
        // does.
        lock.ready = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and the lock exist only when onCreate took the branch with known devices,
        // hence both null checks.
        if(receiver!=null)
             unregisterReceiver(receiver);
        if(lock!=null)
            lock.ready = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_access_verify);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));

        accessCodeEdit = (EditText) findViewById(R.id.access_verificaton_code);
        enterButton = (Button) findViewById(R.id.btEnterLockCode);
        deviceNameView = (TextView) findViewById(R.id.tvDevNameEnterKey);

        focusEditText(accessCodeEdit, true);
        preferences = this.getPreferences(Context.MODE_PRIVATE);

        forgotCodeLink = (TextView) findViewById(R.id.forgot_code_text_link);

        forgotCodeLink.setOnClickListener(v -> {
            Log.i("PS::AccessVerification", "Forgot key accessed.");

            String adminKey = lock.getAccessCode();

            // A null, empty or literal "null" admin code all count as not stored yet.
            if (adminKey == null || adminKey.equals("") || adminKey.equals("null")){
                Log.i("PS::AccessVerification", "\tdon't have the admin code saved yet...");

                Intent intent =  new Intent(this, AdminVerificationActivity.class);
                intent.putExtra("lockAddress", lockAddress);
                startActivity(intent);
            }
            else {
                Log.i("PS::AccessVerification", "\tthe admin code is already saved...");

                // The stored admin code is written to the lock before AdminActivity opens, so that
                // screen starts with the lock already sent the admin code.
                lock.ready = false;
                lock.onDataWrite(lock.getAccessCode().getBytes());

                Intent intent =  new Intent(this, AdminActivity.class);
                intent.putExtra("lockAddress", lockAddress);
                startActivity(intent);

            }
        });


        lockAddress = this.getIntent().getStringExtra("lockAddress");


        // With no devices known, the scan screen is brought up with CLEAR_TOP and SINGLE_TOP so an
        // existing instance is reused, and this screen finishes without looking up a lock.
        if(App.getInstance().getDevices().size()==0){
            Intent intent =  new Intent(this, DeviceScanActivity.class);
            intent.putExtra("startDeviceScan", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            lock = App.getInstance().bleManager.getLock(lockAddress);
            lock.ready = false;
            keyHelper = new LockActionHandler(this);

            final InputFilter[] filters = new InputFilter[1];
            // Caps typing at four characters, the only length sendCode accepts.
            filters[0] = new InputFilter.LengthFilter(4);
            accessCodeEdit.setFilters(filters);

            Log.d("Array Size: ", App.getInstance().getDevices().size() + "");

            String name = lock.getName();
            if (name == null) {
                name = getString(R.string.unknown);
            }

            deviceNameView.setText(name);

            enterButton.setOnClickListener(view -> {
                hideKeyboard(view);
                submitCode();
            });


            // The keyboard's send action submits the same way as the button, but leaves the
            // keyboard open.
            accessCodeEdit.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitCode();
                    handled = true;
                }
                return handled;
            });

            // One receiver instance serves all three lock-state actions.
            receiver = new AccessVerificationReceiver(this);
            registerReceiver(receiver, lockStateOkFilter);
            registerReceiver(receiver, lockStateNotOkFilter);
            registerReceiver(receiver, lockStateBlockedFilter);

            ToolbarMenu menu = new ToolbarMenu();
            menu.hideAll(this);
        }


    }

    /**
     * Shows the soft keyboard for accessCodeEdit 200 ms later, posted so the request runs after
     * onCreate has returned and the field is in the window; the method's parameters are not used.
     */
    public void focusEditText(EditText editText, boolean haveFocus) {
        Log.e("set focus", "called");
        new Handler().postDelayed(() -> {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(accessCodeEdit, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    /**
     * Stores the typed code with "00" appended under "LOCK_CODE" (typing 1234 stores 123400),
     * shows the dialog, arms the timers and only then sends the code. At 7.5 s a still-showing
     * dialog is logged as a first timeout and checked again 15 s later; if it is still up at 22.5
     * s it is dismissed and "not reachable" is shown. When sendCode dismisses the dialog at once,
     * as for empty input, both checks find it hidden and do nothing.
     */
    private void submitCode() {
        String keyValue = accessCodeEdit.getText().toString() + "00";

        SharedPreferences.Editor preferencesEditor = App.preferences.edit();
        preferencesEditor.putString("LOCK_CODE", keyValue);
        preferencesEditor.apply();

        progressDialog.show();

        new Handler().postDelayed(() -> {
            if(progressDialog.isShowing()) {
                App.getInstance().logViewItem(lock.getAddress(), "Validate Access Code", "timeout 1 - " + lock.isConnected());
                new Handler().postDelayed(() -> {
                    if(progressDialog.isShowing()) {
                        // dismiss can throw once the activity's window is gone, so any failure
                        // here is ignored.
                        try {
                            if (!isFinishing() && progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch(Exception e) {}

                        App.getInstance().logViewItem(lock.getAddress(), "Validate Access Code", "not reachable " + lock.isConnected());
                        Toast.makeText(AccessVerificationActivity.this, getString(R.string.lock_not_reachable), Toast.LENGTH_SHORT).show();
                    }
                }, 15000);
            }
        }, 7500);


        sendCode();
    }

    /**
     * Reads the field again, so the "00" suffix from submitCode never reaches the lock.
     */
    private void sendCode() {
        App.getInstance().logViewItem(lock.getAddress(), "Validate Access Code", "send code " + lock.isConnected());
        String keyValue = accessCodeEdit.getText().toString();

        if (keyValue.isEmpty() || inputLocked) {
            try {
                if(!isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch(Exception e){}

        } else if (keyValue.length() != 4) {
            Toast.makeText(AccessVerificationActivity.this, "Key has invalid length!", Toast.LENGTH_SHORT).show();
            try {
                if(!isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch(Exception e){}
        } else {
            // The session keeps the typed key before the write.
            lock.setAccessKey(keyValue);
            // When the lock's delay text is exactly "255", only the first two characters are
            // written, so "1234" sends "12"; otherwise all four bytes are sent.
            if ("255".equals(lock.getDelayText())) {
                lock.onDataWrite(keyValue.substring(0,2).getBytes());
            }else{
                lock.onDataWrite(keyValue.getBytes());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated lock_admin_menu visible.
        getMenuInflater().inflate(R.menu.lock_admin_menu, menu);

        return true;

    }

    /**
     * Hides the soft keyboard of the window that the given view belongs to.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
