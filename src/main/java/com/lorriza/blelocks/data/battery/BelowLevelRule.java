/*
 * Battery rule that matches every percentage at or above a fixed threshold; BatteryLevelTable
 * checks it first, for FULL at 95 and up, before any range.
 */
package com.lorriza.blelocks.data.battery;

public class BelowLevelRule implements LevelRule {

    private final Double threshold;
    private final BatteryLevel level;

    public BelowLevelRule(BatteryLevel level, Double threshold) {
        this.threshold = threshold;
        this.level = level;
    }


    // Matches any percentage from the threshold upwards
    @Override
    public boolean matches(Double percent) {
        return threshold <= percent;
    }

    @Override
    public BatteryLevel getLevel() {
        return level;
    }
}
