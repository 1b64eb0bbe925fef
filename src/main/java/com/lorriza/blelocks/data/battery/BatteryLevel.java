/*
 * Discrete battery states, each pairing an icon drawable with a colour resource for display.
 * BatteryLevelTable picks one of the first eight from a percentage, and UNKNOWN is its result when
 * no rule matches. Several states share a colour; for example FULL, HIGH and GOOD are all green.
 */
package com.lorriza.blelocks.data.battery;

import com.lorriza.blelocks.R;

public enum BatteryLevel {

    FULL(R.drawable.battery_full, R.color.colorBatteryGreen),
    HIGH(R.drawable.battery_90, R.color.colorBatteryGreen),
    GOOD(R.drawable.battery_70, R.color.colorBatteryGreen),
    MID(R.drawable.battery_50, R.color.colorBatteryLightGreen),
    MID_LOW(R.drawable.battery_30, R.color.colorBatteryYellow),
    LOW(R.drawable.battery_20, R.color.colorBatteryOrange),
    VERY_LOW(R.drawable.battery_10, R.color.colorBatteryRed),
    EXHAUSTED(R.drawable.battery_alert, R.color.colorBatteryRed),
    UNKNOWN(R.drawable.battery_unknown, R.color.colorBatteryOrange);

    private final int iconRes;
    private final int colorRes;

    BatteryLevel(int iconRes, int colorRes) {
        this.iconRes = iconRes;
        this.colorRes = colorRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getColorRes() {
        return colorRes;
    }
}
