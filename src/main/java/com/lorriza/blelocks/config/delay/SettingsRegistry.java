/*
 * One shared registry, created when the class loads, hands out the single DelayRange used for the
 * opening time setting.
 */
package com.lorriza.blelocks.config.delay;

import com.lorriza.blelocks.lockmode.LockMode;

/**
 * The lock settings' fixed ranges: an opening time of 1 to 240 s, or bolt mode.
 */
public class SettingsRegistry {

    private static final SettingsRegistry instance = new SettingsRegistry();

    /**
     * The top code is taken from LockMode.BOLT_MODE, so the slider's top position stands for that
     * mode. getMaxProgress here is 240.
     */
    private final DelayRange delayRange = new DelayRange(1, 240, LockMode.BOLT_MODE.getCode());

    public static SettingsRegistry getInstance() {
        return instance;
    }

    public DelayRange getDelayRange() {
        return delayRange;
    }
}
