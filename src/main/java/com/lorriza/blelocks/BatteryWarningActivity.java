/*
 * Shows a low-battery notice for the lock named in "lockAddress". Pressing OK returns RESULT_OK
 * with the incoming extras, so the caller can carry on with that lock. If the app knows no
 * devices, the screen returns RESULT_OK at once with startDeviceScan=true, leaving the scan to the
 * caller. While the notice is shown, the session's ready flag is false.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lorriza.blelocks.app.App;

public class BatteryWarningActivity extends Activity {
    App app;
    Button okButton;
    String lockAddress;
    BleLockSession lock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_warning);

        lockAddress = getIntent().getStringExtra("lockAddress");

        app = (App) getApplication();
        if (app == null || app.getDevices().size() == 0) {
            Log.d("BatteryWarningActivity", "No locks detected... Falling back to device scan.");
            Intent intent = new Intent();
            // The caller's extras, lockAddress included, are copied into the result so the caller
            // can see which lock was meant.
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("startDeviceScan", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            lock = app.bleManager.getLock(lockAddress);
            lock.ready = false;
            String deviceName = lock.getName();

            // Update title
            if (deviceName == null) {
                deviceName = getString(R.string.unknown);
            }
            setTitle(deviceName);

            okButton = (Button) findViewById(R.id.btOK);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // GroupDetailsActivity reads lockAddress from these copied extras under
                    // request code 2 and unlocks that lock despite the warning.
                    intent.putExtras(getIntent().getExtras());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }
}
