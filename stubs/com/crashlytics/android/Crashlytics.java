package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit of the crash reporting service, which is not served.
 */
public class Crashlytics {
}
