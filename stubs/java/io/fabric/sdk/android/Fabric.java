/*
 * Plain stand-in for Fabric's kit loader (crash reporting is not rebuilt): it only keeps the kits
 * it is handed.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Object[] sKits = new Object[0];

    public static void with(Context context, Object... kits) {
        sKits = kits;
    }
}
