/*
 * Maps a battery percentage to a BatteryLevel by testing an ordered list of rules built once in a
 * singleton. The thresholds split the scale into bands: 95 and up is FULL, then half-open bands
 * [75,95), [60,75) and so on down to [10,20) for VERY_LOW, and 10 or below is EXHAUSTED.
 */
package com.lorriza.blelocks.data.battery;

import java.util.ArrayList;
import java.util.List;

public class BatteryLevelTable {
    public static final Double FULL_THRESHOLD = 95.0;
    public static final Double HIGH_THRESHOLD = 75.0;
    public static final Double GOOD_THRESHOLD = 60.0;
    public static final Double MID_THRESHOLD = 40.0;
    public static final Double MID_LOW_THRESHOLD = 28.0;
    public static final Double LOW_THRESHOLD = 20.0;
    public static final Double VERY_LOW_THRESHOLD = 10.0;
    private static final BatteryLevelTable instance = new BatteryLevelTable();
    private final List levels = new ArrayList<>();

    public static BatteryLevelTable getInstance() {
        return instance;
    }

    private BatteryLevelTable() {
        levels.add(new BelowLevelRule(BatteryLevel.FULL, FULL_THRESHOLD));
        levels.add(new RangeLevelRule(BatteryLevel.HIGH, HIGH_THRESHOLD, FULL_THRESHOLD));
        levels.add(new RangeLevelRule(BatteryLevel.GOOD, GOOD_THRESHOLD, HIGH_THRESHOLD));
        levels.add(new RangeLevelRule(BatteryLevel.MID, MID_THRESHOLD, GOOD_THRESHOLD));
        levels.add(new RangeLevelRule(BatteryLevel.MID_LOW, MID_LOW_THRESHOLD, MID_THRESHOLD));
        levels.add(new RangeLevelRule(BatteryLevel.LOW, LOW_THRESHOLD, MID_LOW_THRESHOLD));
        levels.add(new RangeLevelRule(BatteryLevel.VERY_LOW, VERY_LOW_THRESHOLD, LOW_THRESHOLD));
        levels.add(new AtLeastLevelRule(BatteryLevel.EXHAUSTED, VERY_LOW_THRESHOLD));
    }

    // Returns the level of the first matching rule, or UNKNOWN if none matches
    public BatteryLevel levelFor(Double percent) {
        // Order matters where bands touch: 10.0 hits the VERY_LOW range before the EXHAUSTED rule,
        // so it reads VERY_LOW. A null percent fails on unboxing in the first rule, and NaN
        // matches nothing, which gives UNKNOWN.
        for (LevelRule rule : (List<LevelRule>) levels) {
            if (rule.matches(percent)) return rule.getLevel();
        }

        return BatteryLevel.UNKNOWN;
    }
}
