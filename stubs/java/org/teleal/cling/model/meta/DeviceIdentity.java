/*
 * Small replacement for the Cling UPnP library (not served): a device's unique name.
 */
package org.teleal.cling.model.meta;

public class DeviceIdentity {

    private final String mUdn;

    public DeviceIdentity(String udn) {
        mUdn = udn;
    }

    public String getUdn() {
        return mUdn;
    }
}
