/*
 * Battery rule for a half-open band, so neighbouring bands share an endpoint without overlap; for
 * example 75.0 fails GOOD's [60,75) and falls into HIGH's [75,95).
 */
package com.lorriza.blelocks.data.battery;

public class RangeLevelRule implements LevelRule {


    private final Double upperBound;

    private final Double lowerBound;

    private final BatteryLevel level;

    /**
     * Takes the lower bound before the upper one.
     */
    public RangeLevelRule(BatteryLevel level, Double lower, Double higher) {
        this.upperBound = higher;
        this.lowerBound = lower;
        this.level = level;
    }

    // Lower bound inclusive, upper bound exclusive
    @Override
    public boolean matches(Double percent) {
        return upperBound > percent && percent >= lowerBound;
    }

    @Override
    public BatteryLevel getLevel() {
        return level;
    }
}
