/*
 * Opens a GATT connection to a lock off the main thread. It first refreshes any handle the session
 * already holds, then stores the new handle from connectGatt. When it finishes it clears the
 * session's connectTask field. The session is held through a WeakReference, so a pending task does
 * not keep it alive.
 */
package com.lorriza.blelocks;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class ConnectGattTask extends AsyncTask<Void, Void, Void> {

  private WeakReference lockRef;
  private BluetoothDevice device;

  ConnectGattTask(BleLockSession lock, BluetoothDevice device) {
    lockRef = new WeakReference<>(lock);
    this.device = device;
  }

  @Override
  protected Void doInBackground(Void... params) {
    BleLockSession lock = ((BleLockSession) lockRef.get());

    if (lock != null && lock.gatt != null)
    {
      lock.refreshGatt(lock.gatt);
    }

    try
    {
      // With autoConnect false this is a direct connection attempt. An exception is swallowed, and
      // the gatt field then keeps its earlier value.
      lock.gatt = device.connectGatt(lock.context, false,
              lock.gattCallback);
    }
    catch (Throwable ignored)
    {

    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    finishConnect(result);
  }

  protected void finishConnect(Void result) {
    super.onPostExecute(result);

    // connectTask is cleared only while the session is still reachable.
    if(lockRef.get() != null)
      ((BleLockSession) lockRef.get()).connectTask = null;
  }
}
