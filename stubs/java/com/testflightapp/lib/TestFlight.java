/*
 * Plain stand-in for the TestFlight SDK (crash reporting is not rebuilt): it keeps the last log
 * lines and checkpoints.
 */
package com.testflightapp.lib;

import java.util.ArrayList;
import java.util.List;

public class TestFlight {

    private static final List<String> sEvents = new ArrayList<String>();

    public static synchronized void log(String message) {
        sEvents.add(message);
    }

    public static synchronized void passCheckpoint(String checkpoint) {
        sEvents.add(checkpoint);
    }
}
