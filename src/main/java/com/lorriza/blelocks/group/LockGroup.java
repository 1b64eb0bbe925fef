/*
 * Represents a named set of lock MACs that can be handled like a single lock through the
 * BatteryStatus methods. Membership is a list of MAC strings. Every status getter resolves each
 * MAC through the LockDatabase to a loaded session and merges the results, skipping or defaulting
 * for locks that are not loaded. save and deleteRows keep the groups table in step, using
 * savedName so that rows written under an old name can still be removed after setName. openGroup
 * picks one action for all members from the largest delay byte, then opens each loaded, saved lock
 * or holds it open.
 */
package com.lorriza.blelocks.group;

import android.bluetooth.BluetoothProfile;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorriza.blelocks.BleLockSession;
import com.lorriza.blelocks.lockmode.LockMode;
import com.lorriza.blelocks.data.BatteryStatus;
import com.lorriza.blelocks.database.LockDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LockGroup implements BatteryStatus, Serializable {
    /**
     * Static handle shared by all groups, refreshed from the store before every write.
     */
    private static SQLiteDatabase database;
    /**
     * savedName is the name the current rows are stored under; it changes only when save writes
     * rows.
     */
    private String name, savedName;
    /**
     * MAC strings in insertion order; addMac allows duplicates.
     */
    private final List macs;
    private final LockDatabase store;

    public LockGroup(String name, LockDatabase store) {
        this.name = name;
        savedName = name;
        macs = new ArrayList();
        this.store = store;
    }

    @Override public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            return true;
        }
        // Equality depends on MAC order as well as the name, so the same members added in another
        // order make unequal groups.
        if (o != null && getClass() == o.getClass()) {
            LockGroup that = (LockGroup) o;
            result = name.equals(that.name) && macs.equals(that.macs);
        } else {
            result = false;
        }
        return result;
    }

    @Override public int hashCode() {
        return name.hashCode() * 57 + macs.hashCode();
    }

    public void save() {
        final Iterator iterator = macs.iterator();
        // Old rows go first, so MACs removed from the list since the last save are not left
        // behind.
        deleteRows();
        // With no MACs only the delete runs, and savedName keeps its value.
        if (iterator.hasNext()) {
            StringBuilder sb = new StringBuilder("INSERT OR REPLACE INTO groups(NAME , MAC) VALUES ");
            List args = new ArrayList();
            // Builds one multi-row statement: two MACs give VALUES (?, ?), (?, ?) with args name,
            // mac1, name, mac2.
            sb.append("(?, ?)");
            args.add(String.valueOf(name));
            args.add(String.valueOf(iterator.next()));
            while (iterator.hasNext()) {
                sb.append(", ");
                sb.append("(?, ?)");
                args.add(String.valueOf(name));
                args.add(String.valueOf(iterator.next()));
            }
            sb.append(";");
            database = store.getDatabase();
            database.execSQL(sb.toString(), args.toArray());
            // Only from here on do deletes target the new name.
            savedName = name;
        }
    }

    public void deleteRows() {
        database = store.getDatabase();
        database.execSQL("DELETE FROM groups WHERE NAME = ?;", new Object[]{String.valueOf(savedName)});
    }

    @Override public String getName() {
        return name;
    }

    @Override public boolean isGroup() {
        return true;
    }

    // Common value of all locks in the group, 0 if empty or if they differ.
    @Override public int getDoorCode() {
        int result = 0;
        final Iterator iterator = macs.iterator();
        if (iterator.hasNext()) {
            // A member that is not loaded also yields 0: if the first is missing, the method logs
            // and returns 0, and a later missing one ends the loop. Codes 3 and 3 give 3; codes 3
            // and 5 give 0.
            BleLockSession item = store.getLock((String) iterator.next());
            if (item != null) {
                result = item.getDoorCode();
                while (iterator.hasNext()) {
                    item = store.getLock((String) iterator.next());
                    if (item == null || result != item.getDoorCode()) {
                        result = 0;
                        break;
                    }
                }
            } else {
                Log.w("PS::LockGroup", String.format("There is a null Lock: %s", getName()));
            }
        } else {
            Log.w("PS::LockGroup", String.format("There is an empty group. Group name: %s", getName()));
        }
        return result;
    }

    // Common value of all locks in the group, 2 if empty or if they differ.
    @Override public int getLockCode() {
        int result = 2;
        final Iterator iterator = macs.iterator();
        if (iterator.hasNext()) {
            // Same scan as getDoorCode with 2 as the fallback: codes 1 and 1 give 1, while a mixed
            // or unloaded member gives 2.
            BleLockSession item = store.getLock((String) iterator.next());
            if (item != null) {
                result = item.getLockCode();
                while (iterator.hasNext()) {
                    item = store.getLock((String) iterator.next());
                    if (item == null || result != item.getLockCode()) {
                        result = 2;
                        break;
                    }
                }
            } else {
                Log.w("PS::LockGroup", String.format("There is a null Lock: %s", getName()));
            }
        } else {
            Log.w("PS::LockGroup", String.format("There is an empty group. Group name: %s", getName()));
        }
        return result;
    }

    @Override public int getBatteryLevel() {
        // The lowest level among loaded members; 999 remains when the group is empty or no member
        // is loaded. Levels 80 and 40 give 40.
        int batteryLevel = 999;
        for (Object mac : macs) {
            BleLockSession item = store.getLock((String) mac);
            if (item != null && batteryLevel > item.getBatteryLevel()) {
                batteryLevel = item.getBatteryLevel();
            }
        }
        return batteryLevel;
    }

    public int getMaxMode() {
        int val = 0x00;
        if (macs.size() != 0) {
            int maxDelay = 00;
            for (Object mac : macs) {
                BleLockSession session = store.getLock((String) mac);
                if (session != null) {
                    // Masking reads the delay as an unsigned 0 to 255 value, so a stored -1 counts
                    // as 255 and wins the maximum.
                    int delay = (session.delay & 0xff);
                    if (delay > maxDelay) {
                        maxDelay = delay;
                    }
                }
            }
            // The result stays 0 for an empty group or when no member is loaded.
            val = (maxDelay & 0xFF);
        }

        return val;
    }

    @Override public void refresh() {
        for (Object mac : macs) {
            BleLockSession item = store.getLock((String) mac);
            if (item != null) {
                item.loadLockRecord();
            }
        }
    }

    /**
     * Always true, whereas a wrapper's saved flag depends on its loaded session.
     */
    @Override public boolean isSaved() {
        return true;
    }

    @Override public String getKey() {
        // The group's name, the same key that LockDatabase uses in its groups map.
        return getName();
    }

    /**
     * The integer mean of the average RSSI values over the loaded locks only, truncated. For
     * example, 10 and 15 give 12. If no lock is loaded, the result is 0.
     */
    @Override public int getAverageRssi() {
        int result = 0;
        if (macs.size() != 0) {
            int rssiTotal = 0;
            int num = 0;
            for (Object mac : macs) {
                BleLockSession item = store.getLock((String) mac);
                if (item != null) {
                    rssiTotal += item.getAverageRssi();
                    num++;
                }
            }
            if (num > 0) {
                // Division truncates toward zero, so -60 and -75 give -67, not -68.
                result = rssiTotal / num;
            }
        }
        return result;
    }

    public List getWrappers() {
        // New wrappers on each call, one per MAC, including MACs whose lock is not loaded.
        final List wrappers = new ArrayList(macs.size());
        for (Object mac : macs) {
            wrappers.add(new LockWrapper((String) mac, store));
        }
        return wrappers;
    }

    public int addMac(String mac) {
        // Changes only memory; save must run to persist it.
        macs.add(mac);
        return macs.size();
    }

    public int clearMacs() {
        // Returns how many MACs were removed.
        int result = macs.size();
        macs.clear();
        return result;
    }

    public boolean containsLock(BleLockSession lock) {
        // Matches on the session's getAddress value, the same key LockDatabase uses for sessions.
        return macs.contains(lock.getAddress());
    }

    /**
     * The access key is sent only when it is exactly 4 bytes. Any other length falls back to
     * "1234". pendingData is set in both branches, so it is already in place when connect() is
     * called. A null lock (not found by this scan) returns false.
     */
    private boolean openLock(BleLockSession lock) {
        if (lock == null) return false;
        boolean doOpen;
        // This address is used only in the log line.
        String deviceAddress = lock.getDevice().getAddress();
        Log.i("PS::LockGroup", String.format("name<%s>/addr<%s> :: Oppening lock", lock.getName(), deviceAddress));
        // Reloading first lets isSaved reflect the stored record.
        lock.loadLockRecord();
        if (lock.isSaved()) {
            lock.pendingData = lock.getAccessKey().getBytes();
            if (!(lock.pendingData.length == 4)) {
                lock.pendingData = "1234".getBytes();
            }
            // When already connected, the same pendingData is written directly.
            if (lock.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                lock.onDataWrite(lock.pendingData);
            } else {
                lock.connect();
            }
            doOpen = true;
        } else {
            Log.e("PS::LockGroup", String.format("Could not open lock %s", lock.getName()));
            doOpen = false;
        }
        return doOpen;
    }

    /**
     * Sends "12" instead of the access key, and assigns pendingData before either branch; a null
     * or unsaved lock returns false.
     */
    private boolean keepLockOpen(BleLockSession lock) {
        boolean doKeepOpen = false;
        if (lock != null) {
            Log.i("PS::LockGroup", String.format("Lock:<%s>/addr <%s> :: Keeping lock open.", lock.getName(), lock.getAddress()));
            lock.loadLockRecord();
            if (lock.isSaved()) {
                Log.i("PS::LockGroup", "Lock is saved.");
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

    public void setName(String name) {
        // savedName is untouched, so until save runs, deleteRows still removes the rows stored
        // under the old name.
        this.name = name;
    }

    public void openGroup() {
        // The largest member delay chooses the action for the whole group.
        int mode = getMaxMode();
        Log.e("APP3", "---TAP---");
        final LockMode lockMode = LockMode.fromCode(mode);

        switch (lockMode) {
            case BOLT_MODE:
                Log.i("PS::LockGroup", "BOLT MODE chosen");
                // Each member is handled in turn; unloaded members reach the helper as null and
                // are skipped, and the boolean results are not used.
                for (Object mac : macs) {
                    BleLockSession temp = store.getLock((String) mac);
                    keepLockOpen(temp);
                }
                break;
            default:
                Log.i("PS::LockGroup", "NORMAL MODE chosen");
                // Every other mode opens each member with its access key.
                for (Object mac : macs) {
                    BleLockSession temp = store.getLock((String) mac);
                    openLock(temp);
                }
                break;
        }
    }

}
