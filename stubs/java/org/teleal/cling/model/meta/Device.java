/*
 * Small replacement for the Cling UPnP library (not served): a device found on the network.
 */
package org.teleal.cling.model.meta;

public abstract class Device<DI extends DeviceIdentity, D, S> {

    private final DI mIdentity;
    private final String mType;
    private final DeviceDetails mDetails;

    protected Device(DI identity, String type, DeviceDetails details) {
        mIdentity = identity;
        mType = type;
        mDetails = details;
    }

    public DI getIdentity() {
        return mIdentity;
    }

    public String getType() {
        return mType;
    }

    public DeviceDetails getDetails() {
        return mDetails;
    }
}
