/*
 * Small replacement for the Cling UPnP library (not served): a search target naming a service type.
 */
package org.teleal.cling.model.message.header;

import org.teleal.cling.model.types.ServiceType;

public class ServiceTypeHeader extends UpnpHeader {

    private final ServiceType mType;

    public ServiceTypeHeader(ServiceType type) {
        mType = type;
    }

    @Override
    public String getString() {
        return mType.toString();
    }
}
