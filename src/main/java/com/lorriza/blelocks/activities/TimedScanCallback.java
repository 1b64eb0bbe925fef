/*
 * LE scan callback for the periodic scan that keeps lock sessions current. It ignores
 * advertisements without the lock service UUID. For a known lock it updates the session from the
 * advertisement and keeps a running RSSI average; for a new lock it creates and registers a
 * session. The activity's shared scanStep counter limits list refreshes for known locks, while a
 * new lock refreshes the list at once.
 */
package com.lorriza.blelocks.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.lorriza.blelocks.BleLockSession;

import java.util.ArrayList;

class TimedScanCallback implements BluetoothAdapter.LeScanCallback {
    final DeviceScanActivity scanActivity;

    TimedScanCallback(DeviceScanActivity activity) {
        scanActivity = activity;
    }

    // Called for every device reported by the LE scan

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        Log.i("PS::TIMED-SCAN", String.format("scan record length: %d", scanRecord.length));
        Log.i("PS::TIMED-SCAN", "parsed record: " + scanActivity.getLocalNameDecimal(scanRecord));

        if (scanActivity.parseServiceUuids(scanRecord).contains(DeviceScanActivity.LOCK_SERVICE_UUID)) {
            if (scanActivity.isKnownDevice(device)) {
                Log.i("PS::TIMED-SCAN", String.format("Found lock already registered: addr:%s / rssi: %s", device.getAddress(), rssi));
                BleLockSession mylock = scanActivity.app.bleManager.getLock(device.getAddress());
                scanActivity.updateLockFromAdvertisement(scanRecord, mylock);
                scanActivity.app.bleManager.addLock(mylock);

                // The activity's devices list tracks addresses already seen; the first sighting
                // only records the address, and averaging starts with the next one.
                if (scanActivity.devices != null && scanActivity.devices.contains(device.getAddress())) {
                    int rssiSum = mylock.getRssiSum() + rssi;

                    // average the rssi over at most 15 samples
                    int samples = mylock.getRssiSamples() + 1;
                    // After 15 samples the window restarts from this reading: with 15 samples
                    // stored, a reading of -70 makes samples 16, so the sum and average reset to
                    // -70 and the count to 1.
                    if (samples > 15) {
                        mylock.setRssiSamples(1);
                        mylock.setRssiSum(rssi);
                        mylock.setAverageRssi(rssi);
                    } else {
                        mylock.setRssiSamples(samples);
                        mylock.setRssiSum(rssiSum);
                        // Integer division truncates toward zero; for example, a sum of -131 over
                        // 2 samples gives -65.
                        mylock.setAverageRssi(rssiSum / samples);
                    }

                } else {
                    // Created on first use when no list exists yet.
                    if (scanActivity.devices == null) scanActivity.devices = new ArrayList<>();
                    scanActivity.devices.add(device.getAddress());
                    Log.i("PS::TIMED-SCAN", String.format("Known locks does not contain this address... addr:%s", device.getAddress()));
                }

                scanActivity.scanStep++;
                // Refreshes the list on every 11th known-lock sighting, because the counter resets
                // only once it exceeds 10.
                if (scanActivity.scanStep > 10) {
                    scanActivity.scanStep = 0;
                    scanActivity.runOnUiThread(() -> scanActivity.deviceAdapter.updateDevices(scanActivity.app.bleManager.getSortedEntries(), scanActivity.lockHandlers));
                }
            } else {
                Log.i("PS::TIMED-SCAN", String.format("Found lock still unregistered... registering: addr:%s / rssi: %s", device.getAddress(), rssi));
                BleLockSession mylock = new BleLockSession(scanActivity.getApplicationContext());
                mylock.setDevice(device);
                scanActivity.updateLockFromAdvertisement(scanRecord, mylock);
                Log.i("PS::TIMED-SCAN", String.format("Registered lock with name: %s", mylock.getName()));
                scanActivity.app.bleManager.addLock(mylock);
                scanActivity.runOnUiThread(() -> scanActivity.deviceAdapter.updateDevices(scanActivity.app.bleManager.getSortedEntries(), scanActivity.lockHandlers));
            }
        }


        Log.i("PS::TIMED-SCAN", "Finished updating myApp...");
    }
}
