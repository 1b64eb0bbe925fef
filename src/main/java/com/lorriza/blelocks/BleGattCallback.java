/*
 * Turns Android GATT callbacks into broadcasts sent through BluetoothLeService, and keeps the
 * service's connectionState in step with the link. A new connection is broadcast and immediately
 * starts service discovery, and a successful discovery is broadcast in turn. Reads, notifications
 * and successful writes pass the characteristic to broadcastUpdate under a data-available or
 * data-write action. A failed write shows a toast and disconnects the GATT link.
 */
package com.lorriza.blelocks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;
import android.widget.Toast;

class BleGattCallback extends BluetoothGattCallback {

    final BluetoothLeService service;

    BleGattCallback(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only connected and disconnected states are handled, and status is not checked, so a
        // connection reported together with an error status is still treated as connected.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            service.connectionState = BluetoothProfile.STATE_CONNECTED;
            // connectionState is set before broadcasting, so anything that reads it while handling
            // the broadcast sees the new value.
            service.broadcastAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            Log.i(BluetoothLeService.TAG, "Connected to GATT server.");
            // Attempts to discover services after successful connection.
            Log.i(BluetoothLeService.TAG, "Attempting to start service discovery:" +
                    service.bluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            Log.i(BluetoothLeService.TAG, "Disconnected from GATT server.");
            service.broadcastAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        } else {
            // A failed discovery is only logged, so listeners waiting for the services-discovered
            // action receive nothing.
            Log.w(BluetoothLeService.TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        Log.w(BluetoothLeService.TAG, "onCharacteristicRead");
        // A failed read is dropped without any broadcast.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        Log.w(BluetoothLeService.TAG, "onCharacteristicChanged");
        // Notifications use the same action as reads, so receivers cannot tell a read result from
        // a change by the action alone.
        service.broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.w(BluetoothLeService.TAG, "BLECallback:onCharacteristicWrite");
            service.broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_WRITE", characteristic);
        } else {
            // A failed write shows a toast from the application context and drops the connection
            // instead of retrying.
            Toast.makeText(service.getApplicationContext(), "Errror while writing to lock!", Toast.LENGTH_SHORT).show();
            service.disconnectGatt();
        }
    }
}
