/*
 * Compares two BatteryStatus entries by name so that a list of them can be sorted.
 */
package com.lorriza.blelocks.util;

import com.lorriza.blelocks.data.BatteryStatus;

import java.util.Comparator;

/**
 * Orders the list entries by name, ignoring case. Unnamed entries go last.
 */
public class LockComparator implements Comparator<BatteryStatus> {

    @Override
    public int compare(BatteryStatus first, BatteryStatus second) {
        String a = first.getName();
        String b = second.getName();
        if (a == null || b == null) {
            // With first unnamed and second named the result is 1, which puts first after second.
            // The reverse case gives -1, and two unnamed entries compare equal.
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        // "Home" and "home" compare as 0, so their order is left to the sort.
        return a.compareToIgnoreCase(b);
    }
}
