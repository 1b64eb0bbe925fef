package com.lorriza.blelocks.data;

/**
 * Level and scale are reported separately; this interface computes no percentage.
 */
public interface BatteryStatus {
    void refresh();

    boolean isPresent();

    boolean isCharging();

    int getLevel();

    int getScale();

    String getTechnology();

    int getHealth();

    int getTemperature();

    String getStatusText();
}
