/*
 * A bound service that holds one GATT connection at a time. connect opens it with a
 * BleGattCallback built around this service, and broadcastAction and broadcastUpdate turn events
 * into app-wide broadcasts. Clients reach the service through the LocalBinder returned by onBind.
 * When they unbind, the connection is closed. disconnectGatt only asks the device to disconnect
 * and keeps the GATT object, while closeGatt releases it and clears the field.
 */
package com.lorriza.blelocks;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * A service that interacts with bluetooth devices and indicates
 * interaction with different events.
 */
public class BluetoothLeService extends Service {

    static final String TAG = BluetoothLeService.class.getSimpleName();

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Starts as disconnected; nothing in this class changes it.
     */
    int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    BluetoothGatt bluetoothGatt;

    public final static UUID heartRateMeasurementUuid = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private final BluetoothGattCallback gattCallback = new BleGattCallback(this);
    private final IBinder binder = new LocalBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    final void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    final void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        byte[] value = characteristic.getValue();
        // A null or empty value still sends the broadcast, just without EXTRA_DATA. For example,
        // the bytes 0x41 0x42 give the extra "AB\n41 42 ": the raw text, then each byte as two hex
        // digits and a space.
        if (value != null && value.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(value.length);
            for (byte byteChar : value) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", new String(value) + "\n" + stringBuilder.toString());

            Log.w(TAG, "Broadcastupdate:" + intent.getAction().toString() + " " + new String(value) + "\n" + stringBuilder.toString());
        }

        Log.w(TAG, "Broadcastupdate:" + intent.getAction().toString());

        sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind releases the GATT, so a later connect starts a fresh connection.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Connects to the device at address with this service's GATT callback, so its events go out
     * as broadcasts.
     */
    public boolean connect(String address) {
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // With autoConnect false, the connection is made directly rather than in the background.
        // Only a null result from connectGatt makes connect return false.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void disconnectGatt() {
        // bluetoothAdapter is set only by connect, so before the first connect this just logs and
        // returns.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    public void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            // Clearing the field makes a second close a no-op and makes disconnectGatt just log
            // afterwards.
            bluetoothGatt = null;
        }
    }
}
