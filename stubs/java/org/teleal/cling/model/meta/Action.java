/*
 * Small replacement for the Cling UPnP library (not served): an action of a service.
 */
package org.teleal.cling.model.meta;

public class Action {

    private final String mName;
    private final RemoteService mService;

    public Action(String name, RemoteService service) {
        mName = name;
        mService = service;
    }

    public String getName() {
        return mName;
    }

    public RemoteService getService() {
        return mService;
    }
}
