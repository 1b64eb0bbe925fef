package com.lorriza.blelocks.data;

/**
 * An entry of the lock list: a single lock or a group of locks.
 */
public interface BatteryStatus {
    void refresh();

    boolean isGroup();

    boolean isSaved();

    int getDoorCode();

    int getAverageRssi();

    String getKey();

    int getBatteryLevel();

    int getLockCode();

    String getName();
}
