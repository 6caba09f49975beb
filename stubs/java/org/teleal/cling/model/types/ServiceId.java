/*
 * Small replacement for the Cling UPnP library (not served): a service id.
 */
package org.teleal.cling.model.types;

public class ServiceId {

    private final String mId;

    public ServiceId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mId;
    }
}
