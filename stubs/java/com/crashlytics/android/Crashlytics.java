/*
 * Plain stand-in for the Crashlytics kit (crash reporting is not rebuilt): it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
