package com.crashlytics.android;

/**
 * Stand-in for the crash reporting kit, which is not served: the app hands it to Fabric.with and
 * calls nothing on it.
 */
public class Crashlytics {
}
