/*
 * Timer task that checks the radios the scan needs. If Bluetooth is off it opens
 * DisabledBluetoothActivity for a result with request code 1; otherwise, if the GPS provider is
 * off, it opens DisabledGeolocationActivity with code 4. In either case background scanning is
 * turned off, and it is turned on only when both are enabled.
 */
package com.lorriza.blelocks.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.lorriza.blelocks.DisabledBluetoothActivity;
import com.lorriza.blelocks.DisabledGeolocationActivity;

import java.util.TimerTask;

class ProviderCheckTask extends TimerTask {
    final DeviceScanActivity scanActivity;

    ProviderCheckTask(DeviceScanActivity activity) {
        scanActivity = activity;
    }

    /**
     * Runs on the Timer's thread rather than the UI thread, so every call into the activity is
     * made from that thread.
     */
    @Override
    public void run() {
        System.out.println("+++++++++ timer called start");
        Log.i("PS::DEV-SCAN", "BLUETOOTH_PROVIDER: Checking status");
        // A null adapter skips the Bluetooth check and goes straight to the GPS check.
        if (scanActivity.bluetoothAdapter != null && !scanActivity.bluetoothAdapter.isEnabled()) {
            Log.i("PS::DEV-SCAN", "BLUETOOTH_PROVIDER: Status is disabled");
            Intent enableIntent = new Intent(scanActivity, DisabledBluetoothActivity.class);
            scanActivity.startActivityForResult(enableIntent, 1);
            scanActivity.setBackgroundScan(false);
        } else {
            Log.i("PS::DEV-SCAN", "GPS_PROVIDER (1): Checking localization status");
            LocationManager locationManager = (LocationManager) scanActivity.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsReady = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsReady) {
                Log.w("PS::DEV-SCAN", "GPS_PROVIDER is disabled");
                Intent enableIntent = new Intent(scanActivity, DisabledGeolocationActivity.class);
                scanActivity.startActivityForResult(enableIntent, 4);
                scanActivity.setBackgroundScan(false);
            } else {
                scanActivity.setBackgroundScan(true);
            }
        }
    }
}
