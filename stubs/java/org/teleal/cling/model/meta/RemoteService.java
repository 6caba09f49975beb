/*
 * Small replacement for the Cling UPnP library (not served): a service of a device, with the URL its actions are posted to.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

import java.net.URL;

public class RemoteService {

    private final ServiceType mServiceType;
    private final ServiceId mServiceId;
    private final URL mControlURL;

    public RemoteService(ServiceType serviceType, ServiceId serviceId, URL controlURL) {
        mServiceType = serviceType;
        mServiceId = serviceId;
        mControlURL = controlURL;
    }

    public ServiceType getServiceType() {
        return mServiceType;
    }

    public ServiceId getServiceId() {
        return mServiceId;
    }

    public URL getControlURL() {
        return mControlURL;
    }

    public Action getAction(String name) {
        // Any name gives an action here; Cling returns null for unknown ones.
        return new Action(name, this);
    }
}
