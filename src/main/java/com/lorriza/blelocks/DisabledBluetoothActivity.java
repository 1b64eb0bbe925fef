/*
 * Holds the user here until Bluetooth is on, then reports back to the caller. It returns RESULT_OK
 * once the adapter is enabled, or RESULT_CANCELED with a toast if the user backs out. The button
 * opens the system enable request under request code 1. onResume also finishes with OK whenever
 * the adapter is already on, including when it was turned on from outside this screen.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

/**
 * Activity for redirecting the user when their Bluetooth settings are disabled
 *
 */
public class DisabledBluetoothActivity extends Activity {

    private BluetoothAdapter bluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disabled_bluetooth);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // When the button is clicked, the user is redirected when enabling Bluetooth
        Button enableButton = (Button) findViewById(R.id.bt_disabled_enable_button);
        // Request code 1 is the one onActivityResult checks for.
        enableButton.setOnClickListener(view -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1));
    }

    // Closes once Bluetooth is enabled
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including right after onCreate, so the screen closes at once when
        // Bluetooth is already on.
        if (bluetoothAdapter.isEnabled()) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("PS::NO-BT", "Back was pressed");
        setResult(RESULT_CANCELED, new Intent());
        Toast.makeText(this, R.string.bt_disabled_unable, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user accepted the system prompt; enable() is also called before RESULT_OK is
        // returned. A refusal falls to super, and the screen stays open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            bluetoothAdapter.enable();
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
