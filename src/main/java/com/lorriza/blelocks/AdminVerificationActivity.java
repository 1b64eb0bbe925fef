/*
 * Collects a six-character admin code for the lock whose address arrives in the "lockAddress"
 * extra, stores it in preferences under "ADMIN_CODE" and writes it to that lock's session. If the
 * app knows no devices yet, the screen goes to the device scan and closes instead. While the
 * screen is open, the session's ready flag is kept false; onDestroy sets it back to true. The
 * lock's answers come back as three broadcast actions handled by AdminVerificationReceiver. The
 * progress dialog stays up until something dismisses it or the retry timers in sendAdminKey give
 * up.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.blelocks.activities.DeviceScanActivity;
import com.lorriza.blelocks.app.App;

/**
 * Verifies Admin code for locks
 *
 */
public class AdminVerificationActivity extends Activity {
    Button verifyButton;
    EditText codeInput;
    TextView deviceNameView;
    ProgressDialog progressDialog;
    BroadcastReceiver adminKeyReceiver;
    /**
     * All three actions go to the one adminKeyReceiver, so the single unregisterReceiver call in
     * onDestroy removes every registration.
     */
    final IntentFilter adminKeyOkFilter = new IntentFilter("ACTION_ADMIN_KEY_OK");
    final IntentFilter adminKeyNotOkFilter = new IntentFilter("ACTION_ADMIN_KEY_NOT_OK");
    final IntentFilter lockBlockedFilter = new IntentFilter("ACTION_LOCK_STATE_BLOCKED");
    String lockAddress;
    BleLockSession lock;
    /**
     * Only read in sendKeyToLock, and only for logging; a blocked lock still gets the key written.
     */
    public boolean lockBlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_verify);

        new ToolbarMenu().hideAll(this);

        // Assigning UI Controls to variables
        verifyButton = (Button) findViewById(R.id.btEnterVerifiAdminCode);
        codeInput = (EditText) findViewById(R.id.admin_verificaton_code);
        deviceNameView = (TextView) findViewById(R.id.admin_key_device_name);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));

        // LengthFilter(6) stops typing past six characters, so sendKeyToLock's length check only
        // ever rejects codes that are too short.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(6);
        codeInput.setFilters(filters);

        showKeyboard(codeInput, true);

        lockAddress = getIntent().getStringExtra("lockAddress");

        // With no known devices there is no session to look up, so the user goes to the scan
        // screen with startDeviceScan set. CLEAR_TOP with SINGLE_TOP reuses a scan activity
        // already on the back stack instead of stacking a new one.
        if (App.getInstance().getDevices().size() == 0) {
            Intent intent = new Intent(this, DeviceScanActivity.class);
            intent.putExtra("startDeviceScan", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            lock = App.getInstance().bleManager.getLock(lockAddress);
            // Cleared while this screen holds the lock, and set back to true in onDestroy.
            lock.ready = false;

            String deviceName = lock.getName();

            if (deviceName == null) {
                deviceName = getString(R.string.unknown);
            }
            deviceNameView.setText(deviceName);

            verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    sendAdminKey();
                }
            });

            // The receivers are registered only in this branch, which is why onDestroy checks
            // adminKeyReceiver for null.
            adminKeyReceiver = new AdminVerificationReceiver(this);
            registerReceiver(adminKeyReceiver, adminKeyOkFilter);
            registerReceiver(adminKeyReceiver, adminKeyNotOkFilter);
            registerReceiver(adminKeyReceiver, lockBlockedFilter);
        }

    }

    // Shows the soft keyboard for the code input after a short delay
    public void showKeyboard(final EditText ettext, boolean request_focus) {
        Handler keyboard = new Handler();
        keyboard.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    // The following section is where the administrator's access code is verified

    private void sendAdminKey() {
        String key = codeInput.getText().toString();
        Log.i("PS::AdminVerification", "Sending Admin key");

        // The code is saved before it is checked, so an empty or short entry still replaces the
        // stored ADMIN_CODE; apply() writes to disk in the background.
        SharedPreferences.Editor editor = App.preferences.edit();
        editor.putString("ADMIN_CODE", key);
        editor.apply();

        progressDialog.show();

        // Retry schedule: the key is sent once right away. If nothing has dismissed the dialog
        // 7500 ms later, the key is sent a second time. A second timer fires 15000 ms after that
        // and, if the dialog is still showing, closes it and reports the lock as not reachable,
        // 22.5 s after the tap.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (progressDialog.isShowing()) {
                    // Logs the first timeout with the connection state, then writes the key a
                    // second time.
                    App.getInstance().logViewItem(lock.getAddress(), "Validate Admin Code", "timeout 1 - " + lock.isConnected());
                    sendKeyToLock();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // An answer has dismissed the dialog by now; only silence is reported.
                            if (!progressDialog.isShowing()) {
                                return;
                            }
                            // dismiss() can throw once the window is gone, so the exception is
                            // ignored here and in sendKeyToLock.
                            try {
                                if (!AdminVerificationActivity.this.isFinishing() && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {

                            }
                            App.getInstance().logViewItem(lock.getAddress(), "Validate Admin Code", "not reachable " + lock.isConnected());
                            Toast.makeText(App.getInstance(), getString(R.string.lock_not_reachable), Toast.LENGTH_SHORT).show();
                        }
                    }, 15000);
                }
            }
        }, 7500);

        // The timers are posted before this first send. An empty or short code dismisses the
        // dialog right here, so the 7500 ms timer finds it closed and does nothing.
        sendKeyToLock();


    }

    private void sendKeyToLock() {
        // Logged on every attempt, both the first send and the retry.
        App.getInstance().logViewItem(lock.getAddress(), "Validate Admin Code", "send code " + lock.isConnected());
        String key = codeInput.getText().toString();
        Log.i("PS::AdminVerification", "Sending key");

        // Empty input closes the dialog and writes nothing to the lock.
        if (key.isEmpty()) {
            try {
                if (!AdminVerificationActivity.this.isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {

            }
            Log.i("PS::AdminVerification", "Empty key... quiting");
            return;
        }

        if (lockBlocked) {
            Log.i("PS::AdminVerification", "Lock is blocked");
        }

        // For example, "12345" has length 5: a toast is shown, the dialog is closed, and nothing
        // is written.
        if (key.length() != 6) {
            Toast.makeText(this, "Key has invalid length!", Toast.LENGTH_SHORT).show();
            try {
                if (!AdminVerificationActivity.this.isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {

            }
            Log.i("PS::AdminVerification", "Key is not 6 digits long!");
            return;
        }

        // The same six characters become the session's access code and its pending write. For
        // example, "123456" turns into six bytes that onDataWrite sends.
        lock.setAccessCode(key); // Sets user access code

        lock.pendingData = key.getBytes();
        Log.i("PS::AdminVerification", "Writing data for key");
        lock.onDataWrite(lock.pendingData);
    }


    //When back button is pressed, return to previous page
    @Override
    public void onBackPressed() {
        // Closes the screen; onDestroy then unregisters the receiver and frees the lock.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adminKeyReceiver is null when onCreate took the scan branch, so the check prevents
        // unregistering a receiver that was never registered.
        if (adminKeyReceiver != null) unregisterReceiver(adminKeyReceiver);
        if (lock != null) lock.ready = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets ready false again each time the screen returns to the foreground.
        lock.ready = false;
    }

    // When the verify button is pushed, close the keyboard
    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the clicked view's window token, which is the verify button's.
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
