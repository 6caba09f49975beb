/*
 * Compile-time switches for store variant, demo, debug and TestFlight builds; STORE_VERSION picks
 * one of the two store codes.
 */
package com.velnemex.fransat;

public class Global {

    public static final int VERSION_PLAYSTORE = 0;
    public static final int VERSION_SAMSUNGSTORE = 1;
    public static final boolean DEMO = false;
    public static final boolean DEBUG = false;

    public static final int STORE_VERSION = VERSION_PLAYSTORE;
    public static final boolean TESTFLIGHT = false;

}
