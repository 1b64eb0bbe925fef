/*
 * Keeps an in-memory registry of Bluetooth lock sessions and lock groups, backed by a private
 * SQLite database. The constructor loads stored groups from the groups table. addLock then
 * registers each session and lists it as an unassigned wrapper unless some group already holds its
 * MAC. saveGroup and deleteGroup write group rows through LockGroup, and move member MACs out of
 * or back into the unassigned map. The static database handle is opened once and shared by every
 * instance and, through getDatabase, by LockGroup.
 */
package com.lorriza.blelocks.database;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorriza.blelocks.BleLockSession;
import com.lorriza.blelocks.group.LockGroup;
import com.lorriza.blelocks.group.LockWrapper;
import com.lorriza.blelocks.util.LockComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LockDatabase {
    private final Context context;
    /**
     * Sessions keyed by the address each session reported when added, in insertion order.
     */
    private final Map locks;
    /**
     * Groups keyed by name; loadGroups fills it in NAME order from the table.
     */
    private final Map groups;
    /**
     * Wrappers for loaded locks that belong to no group, keyed by address.
     */
    private final Map unassigned;
    private static SQLiteDatabase database;
    private final Comparator comparator;

    public LockDatabase(Context context) {
        locks = new LinkedHashMap();
        groups = new LinkedHashMap();
        unassigned = new LinkedHashMap();
        this.context = context;
        // context must be assigned before this call, since loadGroups opens the database through
        // it.
        loadGroups();
        this.comparator = new LockComparator();
    }

    public SQLiteDatabase getDatabase() {
        if (database == null) {
            // Opened only on first use; because the field is static, later instances reuse this
            // handle even if they pass a different Context.
            database = context.openOrCreateDatabase("lorriza_v3", Context.MODE_PRIVATE, null);
            // MAC is the primary key, so each MAC is stored under at most one group name; an
            // INSERT OR REPLACE of a MAC held by another group replaces that row.
            database.execSQL("CREATE TABLE IF NOT EXISTS groups(NAME VARCHAR,MAC VARCHAR, PRIMARY KEY(MAC)); ");
        }
        return database;
    }

    private void loadGroups() {
        Log.i("PS::LOCK-DB", "Loading groups...");
        database = getDatabase();
        // Each row adds one MAC to the group named in it, so rows sharing a name build one group;
        // ORDER BY NAME fixes the order in which groups enter the map.
        Cursor cursor = database.rawQuery("SELECT * FROM groups ORDER BY NAME;", new String[0]);
        while (cursor.moveToNext()) {
            String mac = cursor.getString(cursor.getColumnIndex("MAC"));
            String name = cursor.getString(cursor.getColumnIndex("NAME"));
            LockGroup groupItem = (LockGroup) groups.get(name);
            if (groupItem == null) {
                groupItem = new LockGroup(name, this);
                groups.put(name, groupItem);
            }
            groupItem.addMac(mac);
        }
        cursor.close();
        Log.d("PS::LOCK-DB", String.format("Loaded groups: %s", groups));
    }

    public BleLockSession getLock(String deviceAddress) {
        return (BleLockSession) locks.get(deviceAddress);
    }

    public LockGroup getGroup(String groupName) {
        return (LockGroup) groups.get(groupName);
    }

    public LockWrapper getWrapper(String deviceAddress) {
        return (LockWrapper) unassigned.get(deviceAddress);
    }

    public List getSortedEntries() {
        // A fresh list on each call, so callers may reorder it without touching the maps.
        List entries = new ArrayList(groups.size() + unassigned.size());
        entries.addAll(groups.values());
        entries.addAll(unassigned.values());
        Collections.sort(entries, comparator);
        return entries;
    }

    public void addLock(BleLockSession lock) {
        String deviceAddress = lock.getAddress();
        // For an address already registered, the map keeps the existing object, which takes the
        // new data through copyFrom.
        BleLockSession item = (BleLockSession) locks.get(deviceAddress);
        if (item != null) {
            item.copyFrom(lock);
        } else {
            locks.put(deviceAddress, lock);
        }

        // Locks that belong to no group are listed on their own.
        boolean inGroup = false;
        final Iterator iterator = groups.entrySet().iterator();
        // The scan stops at the first group whose MAC list contains the lock's address.
        while (!inGroup && iterator.hasNext()) {
            final Map.Entry entry = (Map.Entry)iterator.next();
            final LockGroup group = (LockGroup)entry.getValue();
            inGroup = group.containsLock(lock);
        }
        // The containsKey check keeps an existing wrapper instead of replacing it on repeated
        // adds.
        if (!inGroup && !unassigned.containsKey(deviceAddress)) {
            unassigned.put(deviceAddress, new LockWrapper(deviceAddress, this));
        }
    }

    public void saveGroup(LockGroup group) {
        // Stored under the group's current name, replacing any group already mapped to that name.
        groups.put(group.getName(), group);
        group.save();
        // Members leave the unassigned list by MAC because they now belong to this group.
        final Collection wrappers = group.getWrappers();
        for(Object wrapper: wrappers) {
            unassigned.remove(((LockWrapper)wrapper).getMac());
        }
    }

    public void deleteGroup(String groupName) {
        LockGroup group = (LockGroup) groups.get(groupName);
        if (group != null) {
            // Rows are deleted under the group's saved name before the map entry is removed.
            group.deleteRows();
            groups.remove(groupName);
            for (Object wrapper : group.getWrappers()) {
                String deviceAddress = ((LockWrapper) wrapper).getKey();
                // Only members whose key maps to a loaded session are listed again as unassigned;
                // the rest are dropped with the group.
                if (locks.containsKey(deviceAddress)) {
                    unassigned.put(deviceAddress, (LockWrapper) wrapper);
                }
            }
        }
    }

    public void disconnectAll() {
        Log.i("PS::LOCK-DB", "Disconnecting devices...");
        Iterator iterator = locks.values().iterator();

        while(iterator.hasNext()) {
            BleLockSession device = (BleLockSession)iterator.next();
            device.disconnect();
        }

        Log.i("PS::LOCK-DB", "Devices disconnected... clearing locks.");
        // Groups stay: they come from the database and are not tied to any session.
        locks.clear();
        unassigned.clear();
    }

    public Boolean hasLock(BluetoothDevice device) {
        return locks.containsKey(device.getAddress());
    }

    public List getUnassignedWrappers() {
        Collection values = unassigned.values();
        List wrappers = new ArrayList(values.size());
        Iterator iterator = values.iterator();

        while(iterator.hasNext()) {
            LockWrapper wrapper = (LockWrapper)iterator.next();
            // A wrapper whose key maps to no loaded session is left out; getKey is null for a lock
            // that is not loaded.
            if (getLock(wrapper.getKey()) != null) {
                wrappers.add(wrapper);
            }
        }

        return wrappers;
    }

    public String findLockName(String address) {
        String name = null;
        String query = "SELECT NAME FROM KnownLocks WHERE MAC=?";
        // Reads the KnownLocks table through the static handle that the constructor opened;
        // String.valueOf turns a null address into the text "null". Returns the first matching
        // NAME, or null when no row matches.
        Cursor cursor = database.rawQuery(query,  new String[]{String.valueOf(address)});
        if(cursor.moveToNext()) {
            name =  cursor.getString(cursor.getColumnIndex("NAME"));
            Log.i("PS::LOCK-DB", String.format("  Found lock: name<%s>", name));
        }

        cursor.close();
        return name;
    }

}
