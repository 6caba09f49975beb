/*
 * Small replacement for the Cling UPnP library (not served): the HTTP status of a failed action.
 */
package org.teleal.cling.model.message;

public class UpnpResponse {

    private final int mStatusCode;
    private final String mStatusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return mStatusCode + " " + mStatusMessage;
    }
}
