/*
 * Drives a firmware update of one lock. onCreate looks up the lock session by the address extra,
 * shows the lock's current version beside the bundled firmware's version and size, registers
 * OtaReceiver, and only then wires the update button. Pressing update disables the button, keeps
 * the screen on and writes the admin code to the lock. OtaReceiver then handles the admin-key
 * result, progress and disconnect broadcasts by changing this activity's package-private fields.
 * The updating flag is shared with OtaReceiver and decides whether back asks for confirmation.
 */
package com.lorriza.blelocks.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.blelocks.BleLockSession;
import com.lorriza.blelocks.OtaFirmwareStream;
import com.lorriza.blelocks.R;
import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.utils.FormatUtils;

public class OtaActivity extends Activity {
    TextView currentVersionView;
    TextView firmwareVersionView;
    TextView fileSizeView;
    TextView progressValueView;
    ProgressBar progressBar;
    Button updateButton;

    /**
     * Stays null when the intent lacks the address extra, so later uses must check it first, as
     * the update button's listener does.
     */
    BleLockSession lock = null;
    BroadcastReceiver receiver;
    boolean updating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);

        if (getIntent() != null && getIntent().hasExtra("key.lock.address")) {
            String mac = getIntent().getStringExtra("key.lock.address");
            lock = ((App) getApplication()).bleManager.getLock(mac);
        }

        // When no admin code is saved in preferences, the lock's access code is set to "123456"
        // before any update starts.
        if (!hasAdminCode() && lock != null) {
            lock.setAccessCode("123456");
        }

        currentVersionView = (TextView) findViewById(R.id.tvCurrentFirmwareVersion);
        firmwareVersionView = (TextView) findViewById(R.id.tvFirmwareVersion);
        fileSizeView = (TextView) findViewById(R.id.tvFirmwareFileSize);
        progressValueView = (TextView) findViewById(R.id.tvProgressValue);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        updateButton = (Button) findViewById(R.id.btnUpdate);

        if (lock != null) {
            String version = lock.getInfo();
            currentVersionView.setText(version);
        }

        showFirmwareInfo();
        registerReceivers();

        updateButton.setOnClickListener(v -> {
            if (lock == null) {
                Toast.makeText(getApplicationContext(), "Lock Not Selected", Toast.LENGTH_SHORT).show();
            } else {
                startUpdate();
            }
        });
    }

    /**
     * True only for a non-empty stored value; a missing key reads as "" and so counts as absent.
     */
    public boolean hasAdminCode() {
        String myaccesscode = App.preferences.getString("ADMIN_CODE", "");
        return !myaccesscode.isEmpty();
    }

    public void startUpdate() {

        updating = true;
        updateButton.setEnabled(false);
        updateButton.setText(R.string.ota_updating);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toast.makeText(this, "Starting OTA Update. Please Wait ...", Toast.LENGTH_SHORT).show();

        // fall back to the default code when none is stored
        String adminCode = lock.getAccessCode();
        // A null or empty access code falls back to "123456"; the bytes are encoded with the
        // platform default charset.
        byte[] codeByte = (TextUtils.isEmpty(adminCode) ? "123456" : adminCode).getBytes();

        // No result comes back from this call; the update continues only through the broadcasts
        // OtaReceiver listens for.
        lock.onDataWrite(codeByte);
    }

    public void registerReceivers() {
        // One receiver instance serves all three actions, and OtaReceiver later reuses this same
        // field to add the disconnect filter.
        receiver = new OtaReceiver(this);
        registerReceiver(receiver, new IntentFilter("ACTION_ADMIN_KEY_OK"));
        registerReceiver(receiver, new IntentFilter("ACTION_ADMIN_KEY_NOT_OK"));
        registerReceiver(receiver, new IntentFilter("ACTION_OTA_UPDATE_PROGRESS"));
    }

    public void showFirmwareInfo() {
        String version = "180313.0";
        firmwareVersionView.setText(version);
        // The size comes from the shared OtaFirmwareStream instance and is formatted for display;
        // progress starts at 0%.
        fileSizeView.setText(getString(R.string.file_size, FormatUtils.formatFileSize(OtaFirmwareStream.getInstance().getSize())));
        progressValueView.setText("0%");
    }

    /**
     * May be called from a receiver or another thread, so the view updates are posted to the UI
     * thread; for example, 42 shows "42%".
     */
    public void updateProgress(int progress) {
        runOnUiThread(() -> {
            progressValueView.setText(Integer.toString(progress).concat("%"));
            progressBar.setProgress(progress);
        });
    }

    @Override
    public void onBackPressed() {
        // While updating, back leaves the screen only after the user confirms; "No" closes the
        // dialog and the update goes on.
        if (updating) {
            new AlertDialog.Builder(this)
                    .setTitle("Cancel OTA Update")
                    .setMessage("An OTA update is in progress. Are you sure you want to cancel?")
                    .setPositiveButton("Yes", (dialog, which) -> super.onBackPressed())
                    .setNegativeButton("No", null)
                    .create()
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is ignored, so teardown still reaches
        // super.onDestroy().
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
