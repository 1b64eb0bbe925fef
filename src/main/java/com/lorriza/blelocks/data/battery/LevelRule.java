/*
 * Contract for one band of the battery table: a percentage test plus the level it yields.
 */
package com.lorriza.blelocks.data.battery;

public interface LevelRule {
    boolean matches(Double level);

    BatteryLevel getLevel();
}
