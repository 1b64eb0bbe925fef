/*
 * Binder that carries the BluetoothLeService instance for in-process binding.
 */
package com.lorriza.blelocks;

import android.os.Binder;

public class LocalBinder extends Binder {

    final BluetoothLeService service;

    public LocalBinder(BluetoothLeService service) {
        this.service = service;
    }
}
