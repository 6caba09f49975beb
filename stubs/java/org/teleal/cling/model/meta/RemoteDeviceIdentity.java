/*
 * Small replacement for the Cling UPnP library (not served): where a device's description was read, and its UDN.
 */
package org.teleal.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity extends DeviceIdentity {

    private final URL mDescriptorURL;

    public RemoteDeviceIdentity(URL descriptorURL, String udn) {
        super(udn);
        mDescriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return mDescriptorURL;
    }
}
