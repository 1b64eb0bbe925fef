package com.lorriza.blelocks;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Starts an OTA transfer by writing the first 16-byte chunk. LockGattCallback sends each later
 * chunk when the previous OTA data write completes.
 */
class OtaStartTask extends AsyncTask<Void, Void, Void> {
    final BleLockSession lock;

    OtaStartTask(BleLockSession lock)
    {
        this.lock = lock;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return startOta(params);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        finishOta(result);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    protected Void startOta(Void... params)
    {
        Log.d("LockGattCallBack", "OTA initiated");

        // Start writing OTA.
        byte[] buffer = new byte[16];
        // A new stream per transfer. If the first read returns -1, nothing is written.
        lock.firmware = new OtaFirmwareStream();

        if (lock.firmware.read(buffer) > -1)
        {
            Log.d("LockGattCallBack", String.format("Writing %d/%d bytes", lock.firmware.getBytesRead(), lock.firmware.getSize()));
            lock.writeValue(BleLockSession.OTA_UUID, BleLockSession.OTA_DATA_UUID, buffer);
        }

        return null;
    }

    protected void finishOta(Void result) {
        super.onPostExecute(result);
    }
}
