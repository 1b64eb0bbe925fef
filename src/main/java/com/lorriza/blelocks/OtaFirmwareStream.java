/*
 * Serves the firmware image bundled in the app's assets as a byte stream with a running count, for
 * reading in chunks and reporting progress. getInstance lazily creates one shared instance, which
 * opens the asset when constructed; close shuts the stream and opens it again, so the next reads
 * start from the first byte with the count back at zero. isUpdateNeeded compares a lock's reported
 * version with a fixed reference to decide whether an update is offered.
 */
package com.lorriza.blelocks;

import android.text.TextUtils;

import com.lorriza.blelocks.app.App;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OtaFirmwareStream {

    public static OtaFirmwareStream instance = null;

    private int openCount;
    private BufferedInputStream otaStream;
    private long otaSize;
    private long bytesRead;

    public OtaFirmwareStream() {
        this.openCount = 0;
        openStream();
    }

    public static OtaFirmwareStream getInstance() {
        if (instance == null) {
            instance = new OtaFirmwareStream();
        }
        return instance;
    }

    private void openStream() {
        try {
            this.openCount++;
            this.bytesRead = 0;
            InputStream i = App.getInstance().getAssets().open("v180313_0.ota");

            this.otaStream = new BufferedInputStream(i);

            // Nothing has been read yet, so what is available is the whole image.
            this.otaSize = i.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int read(byte[] b) {
        int result = -1;

        try {
            // Returns the count from BufferedInputStream.read, or -1 at the end; an IOException is
            // printed and also yields -1, so the caller sees it as the end of the stream.
            result = this.otaStream.read(b);
            // The -1 that marks the end is not a byte read.
            if (result > 0)
                this.bytesRead += result;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public long getSize() {
        return this.otaSize;
    }

    public long getBytesRead() {
        return this.bytesRead;
    }

    public void close() {
        try {
            this.otaStream.close();
        } catch (IOException e) {
            return;
        }
        finally {
            // The finally block reopens the stream even when close throws, resetting the position
            // and the byte count for a new pass.
            openStream();
        }
    }

    public int getProgress() {
        // A percentage truncated to int: 512 of 2048 bytes gives 25.
        return (int)(this.bytesRead * 1.0/ this.otaSize * 100);
    }

    // Only 2018 firmware versions older than the bundled image need an update
    public static boolean isUpdateNeeded(BleLockSession lock) {
        boolean res = false;
        final String firmwareVersion = lock.getInfo();
        if (!TextUtils.isEmpty(firmwareVersion)) {
            // For example, "v18.02.01" becomes "180201", and 180313 - 180201 = 112 > 0, so an
            // update is needed. Dates are compared as YYMMDD, so "20180201" counts as 180201.
            final String normalizedInfoVersion = firmwareVersion.replace("v", "").replace(".", "");

            if (normalizedInfoVersion.startsWith("18") || normalizedInfoVersion.startsWith("2018")) {
                final String normalizedLockId = "180313.0".replace("v", "").replace(".", "");
                final String infoDate = normalizedInfoVersion.substring(normalizedInfoVersion.startsWith("2018") ? 2 : 0);
                // Only the first six digits of each side are compared; a short version such as
                // "v18.9" normalises to "189", compared in full, so 180313 - 189 is positive and
                // an update is needed. Any non-digit left after removing "v" and "." makes
                // parseInt throw NumberFormatException.
                int diff = Integer.parseInt(normalizedLockId.substring(0, 6)) - Integer.parseInt(infoDate.substring(0, Math.min(6, infoDate.length())));
                if (diff > 0) {
                    res = true;
                }
            }
        }

        return res;
    }
}
