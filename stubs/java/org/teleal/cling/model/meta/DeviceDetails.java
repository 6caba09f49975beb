/*
 * Small replacement for the Cling UPnP library (not served): a device's names; the manufacturer details are part of them.
 */
package org.teleal.cling.model.meta;

public class DeviceDetails {

    private final String mFriendlyName;
    private final String mManufacturer;

    public DeviceDetails(String friendlyName, String manufacturer) {
        mFriendlyName = friendlyName;
        mManufacturer = manufacturer;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public DeviceDetails getManufacturerDetails() {
        // Returns this object, not a separate ManufacturerDetails.
        return this;
    }

    public String getManufacturer() {
        return mManufacturer;
    }
}
