/*
 * Plain stand-in for SmartAdServer's utilities (ads are not rebuilt).
 */
package com.smartadserver.android.library.util;

public class SASUtil {

    public static void enableLogging() {
    }
}
