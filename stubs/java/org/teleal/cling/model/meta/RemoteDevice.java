/*
 * Small replacement for the Cling UPnP library (not served): a device read from its description; devices are the same when their UDNs are.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the services added through addService, so findService searches just these; Cling's
 * findService also searches embedded devices, which this stub does not have.
 */
public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, RemoteService> {

    private final List<RemoteService> mServices = new ArrayList<RemoteService>();

    public RemoteDevice(URL descriptorURL, String udn, String type, String friendlyName, String manufacturer) {
        super(new RemoteDeviceIdentity(descriptorURL, udn), type, new DeviceDetails(friendlyName, manufacturer));
    }

    public void addService(String serviceType, String serviceId, URL controlURL) {
        mServices.add(new RemoteService(ServiceType.valueOf(serviceType), new ServiceId(serviceId), controlURL));
    }

    public RemoteService[] getServices() {
        return mServices.toArray(new RemoteService[0]);
    }

    public RemoteService findService(ServiceType type) {
        for (RemoteService service : mServices) {
            if (service.getServiceType().equals(type)) {
                return service;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteDevice && ((RemoteDevice) o).getIdentity().getUdn().equals(getIdentity().getUdn());
    }

    @Override
    public int hashCode() {
        return getIdentity().getUdn().hashCode();
    }

    @Override
    public String toString() {
        return "(RemoteDevice) " + getIdentity().getUdn() + " " + getDetails().getFriendlyName();
    }
}
