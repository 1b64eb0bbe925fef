/*
 * Wraps one lock MAC and answers the status calls by looking up the current session in the
 * LockDatabase on every call, so the same wrapper reflects a lock being loaded or dropped. When no
 * session is loaded, each getter returns a fixed fallback: null name and key, 0 for door code,
 * battery and RSSI, 2 for lock code, 1 for mode, and false for saved. openLock and keepLockOpen
 * load the stored record, then either write the pending data over an existing connection or
 * connect.
 */
package com.lorriza.blelocks.group;

import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.lorriza.blelocks.BleLockSession;
import com.lorriza.blelocks.data.BatteryStatus;
import com.lorriza.blelocks.database.LockDatabase;

public class LockWrapper implements BatteryStatus {
    /**
     * The MAC is kept even when no session is loaded for it, so the wrapper can outlive a
     * disconnect.
     */
    private final String mac;
    private final LockDatabase store;

    public LockWrapper(String mac, LockDatabase store) {
        this.mac = mac;
        this.store = store;
    }

    public BleLockSession getBleLock() {
        return store.getLock(mac);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        // Two wrappers are equal when their MACs match, including both being null; the store is
        // ignored.
        if (this != o) {
            if (o != null && getClass() == o.getClass()) {
                LockWrapper that = (LockWrapper) o;
                if (mac != null) {
                    result = mac.equals(that.mac);
                } else if (that.mac != null) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override public int hashCode() {
        return (mac != null ? mac.hashCode() : 0) * 43;
    }

    @Override public String getName() {
        // Null when not loaded, unlike getDisplayName, which then asks the database.
        final BleLockSession session = store.getLock(mac);
        return session != null ? session.getName() : null;
    }

    public String getDisplayName() {
        String result;
        final BleLockSession session = store.getLock(mac);
        // An unloaded lock falls back to the KnownLocks lookup, which returns null for an unknown
        // MAC.
        if (session != null) {
            result = session.getName();
        } else {
            result = store.findLockName(mac);
        }
        return result;
    }

    @Override public int getDoorCode() {
        int result = 0;
        final BleLockSession session = store.getLock(mac);
        if (session != null) {
            result = session.getDoorCode();
        }
        return result;
    }

    /**
     * The default of 2 matches the value LockGroup.getLockCode() uses for mixed or empty
     * groups.
     */
    @Override public int getLockCode() {
        int result = 2;
        final BleLockSession session = store.getLock(mac);
        if (session != null) {
            result = session.getLockCode();
        }
        return result;
    }

    @Override public int getBatteryLevel() {
        int result = 0;
        final BleLockSession session = store.getLock(mac);
        if (session != null) {
            result = session.getBatteryLevel();
        }
        return result;
    }

    @Override public void refresh() {
        final BleLockSession session = store.getLock(mac);
        if (session != null) {
            session.loadLockRecord();
        }
    }

    /**
     * Reports the session's saved flag. It is false when the lock is not loaded.
     */
    @Override public boolean isSaved() {
        boolean result = false;
        final BleLockSession session = store.getLock(mac);
        if (session != null) {
            result = session.isSaved();
        }
        return result;
    }

    /**
     * Returns the session's display address, or null when the lock is not loaded. LockDatabase uses
     * this value as a lock key.
     */
    @Override public String getKey() {
        String result = null;
        final BleLockSession session = store.getLock(mac);
        if (session != null) {
            result = session.getDisplayAddress();
        }
        return result;
    }

    @Override public int getAverageRssi() {
        int result = 0;
        final BleLockSession session = store.getLock(mac);
        if (session != null) {
            result = session.getAverageRssi();
        }
        return result;
    }

    @Override public boolean isGroup() {
        return false;
    }

    public int getMode() {
        // The delay is masked to 0 to 255, so a stored delay of 3 gives 3 and a stored -1 gives
        // 255.
        int result = 1;
        final BleLockSession session = store.getLock(mac);
        if (session != null) {
            result = (session.delay & 0xFF);
        }
        return result;
    }

    /**
     * Same access-key rule as LockGroup.openLock: a key that is not exactly 4 bytes is replaced by
     * "1234". Returns true after it writes or calls connect, and false for a missing or unsaved
     * lock.
     */
    public boolean openLock() {
        boolean doOpen = false;
        Log.e("APP3", "TAP");
        final BleLockSession lock = store.getLock(mac);
        if (lock != null) {
            Log.i("PS::LockWrapper", String.format("name<%s>/addr<%s> :: Oppening lock", lock.getName(), mac));
            // Reloading first lets isSaved see the stored record.
            lock.loadLockRecord();
            if (lock.isSaved()) {
                lock.pendingData = lock.getAccessKey().getBytes();
                if (!(lock.pendingData.length == 4)) {
                    lock.pendingData = "1234".getBytes();
                }
                if (lock.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    lock.onDataWrite(lock.pendingData);
                } else {
                    lock.connect();
                }
                doOpen = true;
            }
        }
        return doOpen;
    }

    /**
     * Writes "12" when connected and otherwise connects. Returns false when the lock is missing or
     * not saved.
     */
    public boolean keepLockOpen() {
        boolean doKeepOpen = false;
        final BleLockSession lock = store.getLock(mac);
        if (lock != null) {
            Log.i("PS::LockWrapper", String.format("Lock:<%s>/addr <%s> :: Keeping lock open.", lock.getName(), mac));
            lock.loadLockRecord();
            if (lock.isSaved()) {
                Log.i("PS::LockWrapper", "Lock is saved.");
                lock.pendingData = "12".getBytes();
                if (lock.isConnected()) {
                    Log.e("APP3", "keepOpen write");
                    lock.onDataWrite("12".getBytes());
                } else {
                    Log.e("APP3", "keepOpen connect");
                    lock.connect();
                }
                doKeepOpen = true;
            }
        }
        return doKeepOpen;
    }

    public String getMac() {
        return mac;
    }

    public boolean exists() {
        // True only while a session for this MAC is loaded in the store.
        return store.getLock(mac) != null;
    }
}
