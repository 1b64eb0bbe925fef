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
        Log.i("PS::USER-REQ-SCAN", "parsed record: " + scanActivity.parseScanRecord(scanRecord));

        if (scanActivity.getServiceUuids(scanRecord).contains(DeviceScanActivity.LOCK_SERVICE_UUID)) {
            if (scanActivity.isRegistered(device)) {
                BleLockSession mylock = scanActivity.app.bleManager.getLock(device.getAddress());
                scanActivity.applyScanRecord(scanRecord, mylock);
                scanActivity.app.bleManager.saveLock(mylock);
                Log.i("PS::USER-REQ-SCAN", String.format("Found lock already registered: addr:%s / rssi: %s", device.getAddress(), rssi));
            } else {
                Log.i("PS::USER-REQ-SCAN", String.format("Found lock still unregistered... registering: addr:%s / rssi: %s", device.getAddress(), rssi));
                BleLockSession mylock = new BleLockSession(scanActivity.getApplicationContext());
                mylock.setDevice(device);
                scanActivity.applyScanRecord(scanRecord, mylock);
                Log.i("PS::USER-REQ-SCAN", String.format("Registered lock with name: %s", mylock.getName2()));
                scanActivity.app.bleManager.saveLock(mylock);
            }
        }

        scanActivity.runOnUiThread(() -> scanActivity.deviceAdapter.update(scanActivity.app.bleManager.getLocks(), scanActivity.lockHandlers));

        Log.i("PS::USER-REQ-SCAN", "Finished updating myApp...");

        scanActivity.stopScan();
    }
}
