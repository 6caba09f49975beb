/*
 * Small replacement for the Cling UPnP library (not served): an action to run, with what to do with its answer.
 */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;

public abstract class ActionCallback {

    private final ActionInvocation mInvocation;

    protected ActionCallback(ActionInvocation invocation) {
        mInvocation = invocation;
    }

    public ActionInvocation getActionInvocation() {
        return mInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
