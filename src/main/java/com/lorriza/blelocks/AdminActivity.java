/*
 * Edits one lock's name, admin code, access code and delay, and writes them to its BleLockSession.
 * Fields start from the optional "lockName", "lockAdminCode" and "lockAccessCode" extras, else
 * from the session. Submit first writes the current admin code and shows a progress dialog;
 * answers arrive as broadcasts at AdminKeyReceiver. saveSettings, which this class never calls
 * itself, validates the fields, copies them into the session and sends "WRITEADMIN" with one timed
 * retry. With the "autoUpdate" extra the submit runs at once, and lock.ready stays false from
 * onStart to onStop.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.blelocks.activities.DeviceScanActivity;
import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.config.delay.DelayRange;
import com.lorriza.blelocks.config.delay.SettingsRegistry;
import com.lorriza.blelocks.lockmode.LockMode;

public class AdminActivity extends Activity {
    final IntentFilter adminKeysSuccessFilter = new IntentFilter("ACTION_ADMIN_KEYS_SUCCESS");
    final IntentFilter adminKeysErrorFilter = new IntentFilter("ACTION_ADMIN_KEYS_ERROR");
    /**
     * Maps delay values to seek-bar progress and back, for the slider's range and position.
     */
    final DelayRange delayRange = SettingsRegistry.getInstance().getDelayRange();
    /**
     * Upper bound accepted by isValidDelay, taken from the code of BOLT_MODE.
     */
    public static final int maxDelay = LockMode.BOLT_MODE.getCode();
    EditText nameEdit;
    EditText adminKeyEdit;
    TextView delayMessageView;
    TextView delayLabelView;
    EditText lockKeyEdit;
    TextInputLayout nameInputLayout;
    Button submitButton;
    BleLockSession lock;
    String lockAddress;
    BroadcastReceiver receiver;
    ProgressDialog progressDialog;
    /**
     * The lock's delay as an unsigned value from 0 to 255.
     */
    int delay;
    byte delayMode = 0;
    /**
     * The delay narrowed to a byte, as last written into lock.delay.
     */
    byte delayByte = 0;

    /**
     * Set by saveSettings when the access key in the field differs from the one the session held,
     * or the session held none.
     */
    boolean adminKeyChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin);

        ToolbarMenu menu = new ToolbarMenu();
        menu.hideAll(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));

        nameInputLayout = (TextInputLayout) findViewById(R.id.admin_name_edit_text_input);
        nameEdit = (EditText) findViewById(R.id.admin_name_edit);
        adminKeyEdit = (EditText) findViewById(R.id.admin_admin_key_edit);
        lockKeyEdit = (EditText) findViewById(R.id.admin_lock_key_edit);
        delayLabelView = (TextView) findViewById(R.id.admin_delay_label);
        SeekBar delaySeekBar = (SeekBar) findViewById(R.id.admin_delay_slider);
        delayMessageView = (TextView) findViewById(R.id.admin_delay_message);
        submitButton = (Button) findViewById(R.id.admin_submit_button);

        nameEdit.addTextChangedListener(new AdminCodeWatcher(this));

        Intent intent = getIntent();
        lockAddress = intent.getStringExtra("lockAddress");

        // Values passed in the intent take priority over those stored in the session.
        boolean autoUpdate = intent.getBooleanExtra("autoUpdate", false);
        String autoName = intent.getStringExtra("lockName");
        String autoAdminCode = intent.getStringExtra("lockAdminCode");
        String autoAccessCode = intent.getStringExtra("lockAccessCode");

        // With no known locks the scan screen is brought up and this screen finishes, leaving lock
        // null.
        if(App.getInstance().bleManager.getSortedEntries().size()==0){
            Log.d("LockDetailActivity", "onCreate6");
            Intent startIntent = new Intent(this, DeviceScanActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startIntent.putExtra("startDeviceScan", true);
            startActivity(startIntent);
            this.finish();
            Log.d("LockDetailActivity", "onCreate8");
        } else {
            lock = App.getInstance().bleManager.getLock(lockAddress);
            lock.ready = false;
            if (!TextUtils.isEmpty(autoName)) {
                nameEdit.setText(autoName);
            } else {
                if (!TextUtils.isEmpty(lock.getName())) {
                    nameEdit.setText(lock.getName());
                } else {
                    nameEdit.setText("");
                }
            }

            if (!TextUtils.isEmpty(autoAdminCode)) {
                adminKeyEdit.setText(autoAdminCode);
            } else {
                // The session keeps the admin code in accessCode and the lock's access code in
                // accessKey; saveSettings writes them back the same way.
                adminKeyEdit.setText(lock.getAccessCode());
            }

            if (!TextUtils.isEmpty(autoAccessCode)) {
                lockKeyEdit.setText(autoAccessCode);
            } else {
                if (!TextUtils.isEmpty(lock.getAccessKey())) {
                    lockKeyEdit.setText(lock.getAccessKey());
                } else {
                    // Falls back to a fixed default code when the session has none.
                    lockKeyEdit.setText("1234");
                }
            }

            // Masking reads the stored byte as unsigned, so a byte of -1 gives 255 rather than -1.
            delay = lock.delay & 0xFF;


            String delayLabelText;
            String delayMessageText;
            // BOLT_MODE gets its own label and message; any other value shows the number through
            // the format string.
            LockMode lockMode = LockMode.fromCode(delay);

            switch  (lockMode) {
                case BOLT_MODE:
                    delayLabelText = getString(R.string.admin_lock_delay_bolt_mode);
                    delayMessageText = getString(R.string.admin_delay_message_text_bolt_mode);
                    break;
                default:
                    delayLabelText = getString(R.string.admin_lock_delay);
                    delayMessageText = String.format(getString(R.string.admin_delay_message_text), delay);
                    break;
            }

            delayLabelView.setText(delayLabelText);
            delayMessageView.setText(delayMessageText);
            delaySeekBar.setMax(delayRange.getMaxProgress());
            delaySeekBar.setProgress(delayRange.getProgress(delay));

            // Uses the receiver field, assigned further down before any click can run, including
            // the autoUpdate click at the end of onCreate.
            submitButton.setOnClickListener((View view) -> {
                hideKeyboard(view);
                // Counts encoded bytes, not characters: in UTF-8 five two-byte letters make 10
                // bytes and pass, six make 12 and are rejected.
                if (nameEdit.getText().toString().getBytes().length > 10) {
                    Toast.makeText(AdminActivity.this, getString(R.string.name_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                String defaultAdminKey = lock.getAccessCode();
                if (TextUtils.isEmpty(defaultAdminKey)) {
                    // Without a stored admin code a fixed default is written instead.
                    defaultAdminKey = "123456";
                }

                byte[] message = defaultAdminKey.getBytes();
                lock.onDataWrite(message);
                progressDialog.show();
                Log.i("AdminActivity", "Writing Admin Key...");
                // Each click registers the receiver again, this time for the GATT disconnect
                // action.
                registerReceiver(receiver, new IntentFilter("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
            });

            delaySeekBar.setOnSeekBarChangeListener(new DelaySeekBarListener(this));

            // One receiver serves the admin-key result actions and the admin-key OK/NOT_OK answers
            // to the write made on submit.
            receiver = new AdminKeyReceiver(this);
            registerReceiver(receiver, adminKeysSuccessFilter);
            registerReceiver(receiver, adminKeysErrorFilter);
            registerReceiver(receiver, new IntentFilter("ACTION_ADMIN_KEY_OK"));
            registerReceiver(receiver, new IntentFilter("ACTION_ADMIN_KEY_NOT_OK"));

            // Runs after the receivers are registered, so the answer to the automatic write cannot
            // be missed.
            if (autoUpdate) {
                submitButton.callOnClick();
            }
        }
    }

    final void saveSettings() {

        // Fields are checked first, then the delay; each failure only shows a toast and writes
        // nothing.
        if (!hasEmptyFields()) {
            if (isValidDelay(delay)) {
                lock.setName(nameEdit.getText().toString());
                lock.setAccessCode(adminKeyEdit.getText().toString());

                if (lock.getAccessKey() == null || !lock.getAccessKey().equals(lockKeyEdit.getText().toString())) {
                    adminKeyChanged = true;
                } else {
                    adminKeyChanged = false;
                }
                lock.setAccessKey(lockKeyEdit.getText().toString());
                delayByte = (byte) delay;
                lock.delay = delayByte;
                Log.e("APP2"," AdminAct 254:" + lock.delay);

                // Kept on the session so the retry below sends the same bytes.
                lock.pendingData = "WRITEADMIN".getBytes();

                // The timer is armed before the first write at the end of this branch; 5 s later,
                // if the dialog is still up, the request is written again, and after another 5 s
                // of silence the dialog closes with a failure toast.
                new Handler().postDelayed(() -> {
                    if(progressDialog.isShowing()) {
                        lock.onDataWrite(lock.pendingData);
                        new Handler().postDelayed(() -> {
                            // An answer has dismissed the dialog by now; only silence fails.
                            if(!progressDialog.isShowing())
                                return;
                            try {
                                if(!isFinishing() && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            } catch(Exception e){}
                            // The application context is used because the activity may already be
                            // finishing when this runs.
                            Toast.makeText(App.getInstance(), getString(R.string.unable_to_write_lock), Toast.LENGTH_SHORT).show();
                        }, 5000); // give up after a second wait
                    }
                }, 5000); // retry the write if no answer came yet


                lock.onDataWrite(lock.pendingData);
            } else {
                Toast.makeText(AdminActivity.this, "Range of Delay is between 1 to 240", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(AdminActivity.this, "Fill in all the fields", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fails unless the admin key has at least 6 characters, the access key at least 4 and the name
     * at least 1.
     */
    private boolean hasEmptyFields() {
        return adminKeyEdit.getText().toString().length() == 0 ||
                adminKeyEdit.getText().toString().length() < 6 ||
                lockKeyEdit.getText().toString().length() == 0 ||
                lockKeyEdit.getText().toString().length() < 4 ||
                nameEdit.getText().toString().length() == 0;
    }

    /**
     * Accepts 0 to maxDelay, both ends included.
     */
    private boolean isValidDelay(int delay) {
        return delay <= maxDelay && delay >= 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the ready flag cleared while the screen is visible; onStop sets it back.
        lock.ready = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        lock.ready = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A single unregister removes every filter this receiver was registered with, including
        // those added by each submit; any exception from it is ignored.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }

            receiver = null;
        } catch (Exception e) {

        }

        if(lock!=null)
            lock.ready = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
