/*
 * Collects a name and member MACs, then builds an unsaved LockGroup bound to the same store.
 */
package com.lorriza.blelocks.group;

import com.lorriza.blelocks.database.LockDatabase;

import java.util.ArrayList;
import java.util.List;

public class LockGroupBuilder {
    private String name;
    private final LockDatabase store;
    private final List macs;

    public LockGroupBuilder(LockDatabase store) {
        this.store = store;
        macs = new ArrayList();
    }

    public LockGroupBuilder setName(String value) {
        name = value;
        return this;
    }

    public LockGroupBuilder addWrapper(LockWrapper value) {
        // Stores the wrapper's MAC, which it keeps whether or not its lock is loaded.
        macs.add(value.getMac());
        return this;
    }

    public LockGroup build() {
        // A missing name falls back to "%"; the group is not written to the database until it is
        // saved.
        LockGroup g = new LockGroup(name != null ? name : "%", store);
        for (Object mac : macs) {
            g.addMac((String) mac);
        }
        return g;
    }

}
