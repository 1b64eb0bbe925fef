/*
 * Battery rule that matches every percentage at or below a fixed threshold; BatteryLevelTable
 * checks it last, for EXHAUSTED, so only values no earlier rule took reach it.
 */
package com.lorriza.blelocks.data.battery;

public class AtLeastLevelRule implements LevelRule {

    private final Double threshold;
    private final BatteryLevel level;

    public AtLeastLevelRule(BatteryLevel level, Double threshold) {
        this.threshold = threshold;
        this.level = level;
    }

    // Matches any percentage up to and including the threshold
    @Override
    public boolean matches(Double percent) {
        return threshold >= percent;
    }

    @Override
    public BatteryLevel getLevel() {
        return level;
    }
}
