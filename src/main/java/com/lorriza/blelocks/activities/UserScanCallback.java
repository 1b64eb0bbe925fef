/*
 * LE scan callback for a scan the user requested. Each lock-service advertisement either updates
 * the known lock's session or creates and registers a new one. Every reported device, lock or not,
 * triggers an immediate list refresh on the UI thread.
 */
package com.lorriza.blelocks.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.lorriza.blelocks.BleLockSession;

class UserScanCallback implements BluetoothAdapter.LeScanCallback {
    final DeviceScanActivity scanActivity;

    UserScanCallback(DeviceScanActivity activity) {
        scanActivity = activity;
    }

    // Called for every device reported by the LE scan

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        Log.i("PS::USER-REQ-SCAN", String.format("scan record length: %d", scanRecord.length));
        Log.i("PS::USER-REQ-SCAN", "parsed record: " + scanActivity.getLocalNameDecimal(scanRecord));

        // Unlike the timed scan, no RSSI averaging or tracking of seen addresses happens here.
        if (scanActivity.parseServiceUuids(scanRecord).contains(DeviceScanActivity.LOCK_SERVICE_UUID)) {
            if (scanActivity.isKnownDevice(device)) {
                BleLockSession mylock = scanActivity.app.bleManager.getLock(device.getAddress());
                scanActivity.updateLockFromAdvertisement(scanRecord, mylock);
                scanActivity.app.bleManager.addLock(mylock);
                Log.i("PS::USER-REQ-SCAN", String.format("Found lock already registered: addr:%s / rssi: %s", device.getAddress(), rssi));
            } else {
                Log.i("PS::USER-REQ-SCAN", String.format("Found lock still unregistered... registering: addr:%s / rssi: %s", device.getAddress(), rssi));
                BleLockSession mylock = new BleLockSession(scanActivity.getApplicationContext());
                mylock.setDevice(device);
                scanActivity.updateLockFromAdvertisement(scanRecord, mylock);
                Log.i("PS::USER-REQ-SCAN", String.format("Registered lock with name: %s", mylock.getName()));
                scanActivity.app.bleManager.addLock(mylock);
            }
        }

        // Refreshes at once, with no counter to limit how often.
        scanActivity.runOnUiThread(() -> scanActivity.deviceAdapter.updateDevices(scanActivity.app.bleManager.getSortedEntries(), scanActivity.lockHandlers));

        Log.i("PS::USER-REQ-SCAN", "Finished updating myApp...");

        // Called after every reported device, including those that are not locks, so each callback
        // turns background scanning off.
        scanActivity.setBackgroundScan(false);
    }
}
